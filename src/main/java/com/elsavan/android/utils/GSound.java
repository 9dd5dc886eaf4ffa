package com.elsavan.android.utils;

import android.content.Context;
import android.media.AudioManager;

public class GSound {
	private static GSound mInstance	= null;
	
	/**
	 * The context matters only on the first call; a null context before any instance exists
	 * returns null.
	 */
	public static GSound getInstance(Context context) {
		if((mInstance == null) && (context != null)) {
			mInstance 	= new GSound(context);
		}
		return mInstance;
	}
	
	private GSound(Context context) {
	}
	
	public void playSoundEffect(Context context, int iKeyCode) {
		if(context == null) {
			return;
		}
		try {
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			if(am != null) {
				int id	= AudioManager.FX_KEYPRESS_STANDARD;
				// Codes -5, -102, -101 and -100 get their own click sounds; every other code plays
				// the standard keypress.
				switch(iKeyCode) {
					case -5 :	// backspace
						id	= AudioManager.FX_KEYPRESS_DELETE;
						break;
					case -102:
						id	= AudioManager.FX_KEYPRESS_SPACEBAR;
						break;
					case -101:
					case -100:
						id	= AudioManager.FX_KEYPRESS_RETURN;
						break;
					default :
						id	= AudioManager.FX_KEYPRESS_STANDARD;
						break;
				}
				am.playSoundEffect(id, 0.8f);
			}
		} catch (Exception e) {
			// Failures are logged and dropped, so a sound error never interrupts key handling.
			Glog.e("GSound.playSoundEffect: " + e);
		}
	}
	
	public void createMedia() {
	}
	
	public void destroyMedia() {
	}
}
