/*
 * Plays short raw sound resources through one shared SoundPool, gated by a boolean stored in
 * default shared preferences under SOUND_PLAY that defaults to true. getInstance creates the pool
 * on its first call. Each play call loads the resource and plays it once loading completes.
 */
package com.galdavik.remotexanywhere;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;
import android.preference.PreferenceManager;

public class Sound {
	private static Sound m_class = null;
	private SoundPool m_soundPool;
	private final String PREF_KEY = "SOUND_PLAY";
	
	public Sound()
	{
		// API 21 and later build the pool with game and sonification attributes. Older versions
		// use the constructor, limited to one stream on the music stream.
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
		{
			AudioAttributes audioAttributes = new AudioAttributes.Builder()
	        .setUsage(AudioAttributes.USAGE_GAME)
	        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
	        .build();
	        	m_soundPool = new SoundPool.Builder()
	        .setAudioAttributes(audioAttributes)
	        .build();
		}
		else
		{
			m_soundPool = new SoundPool(1, AudioManager.STREAM_MUSIC, 0);
		}
	}
	
	public static Sound getInstance()
	{
		if( null == m_class )
		{
			m_class = new Sound();
		}
		return m_class;
	}
	
	public void play(final Context context, int id)
	{
		if( true == getPlay(context) )
		{
			AudioManager am = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
			final float volume = am.getStreamVolume(AudioManager.STREAM_MUSIC);

			final int soundId = m_soundPool.load(context, id, 0);
			// The listener is replaced on every play call and plays the soundId captured by that
			// call.
			m_soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
						int status) {

					soundPool.play(soundId, volume, volume, 0, 0, 1.0f);
				}
			});
		}
	}
	
	public void setPlay(Context context, boolean flag)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor ed = pref.edit();

		try
		{
			ed.putBoolean(PREF_KEY, flag);
			ed.commit();
		}catch( Exception e)
		{
			e.printStackTrace();
		}
	}

	public boolean getPlay(Context context)
	{
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);

		// Stays true when the preference is missing or reading it throws.
		boolean flag = true;
		try
		{
			flag = pref.getBoolean(PREF_KEY, true);
		}catch( Exception e)
		{
			e.printStackTrace();
		}
		return flag;
	}	
}
