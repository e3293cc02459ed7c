package com.pritario.interfaceListener;

import java.util.List;

/**
 * The answer to a permission request: all granted, or the list of those denied.
 */
public interface PermissionCallback {
    void onPermissionsGranted();

    void onPermissionsDenied(List<String> deniedPermissions);
}
