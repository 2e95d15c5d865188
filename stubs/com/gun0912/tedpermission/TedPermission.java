/*
 * Stand-in for TedPermission 2.x's entry class, which no registry here serves: only the members that
 * this app calls, each handing the work on to the served TedPermission 3.3.0 core. The core takes its
 * Context from TedPermissionProvider, so the Context handed to with() and isGranted() is not needed.
 */
package com.gun0912.tedpermission;

import android.app.Activity;
import android.content.Context;

public class TedPermission extends PermissionBuilder<TedPermission> {

    public static TedPermission with(Context context) {
        return new TedPermission();
    }

    public void check() {
        checkPermissions();
    }

    public static boolean isGranted(Context context, String... permissions) {
        return TedPermissionUtil.isGranted(permissions);
    }

    public static boolean canRequestPermission(Activity activity, String... permissions) {
        return TedPermissionUtil.canRequestPermission(activity, permissions);
    }
}
