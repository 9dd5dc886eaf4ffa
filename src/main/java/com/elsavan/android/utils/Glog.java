/*
 * Gates each logging category with a compile-time boolean switch and writes entries under one
 * shared tag unless a category has its own. Warning, info, error and the c category are on, while
 * debug, trace, dump and the startup and settings categories are off. The settings categories
 * route through d, so they also need LOG_DEBUG. stackDup joins the stack frames, one per line,
 * into a single error entry.
 */
package com.elsavan.android.utils;

import android.util.Log;

public final class Glog {
	private static final boolean	LOG_CHEONJIIN		= true;
	private static final boolean	LOG_WARN			= true;
	private static final boolean	LOG_INFO			= true;
	private static final boolean	LOG_ERR				= true;

	private static final boolean    LOG_TRACE			= false;
	private static final boolean    LOG_DUMP			= false;
	private static final boolean    LOG_DEBUG			= false;
	private static final boolean	LOG_STARTING_IMS	= false;
	private static final boolean	LOG_TRACE_HIMBUTTON	= false;
	private static final boolean	LOG_SETTINGS_DBUPDATE	= false;
	private static final boolean	LOG_SETTINGS_DBMANAGER	= false;

	private static final String TAG = "JIm";

	public static void c(String msg) {
		if (LOG_CHEONJIIN)
			Log.d(TAG, msg);
	}

	private static void stackDup(StackTraceElement[] stackEl) {
		if (stackEl != null) {
			final int		lengthOfStackEl	= stackEl.length;
			String	dup	= "";

			for (int i = 0 ; i < lengthOfStackEl ; i++) {
				dup += stackEl[i].toString() + "\n";
			}
			Log.e("TRACE", dup);
		}
	}

	public static void trace(StackTraceElement[] stackEl) {
		if (LOG_TRACE == true)
			stackDup(stackEl);
	}

	public static void dump(CharSequence cs) {
		if (LOG_DUMP == false)
			return;

		if (cs == null) {
			Log.e("DUMP", "null");
			return;
		}
		int l = cs.length();
		if (l < 1) {
			Log.e("DUMP", "This CharSeq has no elements");
			return;
		}
		String log_string = "(";
		for (int index = 0; index < l; index++) {
			int i = cs.charAt(index);
			String tmp = Integer.toHexString(i);
			// Pads to at least two hex digits, so character 0x9 prints as 09 while 0x1100 stays
			// 1100.
			if (tmp.length() < 2)
				tmp = "0" + tmp;

			// Spaces separate the codes but none follows the last; for example, the sequence A, B
			// logs as (41 42).
			if (index < l-1)
				log_string += tmp + " ";
			else
				log_string += tmp;
		}
		log_string += ")";

		Log.e("DUMP", log_string);
	}

	public static void w(String msg) {
		if (LOG_WARN)
			Log.w(TAG, msg);
	}

	public static void e(String msg) {
		if (LOG_ERR)
			Log.e(TAG, msg);
	}

	public static void e(String msg, Throwable tr) {
		if (LOG_ERR)
			Log.e(TAG, msg, tr);
	}

	/**
	 * Logs at info level rather than debug, with a marker prefix so that debug lines stand out.
	 */
	public static void d(String msg) {
		if (LOG_DEBUG)
			Log.i(TAG, "*** DEBUG *** " + msg);
	}

	public static void i(String msg) {
		if (LOG_INFO)
			Log.i(TAG, msg);
	}

	public static void sis(String msg) {
		if (LOG_STARTING_IMS)
			Log.i(TAG, "StartingIMS: " + msg);
	}

	public static void button(StackTraceElement[] stackEl) {
		if (LOG_TRACE_HIMBUTTON == true)
			stackDup(stackEl);
	}

	public static void sud(String msg) {
		if (LOG_SETTINGS_DBUPDATE == true)
			d("SettingsDBUpdate: " + msg);
	}

	public static void sdm(String msg) {
		if (LOG_SETTINGS_DBMANAGER == true)
			d("DBManager: " + msg);
	}
}
