package com.galtetro.mkeds;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.gun0912.tedpermission.TedPermissionActivity;
import com.gun0912.tedpermission.TedPermissionUtil;
import com.gun0912.tedpermission.provider.TedPermissionProvider;

import java.util.Arrays;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

/** Does the system's part for TedPermission: creates its provider and answers the prompt that it starts. */
final class PermissionPrompt {

    static void createProvider() {
        Robolectric.setupContentProvider(TedPermissionProvider.class, "com.galtetro.mkeds.tedpermissionprovider");
        // TedPermissionUtil keeps the Context of its first use in a static; on a device that is the one application
        ReflectionHelpers.setStaticField(TedPermissionUtil.class, "context", RuntimeEnvironment.getApplication());
    }

    /** Opens the prompt started last, lets the user grant or deny, and returns the permissions asked for, if any. */
    static String[] answer(boolean grant) {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        TedPermissionActivity prompt = Robolectric.buildActivity(TedPermissionActivity.class, intent).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(prompt).getLastRequestedPermission();
        if (request == null) { // all granted before: the prompt answered at once
            return new String[0];
        }
        shadowOf(app).getNextStartedActivity(); // the system's permission dialog, answered here
        int[] results = new int[request.requestedPermissions.length];
        if (grant) {
            shadowOf(app).grantPermissions(request.requestedPermissions);
        } else {
            shadowOf(app).denyPermissions(request.requestedPermissions);
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        prompt.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, results);
        return request.requestedPermissions;
    }
}
