/*
 * Asks for runtime permissions through the AndroidX activity result registry. with casts the
 * context to a ComponentActivity and permissions stores the array. request then registers a
 * RequestMultiplePermissions launcher under a fixed key, launches it at once and sorts the answers
 * into granted and denied lists for the callback. permissions must be called before request.
 * hasPermissions only checks and never asks, and gotoPermissionSettings opens the app's system
 * details page.
 */
package com.valvoza.shop.webcore.jssdk.util.permission;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Checks and asks for runtime permissions from the current screen:
 * {@code PermissionUtil.with(activity).permissions(...).request(callback)}.
 */
public class PermissionUtil {
    private final ComponentActivity activity;
    private String[] permissions;

    private PermissionUtil(Context context) {
        // The context must be a ComponentActivity; any other Context throws ClassCastException
        // here.
        activity = (ComponentActivity) context;
    }

    public static PermissionUtil with(Context context) {
        return new PermissionUtil(context);
    }

    public PermissionUtil permissions(String[] permissions) {
        this.permissions = permissions;
        return this;
    }

    /**
     * Asks the system for the permissions; each request replaces the last one's callback.
     */
    public void request(final PermissionCallback callback) {
        // The registry's keyed register takes no lifecycle owner, so it can be called at any time,
        // not only before the activity starts.
        activity.getActivityResultRegistry().register("shop_sdk_permissions",
                new ActivityResultContracts.RequestMultiplePermissions(), new ActivityResultCallback<Map<String, Boolean>>() {
                    @Override
                    public void onActivityResult(Map<String, Boolean> result) {
                        List<String> granted = new ArrayList<>();
                        List<String> denied = new ArrayList<>();
                        boolean never = false;
                        // Walks the requested array rather than the result map, so both lists keep
                        // request order, and a permission missing from the result counts as
                        // denied.
                        for (String permission : permissions) {
                            if (Boolean.TRUE.equals(result.get(permission))) {
                                granted.add(permission);
                            } else {
                                denied.add(permission);
                                // After a denial, a false rationale flag means the system will not
                                // show the dialog again; one such permission is enough to make
                                // never true.
                                never |= !ActivityCompat.shouldShowRequestPermissionRationale(activity, permission);
                            }
                        }
                        // A mixed outcome goes to onGranted with isAllGranted false, and the
                        // denied ones are not passed on. For example, camera granted and
                        // microphone denied gives onGranted([camera], false); onDenied is called
                        // only when nothing was granted.
                        if (granted.isEmpty()) {
                            callback.onDenied(denied, never);
                        } else {
                            callback.onGranted(granted, denied.isEmpty());
                        }
                    }
                }).launch(permissions);
    }

    public static boolean hasPermissions(Context context, String[] permissions) {
        // Returns true for an empty array; it stops at the first permission that is not granted.
        for (String permission : permissions) {
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    /**
     * Opens the app's settings page, where the user can grant the permissions by hand.
     */
    public static void gotoPermissionSettings(Context context, String[] permissions) {
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.fromParts("package", context.getPackageName(), null)));
    }
}
