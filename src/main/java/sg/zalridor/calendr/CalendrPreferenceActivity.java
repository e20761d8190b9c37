/*
 * Shows the widget's settings screen from an XML preference resource and keeps the choices in
 * shared preferences under the key constants declared here. Four color settings are handled by
 * hand: a click opens a ColorPickerDialog seeded with the stored int color (white when none is
 * stored), and the matching listener writes the picked color back under the same key. An
 * options-menu item erases every stored setting and closes the screen. Each time the screen
 * pauses, it broadcasts the UPDATE_ALL action.
 */
package sg.zalridor.calendr;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.Menu;
import android.view.MenuItem;

import sg.zalridor.internal.dialog.ColorPickerDialog;

public class CalendrPreferenceActivity extends PreferenceActivity {
	/**
	 * These keys are looked up with findPreference, and methods are called on the result, so each
	 * one used below must exist in the preference XML or the click handler throws.
	 */
	public static final String ALIGNMENT = "pref_key_alignment";
	public static final String BACKGROUND = "pref_key_background";
	public static final String SHADOW = "pref_key_shadow";
	
	public static final String DATE_FONT_COLOR = "pref_key_date_font_color";
	public static final String DATE_MIDDLE_FONT_COLOR = "pref_key_date_middle_font_color";
	public static final String DATE_ALT_MIDDLE_COLOR = "pref_key_date_alt_middle_color";
	public static final String DATE_FONT_SIZE = "pref_key_date_font_size";
	public static final String DATE_LOWER_OR_UPPER = "pref_key_date_lower_or_upper";
	public static final String SHOW_TIME = "pref_key_show_time";
	public static final String SHOW_DATE_MONTH = "pref_key_show_date_month";
	public static final String SHOW_DATE_WHEN_NO_EVENT = "pref_key_date_when_no_event";
	public static final String SHOW_DAY = "pref_key_show_day";

	public static final String EVENT_FONT_COLOR = "pref_key_event_font_color";
	public static final String EVENT_MIDDLE_FONT_COLOR = "pref_key_event_middle_font_color";
	public static final String EVENT_ALT_MIDDLE_COLOR = "pref_key_event_alt_middle_color";
	public static final String EVENT_FONT_SIZE = "pref_key_event_font_size";
	public static final String EVENT_LOWER_OR_UPPER = "pref_key_event_lower_or_upper";
	public static final String SHOW_1WEEK = "pref_key_1week";
	public static final String SHOW_MONTH = "pref_key_show_month";
	public static final String SHOW_24H = "pref_key_show_24h";
	public static final String SHOW_ALL_DAY = "pref_key_show_all_day";
	
	public static final String DONATE = "pref_key_donate";

