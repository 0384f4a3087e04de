/*
 * Reports whether a context holds every listed permission, returning false at the first one not
 * granted.
 */
package com.quabelor.kdpdf;

import android.content.Context;
import android.content.pm.PackageManager;

public final class PermissionHelper {

	public static boolean hasPermissions(Context context, String[] permissions) {
		for (String str : permissions) {
			if (androidx.core.content.ContextCompat.checkSelfPermission(context, str) != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		// An empty array also ends here, so it counts as granted.
		return true;
	}
}
