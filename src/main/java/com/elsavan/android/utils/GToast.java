/*
 * Shows one toast at a time, placing an optional icon in a horizontal row beside the platform's
 * own toast body. A static flag marks a toast as showing, and while it is set, later calls only
 * replace the text of the current toast. A delayed handler message clears the flag and cancels the
 * toast after the chosen period, which is two seconds by default.
 */
package com.elsavan.android.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

public class GToast {

	private final static int MSG_TOAST_SHOWING_TIME_OUT   = 1;
	private final static int MST_TOAST_TIME_OUT_PERIOD	  = 2000;
	
	private static Toast 	 mToast  = null;
	private static boolean   mShowing = false;
	
	private static Handler mTimeOutHandler = new Handler() {
		public void handleMessage(Message msg) {
			switch(msg.what) {
				case MSG_TOAST_SHOWING_TIME_OUT:
					mShowing = false;
					if(mToast != null) {
						mToast.cancel();
					}
					break;
			}
			
		}
	};
	
	public static void showToast(Context context, int resid, boolean iconVisible) {
		try {
			String str = context.getString(resid);
			showToast(context, str, iconVisible, MST_TOAST_TIME_OUT_PERIOD);
		} catch (Exception e) {
			Glog.e("GToast.showToast error: " + e);
		}
	}
	
	public static void showToast(Context context, String str, boolean iconVisible, int timePeriod) {
		try {
			if(mShowing == false) {
				// Zero or negative periods fall back to the 2000 ms default.
				if(timePeriod <= 0) timePeriod = MST_TOAST_TIME_OUT_PERIOD;
				mToast = Toast.makeText(context, str, Toast.LENGTH_SHORT);
				View bodyView = mToast.getView();
				ImageView icon = new ImageView(context);
				
				LinearLayout toastLayout = new LinearLayout(context);
				toastLayout.setOrientation(LinearLayout.HORIZONTAL);
				if(iconVisible) {
					toastLayout.addView(icon);
				}
				toastLayout.addView(bodyView);
				
				mToast.setView(toastLayout);
				mToast.show();
				mShowing = true;
				
				mTimeOutHandler.sendMessageDelayed(mTimeOutHandler.obtainMessage(MSG_TOAST_SHOWING_TIME_OUT), timePeriod);
			} else {
				// Reuses the visible toast, so rapid calls change one toast's text rather than
				// stacking new toasts.
				mToast.setText(str);
			}
		} catch (Exception e) {
			Glog.e("GToast.showToast error: " + e);
		}
	}
}
