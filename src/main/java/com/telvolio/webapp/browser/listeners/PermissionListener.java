/*
 * Reports the outcome of a permission request, with the denied permissions, by request code.
 */
package com.telvolio.webapp.browser.listeners;

import java.util.List;

public interface PermissionListener {
    void onGranted(int requestCode);

    void onDenied(List<String> deniedPermissions, int requestCode);
}
