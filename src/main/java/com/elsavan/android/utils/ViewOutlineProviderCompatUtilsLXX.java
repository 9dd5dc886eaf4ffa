/*
 * Gives the IME view an outline provider that also receives the IME's insets. Each new visible top
 * inset is stored and the outline is invalidated, so the outline then spans from that inset to the
 * view's bottom. Until the first insets arrive, the outline is the background's. The provider is
 * returned as the updater so the caller can feed insets to it.
 */
package com.elsavan.android.utils;

import android.graphics.Outline;
import android.inputmethodservice.InputMethodService;
import android.view.View;
import android.view.ViewOutlineProvider;

/**
 * The API 21+ branch of ViewOutlineProviderCompatUtils: the IME view's outline starts at the top of
 * its visible insets, so the shadow follows the keyboard rather than the whole window.
 */
class ViewOutlineProviderCompatUtilsLXX {
    private ViewOutlineProviderCompatUtilsLXX() {
    }

    static ViewOutlineProviderCompatUtils.InsetsUpdater setInsetsOutlineProvider(View view) {
        InsetsOutlineProvider provider = new InsetsOutlineProvider(view);
        view.setOutlineProvider(provider);
        return provider;
    }

    private static class InsetsOutlineProvider extends ViewOutlineProvider
            implements ViewOutlineProviderCompatUtils.InsetsUpdater {
        private final View mView;
        /**
         * The value -1 means that no insets have been received yet.
         */
        private static final int NO_DATA = -1;
        private int mLastVisibleTopInsets = NO_DATA;

        InsetsOutlineProvider(View view) {
            mView = view;
        }

        @Override
        public void setInsets(InputMethodService.Insets insets) {
            int visibleTop = insets.visibleTopInsets;
            // The outline is invalidated only when the inset changes, so repeated insets passes
            // with the same value cause no recomputation.
            if (mLastVisibleTopInsets != visibleTop) {
                mLastVisibleTopInsets = visibleTop;
                mView.invalidateOutline();
            }
        }

        @Override
        public void getOutline(View view, Outline outline) {
            if (mLastVisibleTopInsets == NO_DATA) {
                ViewOutlineProvider.BACKGROUND.getOutline(view, outline);
                return;
            }
            // For example, a view spanning 0 to 1080 across and 900 tall, with a visible top inset
            // of 300, gets the rectangle (0, 300, 1080, 900).
            outline.setRect(view.getLeft(), mLastVisibleTopInsets, view.getRight(), view.getBottom());
        }
    }
}
