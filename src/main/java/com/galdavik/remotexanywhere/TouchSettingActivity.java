/*
 * Lets the user turn touch sound and vibration on or off, reading each toggle's state from Sound
 * and Vibrate and writing changes back to them. Both toggles share one checked-change listener. It
 * saves the new state, plays a sample when a toggle is switched on, and swaps the star background.
 * Tapping either surrounding row flips its toggle, which then runs through that same listener.
 */
package com.galdavik.remotexanywhere;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

public class TouchSettingActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_touch_setting);
		
		TextView titleText = (TextView) findViewById(R.id.titlebar);
		titleText.setText(R.string.title_activity_sound_setting);
		
		ToggleButton soundToggle = (ToggleButton) findViewById(R.id.touch_setting_sound_toggle);
		ToggleButton vibrateToggle = (ToggleButton) findViewById(R.id.touch_setting_vibrate_toggle);
		
		// Both toggles start with star_on, and the listener replaces it only when a toggle's
		// checked state changes.
		soundToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.star_on));
		vibrateToggle.setBackgroundDrawable(getResources().getDrawable(R.drawable.star_on));
		
		soundToggle.setFocusable(false);
		vibrateToggle.setFocusable(false);
		
		soundToggle.setOnCheckedChangeListener(onCheckedChange());
		vibrateToggle.setOnCheckedChangeListener(onCheckedChange());
		
		// Called after the listeners are attached, so any change from the layout's initial state
		// runs the listener. The listener rewrites the preference and can play the sound or
		// vibrate as the screen opens.
		soundToggle.setChecked(Sound.getInstance().getPlay(getApplicationContext()));
		vibrateToggle.setChecked(Vibrate.getInstance(getApplicationContext()).getPlay());
		
		LinearLayout soundLayout = (LinearLayout) findViewById(R.id.touch_setting_sound);
		LinearLayout vibrateLayout = (LinearLayout) findViewById(R.id.touch_setting_vibrate);
		
		soundLayout.setOnClickListener(onClick());
		vibrateLayout.setOnClickListener(onClick());
		
	}

	private CompoundButton.OnCheckedChangeListener onCheckedChange()
	{
		return new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				switch( buttonView.getId() )
				{
				case R.id.touch_setting_sound_toggle:
					Sound.getInstance().setPlay(getApplicationContext(), isChecked);
					if( isChecked == true ) 
						Sound.getInstance().play(getApplicationContext(), R.raw.ding);
					break;
				case R.id.touch_setting_vibrate_toggle:
					Vibrate.getInstance(getApplicationContext()).setPlay(isChecked);
					if( isChecked == true ) 
						Vibrate.getInstance(getApplicationContext()).play(1000L);
					break;
				}
				
				// The background follows the new checked state for either toggle, after its
				// preference has been saved.
				if( isChecked )
				{
					((ToggleButton)buttonView).setBackgroundDrawable(getResources().getDrawable(R.drawable.star_on));
				}
				else
				{
					((ToggleButton)buttonView).setBackgroundDrawable(getResources().getDrawable(R.drawable.star_off)); 
				}
			}
		};
	}
	
	protected View.OnClickListener onClick()	{
		return new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				ToggleButton toggleButton = null;
				
				switch( v.getId() )	{
				case R.id.touch_setting_sound:
					toggleButton = (ToggleButton) findViewById(R.id.touch_setting_sound_toggle);
					// setChecked fires onCheckedChange, so a row tap saves the state and plays the
					// sample just as tapping the toggle does.
					toggleButton.setChecked(toggleButton.isChecked()? false : true);
					break;
				case R.id.touch_setting_vibrate:
					toggleButton = (ToggleButton) findViewById(R.id.touch_setting_vibrate_toggle);
					toggleButton.setChecked(toggleButton.isChecked()? false : true);
					break;
				}
			}
		};
	}
}
