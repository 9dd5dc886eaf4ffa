/*
 * Plays the platform's standard key-press sound effects through the audio service, choosing the
 * sound from an input-method key code. getInstance creates the shared instance lazily and returns
 * null until it is first called with a non-null context; contexts passed on later calls are
 * ignored. The instance holds no state, and the media hooks do nothing.
 */
package com.elsavan.android.utils;

import android.content.Context;
import android.media.AudioManager;

import com.elsavan.android.composer.ImsSoftKeyboard;

public class GSound {
	private static GSound mInstance	= null;
	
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
				switch(iKeyCode) {
					case ImsSoftKeyboard.IM_KEYCODE_DELETE :	// backspace
						id	= AudioManager.FX_KEYPRESS_DELETE;
						break;
					case ImsSoftKeyboard.IM_KEYCODE_SPACE:
						id	= AudioManager.FX_KEYPRESS_SPACEBAR;
						break;
					case ImsSoftKeyboard.IM_KEYCODE_RETURN:
					case ImsSoftKeyboard.IM_KEYCODE_ENTER:
						id	= AudioManager.FX_KEYPRESS_RETURN;
						break;
					default :
						id	= AudioManager.FX_KEYPRESS_STANDARD;
						break;
				}
				// Plays at 0.8 of full effect volume; for example, the delete key code gives the
				// delete sound and an unlisted code gives the standard click.
				am.playSoundEffect(id, 0.8f);
			}
		} catch (Exception e) {
			Glog.e("GSound.playSoundEffect: " + e);
		}
	}
	
	public void createMedia() {
	}
	
	public void destroyMedia() {
	}
}
