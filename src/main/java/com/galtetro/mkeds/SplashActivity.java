/*
 * Shows one of three splash images at random, then after two seconds opens either the permission
 * screen or the main screen and closes the splash. The choice combines the "check" flag saved by
 * the permission screen with the notification permission state, which is read only on Android 13
 * and later.
 */
package com.galtetro.mkeds;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.gun0912.tedpermission.TedPermission;

import java.util.Random;

public class SplashActivity extends AppCompatActivity {

    private int[] nSplashId={R.drawable.keds_splash_1080_01,R.drawable.keds_splash_1080_02,R.drawable.keds_splash_1080_03};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);

        ImageView mSplashImage = findViewById(R.id.iv_splash);
        Random random = new Random();
        // nextInt(length) returns 0 to 2, always a valid index into the three images.
        mSplashImage.setImageResource(nSplashId[random.nextInt(nSplashId.length)]);

        mSplashImage.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences mPermitAlert = getSharedPreferences("permitAlertCheck", MODE_PRIVATE);     //권한설정 체크용

                String mCheck = mPermitAlert.getString("check","n");
                // Both default to true, so below Android 13 the permission test is false and only
                // the saved flag decides.
                boolean isPostNotificationPermission = true;
                boolean isPostNotificationGranted = true;

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    isPostNotificationPermission = TedPermission.canRequestPermission(SplashActivity.this, Manifest.permission.POST_NOTIFICATIONS);
                    isPostNotificationGranted = TedPermission.isGranted(SplashActivity.this, Manifest.permission.POST_NOTIFICATIONS);
                }
                Log.d("check", "check notification : " + isPostNotificationPermission);

                // Example: on Android 13 with the flag at "y" but notification permission still
                // requestable and not granted, the permission screen is shown again. With the flag
                // at its default "n", it is shown on any version.
                if ((isPostNotificationPermission && !isPostNotificationGranted) || !mCheck.equals("y")) {
                    startActivity(new Intent(SplashActivity.this, PermissionActivity.class));
                    // Closing the splash's task activities means Back from the next screen does
                    // not return here.
                    ActivityCompat.finishAffinity(SplashActivity.this);
                } else {
                    startActivity(new Intent(SplashActivity.this, MainActivity.class));
                    ActivityCompat.finishAffinity(SplashActivity.this);
                }

            }
        }, 2000);
    }
}
