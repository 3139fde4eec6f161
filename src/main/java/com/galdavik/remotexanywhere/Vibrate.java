/*
 * Singleton that combines the system vibrator with an on/off flag in default SharedPreferences,
 * which defaults to on. setPlay stores the flag, and every play overload reads it first and does
 * nothing when it is off. The pattern overload starts a vibration on a new thread and also on the
 * calling thread. The timed overload vibrates only from a new thread.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Vibrator;
import android.preference.PreferenceManager;

public class Vibrate {

	private SharedPreferences mPrefs;

	private Vibrator mVibrator;

	private SharedPreferences.Editor mEditor;

	private final String PREF_KEY = "VIBRATE_PLAY";

	private static Vibrate mThis;

	private Vibrate(Context context) {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
		mEditor = mPrefs.edit();
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * The context from the first call is kept, and later arguments are ignored. Creation is lazy
	 * and has no locking.
	 */
	public static Vibrate getInstance(Context applicationContext) {
		if (null == mThis) {
			mThis = new Vibrate(applicationContext);
		}
		return mThis;
	}

	public void setPlay(boolean play) {
		try {
			mEditor.putBoolean(PREF_KEY, play);
			mEditor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns true when the flag was never stored or when reading it throws.
	 */
	public boolean getPlay() {
		boolean bRet = true;
		try {
			bRet = mPrefs.getBoolean(PREF_KEY, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bRet;
	}

	/**
	 * The pattern alternates off and on durations in milliseconds. repeat is the index to loop
	 * from, or -1 to play once.
	 */
	public void play(final long[] pattern, final int repeat) {
		do {
			if (false == this.getPlay()) {
				break;
			}
			Thread thread = new Thread(new Runnable() {
				public void run() {
					mVibrator.vibrate(pattern, repeat);
				}
			});
			thread.start();

			mVibrator.vibrate(pattern, repeat);
		} while (false);
	}

	public void play(final long[] pattern) {
		play(pattern, -1);
	}

	/**
	 * time is the vibration length in milliseconds.
	 */
	public void play(final long time) {
		do {
			if (false == this.getPlay()) {
				break;
			}
			Thread thread = new Thread(new Runnable() {
			
				@Override
				public void run() {
					mVibrator.vibrate(time);
				}
			});
			thread.start();
		} while (false);
	}
}
