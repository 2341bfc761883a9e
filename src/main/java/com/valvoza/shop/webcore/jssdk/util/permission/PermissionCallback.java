package com.valvoza.shop.webcore.jssdk.util.permission;

import java.util.List;

/**
 * request calls exactly one of these per answer. onDenied gets every asked permission.
 */
public interface PermissionCallback {
    /**
     * Some or all were granted; isAllGranted tells which.
     */
    void onGranted(List<String> grantedList, boolean isAllGranted);

    /**
     * None was granted; isNever when the system will not ask again.
     */
    void onDenied(List<String> deniedList, boolean isNever);
}
