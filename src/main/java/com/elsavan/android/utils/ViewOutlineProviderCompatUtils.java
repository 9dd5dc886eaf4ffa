package com.elsavan.android.utils;

import android.inputmethodservice.InputMethodService;
import android.os.Build;
import android.view.View;

public class ViewOutlineProviderCompatUtils {
    /* don't instantiate */
    private ViewOutlineProviderCompatUtils() {
        // This class is non-instantiable.
    }

	/**
	 * An interface to update outline on IME background.
	 * @see #setInsetsOutlineProvider(View)
	 */
	public interface InsetsUpdater {
		/**
		 * Updates outline of backing background on IME.
		 * @param insets the insets to be used for the next update of outline.
		 */
		void setInsets(InputMethodService.Insets insets);
	}

	/**
	 * An {@link InsetsUpdater} implementation that does nothing, used before
	 * {@link Build.VERSION_CODES#LOLLIPOP}.
	 */
	private static final InsetsUpdater EMPTY_INSETS_UPDATER = new InsetsUpdater() {
        @Override
		public void setInsets(InputMethodService.Insets insets) {
			// on pre-Lollipop, we do not update outline.
		}
	};

	/**
	 * Sets an appropriate outline on the input method view.
	 * If the Android system is earlier than {@link Build.VERSION_CODES#LOLLIPOP}, this method
	 * does nothing but just returns an empty object.
	 * @param view - IME view
	 * @return - an {@link InsetsUpdater}
	 */
	public static InsetsUpdater setInsetsOutlineProvider(final View view) {
		// Uses the effective level, so a preview build counts one higher; e.g. SDK_INT 20 on a
		// preview passes as 21.
		if (BuildCompatUtils.EFFECTIVE_SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			return EMPTY_INSETS_UPDATER;
		}
		// Reached only on Lollipop or later, where the outline API exists.
		return ViewOutlineProviderCompatUtilsLXX.setInsetsOutlineProvider(view);
	}
}
