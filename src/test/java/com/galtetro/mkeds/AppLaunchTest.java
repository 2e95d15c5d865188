/*
 * Drives the app under Robolectric from its manifest launcher intent, through the splash and the
 * notification permission notice, to the main screen. Each screen is built from the intent its
 * predecessor started, taken from the application's shadow by follow, so the helpers must be
 * called in the order the app starts screens. The "permitAlertCheck" preference and whether
 * POST_NOTIFICATIONS is granted together decide where splash leads.
 */
package com.galtetro.mkeds;

import static android.Manifest.permission.POST_NOTIFICATIONS;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageView;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start: the app launched as a device's launcher does, walked screen by screen. */
@RunWith(RobolectricTestRunner.class)
public class AppLaunchTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void createTedPermissionProvider() {
        // TedPermission's provider and static context must exist before any screen asks for a
        // permission.
        PermissionPrompt.createProvider();
    }

    @Test
    public void newUserGoesFromSplashThroughNoticeToMainScreen() {
        Activity splash = launch();
        PermissionActivity notice = follow(PermissionActivity.class);
        // Splash finishes itself once it has started the notice.
        assertTrue(splash.isFinishing());

        notice.findViewById(R.id.btnOk).performClick();
        // answer plays the system prompt; a new user is asked only for POST_NOTIFICATIONS.
        String[] asked = PermissionPrompt.answer(true);
        assertArrayEquals(new String[]{POST_NOTIFICATIONS}, asked);
        System.out.println("asked for " + String.join(", ", asked) + ": granted");

        MainActivity main = follow(MainActivity.class);
        String url = shadowOf((WebView) main.findViewById(R.id.wv_main)).getLastLoadedUrl();
        System.out.println("main screen loads " + url);
        assertEquals("http://m.edu.example/edufront/mGate.jsp", url);
    }

    @Test
    public void splashShowsNoticeUntilConfirmedAndGranted() {
        // A stored "y" alone is not enough: without the permission, splash still leads to the
        // notice, and only after granting does the next launch go straight to MainActivity.
        noticeChecks().edit().putString("check", "y").commit();
        launch();
        follow(PermissionActivity.class);

        shadowOf(app).grantPermissions(POST_NOTIFICATIONS);
        launch();
        follow(MainActivity.class);
    }

    @Test
    public void deniedPermissionStillConfirmsNoticeAndOpensMainScreen() {
        PermissionActivity notice = Robolectric.buildActivity(PermissionActivity.class).setup().get();
        notice.findViewById(R.id.btnOk).performClick();
        // Denying still records the notice as confirmed and moves on to the main screen.
        PermissionPrompt.answer(false);

        assertEquals("y", noticeChecks().getString("check", "n"));
        follow(MainActivity.class);
        assertTrue(notice.isFinishing());
    }

    private SharedPreferences noticeChecks() {
        return app.getSharedPreferences("permitAlertCheck", Context.MODE_PRIVATE);
    }

    /** Starts the manifest's launcher activity, shows its splash and waits out its delay. */
    private Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity splash = start(launcher);
        ImageView image = splash.findViewById(R.id.iv_splash);
        int imageId = shadowOf(image.getDrawable()).getCreatedFromResId();
        System.out.println("  showing " + app.getResources().getResourceEntryName(imageId));
        // Two seconds covers splash's delayed start of the next screen; a longer delay would leave
        // follow with a null intent and fail there.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        return splash;
    }

    /** Starts the screen that the app started last, checking that it is the expected one. */
    private <T extends Activity> T follow(Class<T> expected) {
        // Takes the oldest started intent not yet read, so each call consumes one screen start.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        return expected.cast(start(intent));
    }

    private Activity start(Intent intent) {
        try {
            Class<? extends Activity> screen =
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            System.out.println("screen: " + screen.getSimpleName());
            return Robolectric.buildActivity(screen, intent).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }
}
