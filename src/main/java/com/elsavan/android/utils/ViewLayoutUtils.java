/*
 * Static helpers that set a window's or a view's height, or a view's gravity within its parent.
 * Each writes the layout params back only when the value actually differs, so a repeated call with
 * the same value asks for no new layout.
 */
package com.elsavan.android.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

/**
 * Sets the height and gravity of the IME window and its views.
 */
public final class ViewLayoutUtils {
    private ViewLayoutUtils() {
    }

    public static void updateLayoutHeightOf(Window window, int height) {
        WindowManager.LayoutParams params = window.getAttributes();
        // Window attributes are plain values, so the change takes effect only when they are passed
        // back through setAttributes. Null attributes are left alone.
        if (params != null && params.height != height) {
            params.height = height;
            window.setAttributes(params);
        }
    }

    public static void updateLayoutHeightOf(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // A view with no layout params yet, for example one never added to a parent, is left
        // unchanged.
        if (params != null && params.height != height) {
            params.height = height;
            view.setLayoutParams(params);
        }
    }

    /** The view's parent must be a LinearLayout or a FrameLayout. */
    public static void updateLayoutGravityOf(View view, int gravity) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        // Gravity is a field of each parent's own LayoutParams class, so each class is cast and
        // handled separately. Params of any other kind, including null, throw.
        if (params instanceof LinearLayout.LayoutParams) {
            LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) params;
            if (lp.gravity != gravity) {
                lp.gravity = gravity;
                view.setLayoutParams(lp);
            }
        } else if (params instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) params;
            if (lp.gravity != gravity) {
                lp.gravity = gravity;
                view.setLayoutParams(lp);
            }
        } else {
            throw new IllegalArgumentException("Layout parameter doesn't have gravity: " + params);
        }
    }
}
