/*
 * Computes an effective SDK level: the reported SDK_INT on release builds, one higher on preview
 * builds.
 */
package com.elsavan.android.utils;

import android.os.Build;

public final class BuildCompatUtils {

	private static final boolean IS_RELEASE_BUILD = Build.VERSION.CODENAME.equals("REL");
	public static final int EFFECTIVE_SDK_INT = IS_RELEASE_BUILD ? Build.VERSION.SDK_INT : Build.VERSION.SDK_INT + 1;

	private BuildCompatUtils() {
	}
}
