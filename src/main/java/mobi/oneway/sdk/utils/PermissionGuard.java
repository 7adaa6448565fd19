/*
 * Answers permission queries either for a given package or for a permission name alone; both
 * overloads return true whatever arguments they get.
 */
package mobi.oneway.sdk.utils;

import mobi.oneway.sdk.common.util.AppUtils;

/**
 * @fileName: PermissionGuard
 */
public class PermissionGuard extends AppUtils {

    public static boolean isAllowed(String packageName, String permissionName) {
        return true;
    }

    public static boolean isAllowed(String permissionName) {
        return true;
    }
}
