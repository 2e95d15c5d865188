/*
 * Shows a permission notice screen. Its OK button requests notification permission on Android 13
 * and later, and after either answer it records that the notice was seen and opens the main
 * screen. The saved "check" flag is what the splash screen reads to decide whether to show this
 * screen again.
 */
package com.galtetro.mkeds;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import com.gun0912.tedpermission.PermissionListener;
import com.gun0912.tedpermission.TedPermission;

import java.util.List;

public class PermissionActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_permission);

        ImageView btnOk=findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    Log.d("Notification", "is Notification");
                    // Grant and denial both continue, so refusing notifications does not block
                    // entry to the app.
                    TedPermission.with(PermissionActivity.this).setPermissions(Manifest.permission.POST_NOTIFICATIONS).setPermissionListener(new PermissionListener() {
                        @Override
                        public void onPermissionGranted() {
                            confirmProcess();
                        }

                        @Override
                        public void onPermissionDenied(List<String> deniedPermissions) {
                            confirmProcess();
                        }
                    }).check();
                } else {
                    confirmProcess();
                }
            }//onClick

        });
    }//onCreate

    private  void  confirmProcess() {
        // commit writes synchronously, so the flag is stored before MainActivity starts and this
        // screen finishes.
        SharedPreferences mPermitAlert = getSharedPreferences("permitAlertCheck", MODE_PRIVATE);     //권한설정 체크용
        SharedPreferences.Editor mEdit = mPermitAlert.edit();
        mEdit.putString("check", "y");
        mEdit.commit();

        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