	/**
	 * Menu.FIRST is the lowest id for app-defined items; onOptionsItemSelected matches against it.
	 */
	private static final int MENU_RESTORE_DEFAULTS = Menu.FIRST;
	 
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
        setTitle(R.string.config_activity);
    }
    
	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		super.onCreateOptionsMenu(menu);
		// Clearing drops anything the superclass added, so the restore item is the only entry.
		menu.clear();
		menu.add(0, MENU_RESTORE_DEFAULTS, 0, R.string.restore_default);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		// Only the restore item is claimed; any other id returns false so the framework can still
		// handle it.
		boolean handled = false;
		switch(item.getItemId()){
			case MENU_RESTORE_DEFAULTS:
				restoreDefaultPreferences();
				handled = true;
				break;
		}
		
		return handled;
	}

	private void restoreDefaultPreferences() {
		// commit writes synchronously, so every key is gone before the screen is rebuilt; later
		// reads fall back to XML defaults or to the read-time fallback, such as Color.WHITE for
		// colors.
		PreferenceManager.getDefaultSharedPreferences(this).edit().clear().commit();
		// The old hierarchy is dropped and re-inflated so the widgets show the cleared values;
		// finish then closes the activity, which runs onPause and its broadcast.
		this.setPreferenceScreen(null);
		addPreferencesFromResource(R.xml.preferences);
		finish();
	}
    
    @Override
    public void onPause(){
    	super.onPause();
    	// The broadcast goes out on every pause, whether or not anything changed, including after
    	// a restore or a donate click.
    	Intent intent = new Intent();
		intent.setAction("sg.zalridor.calendr.UPDATE_ALL");
		sendBroadcast(intent);
    }
    
    @Override
    public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference){
    	// Reference comparison works because findPreference returns the instance already in the
    	// hierarchy. Each color branch only opens the dialog; the chosen color arrives later
    	// through the listener passed in.
    	if(preference == findPreference(DATE_FONT_COLOR)){
    		new ColorPickerDialog(this, 
    				mDateFontColorListener, 
    				findPreference(DATE_FONT_COLOR)
    					.getSharedPreferences()
    					.getInt(DATE_FONT_COLOR, Color.WHITE),
    				R.string.font_color_title,
    				R.string.color_accept,
    				R.string.color_alpha).show();
    	} else if (preference == findPreference(DATE_MIDDLE_FONT_COLOR)){
    		new ColorPickerDialog(this, 
    				mDateMiddleFontColorListener, 
    				findPreference(DATE_FONT_COLOR)
    					.getSharedPreferences()
    					.getInt(DATE_MIDDLE_FONT_COLOR, Color.WHITE),
    				R.string.middle_font_color_title,
    				R.string.color_accept,
    				R.string.color_alpha).show(); 
    	} else if(preference == findPreference(EVENT_FONT_COLOR)){
    		new ColorPickerDialog(this, 
    				mEventFontColorListener, 
    				findPreference(DATE_FONT_COLOR)
    					.getSharedPreferences()
    					.getInt(EVENT_FONT_COLOR, Color.WHITE),
    				R.string.font_color_title,
    				R.string.color_accept,
    				R.string.color_alpha).show();
    	} else if (preference == findPreference(EVENT_MIDDLE_FONT_COLOR)){
    		new ColorPickerDialog(this, 
    				mEventMiddleFontColorListener, 
    				findPreference(EVENT_MIDDLE_FONT_COLOR)
    					.getSharedPreferences()
    					.getInt(EVENT_MIDDLE_FONT_COLOR, Color.WHITE),
    				R.string.middle_font_color_title,
    				R.string.color_accept,
    				R.string.color_alpha).show(); 
    	} else if (preference == findPreference(DONATE)){
    		// Opens a store search for the package and closes the settings screen, so the pause
    		// broadcast follows.
    		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=pname:sg.zalridor.calendrplus"));
    		startActivity(intent);
    		finish();
    	}
    	// Reached for every click, color ones included, so the superclass's normal handling, such
    	// as opening nested screens, still runs and its result is returned.
    	return super.onPreferenceTreeClick(preferenceScreen, preference);
    }
    
    
    /**
     * Each listener writes the picked color through the preference's own editor and commits at
     * once, under the same key its dialog read from.
     */
    ColorPickerDialog.OnColorChangedListener mDateFontColorListener = new ColorPickerDialog.OnColorChangedListener() {
		
		@Override
		public void colorChanged(int color) {
			SharedPreferences.Editor editor = findPreference(DATE_FONT_COLOR).getEditor();
			editor.putInt(DATE_FONT_COLOR, color);
			editor.commit();
		}
	};
	
	ColorPickerDialog.OnColorChangedListener mDateMiddleFontColorListener = new ColorPickerDialog.OnColorChangedListener() {

		@Override
		public void colorChanged(int color) {
			SharedPreferences.Editor editor = findPreference(DATE_MIDDLE_FONT_COLOR).getEditor();
			editor.putInt(DATE_MIDDLE_FONT_COLOR, color);
			editor.commit();
		}
	};
	
	ColorPickerDialog.OnColorChangedListener mEventFontColorListener = new ColorPickerDialog.OnColorChangedListener() {
		
		@Override
		public void colorChanged(int color) {
			SharedPreferences.Editor editor = findPreference(EVENT_FONT_COLOR).getEditor();
			editor.putInt(EVENT_FONT_COLOR, color);
			editor.commit();
		}
	};
	
	ColorPickerDialog.OnColorChangedListener mEventMiddleFontColorListener = new ColorPickerDialog.OnColorChangedListener() {
		
		@Override
		public void colorChanged(int color) {
			SharedPreferences.Editor editor = findPreference(EVENT_MIDDLE_FONT_COLOR).getEditor();
			editor.putInt(EVENT_MIDDLE_FONT_COLOR, color);
			editor.commit();
		}
	};
}
