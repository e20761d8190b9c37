/*
 * Robolectric tests of the settings screen. Each test opens CalendrPreferenceActivity over one
 * widget that shows a 14:30 event today. The tests click preferences the way their rows do and
 * work the list and colour dialogs through Robolectric's shadows. They then check either the
 * stored SharedPreferences values or what the widget shows after the screen is paused. The helpers
 * run the main looper after each action so that posted work, such as redraws, has happened before
 * any assertion.
 */
package sg.zalridor.calendr;

import static com.android.launcher.HomeScreen.shows;
import static com.android.launcher.HomeScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static sg.zalridor.calendr.WidgetTest.place;
import static sg.zalridor.calendr.WidgetTest.word;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.view.Gravity;
import android.view.Menu;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;

import sg.zalridor.internal.dialog.ColorPickerDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * These are the default SharedPreferences of the app, where the colour tests look for the
	 * stored picks.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	private ActivityController<CalendrPreferenceActivity> screen;
	private int widget;

	@Before
	public void setUp() {
		// Fixing local noon keeps the 14:30 event later today, so by default the widget reads
		// "TODAY 230PM team SYNC today".
		WidgetTest.noon();
		widget = place("Work|1|Team sync today|0 14:30|0 15:00|0");
		screen = Robolectric.buildActivity(CalendrPreferenceActivity.class).setup();
	}

	/**
	 * Clicks the preference as its row does.
	 */
	private void click(String key) {
		screen.get().findPreference(key).performClick(screen.get().getPreferenceScreen());
	}

	/**
	 * Picks the list's entry at the index in the list's dialog.
	 */
	private void choose(String key, int index) {
		click(key);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// The position and the id are passed as the same index.
		dialog.getListView().performItemClick(null, index, index);
		// The click posts the dismiss to the dialog's window, which Robolectric never runs.
		dialog.dismiss();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void leave() {
		// Every widget assertion comes after this pause, so the redraw is expected once the screen
		// is left.
		screen.pause();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void accept(AlertDialog dialog) {
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Channel 0 to 3 (alpha, red, green, blue) of the open colour dialog.
	 */
	private static SeekBar channel(AlertDialog dialog, int channel) {
		// Index 0 is the swatch and 1 the alpha label, so the bars start at child 2, in the order
		// the dialog adds them.
		return (SeekBar) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(2 + channel);
	}

	private static int swatch(AlertDialog dialog) {
		// The dialog paints the swatch with setBackgroundColor, which leaves a ColorDrawable to
		// read the colour from.
		return ((ColorDrawable) ((ViewGroup) shadowOf(dialog).getView()).getChildAt(0).getBackground()).getColor();
	}

	@Test
	public void settingsRedrawTheWidget() throws Exception {
		assertEquals(app.getString(R.string.config_activity), screen.get().getTitle());
		// Every String field of the activity is read as a static preference key, and each must
		// name a preference on the screen.
		for (Field key : CalendrPreferenceActivity.class.getDeclaredFields()) {
			if (key.getType() != String.class) {
				continue;
			}
			Preference preference = screen.get().findPreference((String) key.get(null));
			assertNotNull(key.getName(), preference);
			if (preference instanceof ListPreference) {
				// A non-null entry means the list's current value matches one of its entries.
				assertNotNull(key.getName(), ((ListPreference) preference).getEntry());
			}
		}
		// Index 0 sets left alignment, and index 4 sets an event font size that the word views
		// later report as 32.
		choose(CalendrPreferenceActivity.ALIGNMENT, 0);
		choose(CalendrPreferenceActivity.EVENT_FONT_SIZE, 4);
		click(CalendrPreferenceActivity.BACKGROUND);
		click(CalendrPreferenceActivity.SHOW_DAY);
		click(CalendrPreferenceActivity.SHOW_24H);
		leave();

		// With the day label off and 24-hour time on, "TODAY 230PM" becomes "1430".
		assertEquals("1430 team SYNC today", shows(widget));
		// Only the horizontal bits are compared, since the layout's gravity may carry vertical
		// bits too.
		assertEquals(Gravity.LEFT, ((LinearLayout) view(widget).findViewById(R.id.calendr)).getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertNotNull(((ImageView) view(widget).findViewById(R.id.ivBackground)).getDrawable());
		assertEquals(32, word(widget, 1).getTextSize(), 0);
	}

	@Test
	public void colourItemsOpenThePickerAndStoreTheColour() {
		String[] keys = { CalendrPreferenceActivity.DATE_FONT_COLOR, CalendrPreferenceActivity.DATE_MIDDLE_FONT_COLOR,
				CalendrPreferenceActivity.EVENT_FONT_COLOR, CalendrPreferenceActivity.EVENT_MIDDLE_FONT_COLOR };
		// Each dialog starts at white and has one colour channel set to 0. With i % 3 + 1, i = 0
		// clears red and gives cyan, i = 1 clears green and gives magenta, i = 2 clears blue and
		// gives yellow, and i = 3 clears red again and gives cyan.
		int[] picked = { Color.CYAN, Color.MAGENTA, Color.YELLOW, Color.CYAN };
		for (int i = 0; i < keys.length; i++) {
			click(keys[i]);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertTrue(dialog instanceof ColorPickerDialog);
			// Even indexes are the plain font colours and odd ones the middle colours, each with
			// its own title.
			assertEquals(app.getString(i % 2 == 0 ? R.string.font_color_title : R.string.middle_font_color_title),
					shadowOf(dialog).getTitle());
			assertEquals(Color.WHITE, swatch(dialog));
			channel(dialog, 1 + i % 3).setProgress(0);
			accept(dialog);
			assertEquals(picked[i], prefs.getInt(keys[i], 0));
		}
		click(CalendrPreferenceActivity.EVENT_MIDDLE_FONT_COLOR);
		// Reopening a colour item starts the picker from the colour stored last, not from white.
		assertEquals(Color.CYAN, swatch(ShadowAlertDialog.getLatestAlertDialog()));

		// With the alternate middle colour on, word 1 takes the event colour (yellow) and word 2
		// the middle colour (cyan).
		click(CalendrPreferenceActivity.EVENT_ALT_MIDDLE_COLOR);
		leave();
		assertEquals(Color.YELLOW, word(widget, 1).getCurrentTextColor());
		assertEquals(Color.CYAN, word(widget, 2).getCurrentTextColor());
	}

	@Test
	public void colourPickerKeepsTheAlphaThatWasSet() {
		click(CalendrPreferenceActivity.DATE_FONT_COLOR);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		channel(dialog, 0).setProgress(0x80);
		accept(dialog);
		// Alpha 0x80 over the untouched white channels gives 0x80FFFFFF.
		assertEquals(0x80FFFFFF, prefs.getInt(CalendrPreferenceActivity.DATE_FONT_COLOR, 0));
	}

	@Test
	public void restoreDefaultsClearsEverySettingAndCloses() {
		click(CalendrPreferenceActivity.SHOW_DAY);
		click(CalendrPreferenceActivity.BACKGROUND);
		Menu menu = new RoboMenu(screen.get());
		screen.get().onCreateOptionsMenu(menu);
		// The options menu holds a single item, and selecting it restores the defaults.
		assertEquals(1, menu.size());
		screen.get().onOptionsItemSelected(menu.getItem(0));
		assertTrue(screen.get().isFinishing());
		leave();
		// After the restore, the day label and 12-hour time are back and the background image is
		// gone, as in a fresh widget.
		assertEquals("TODAY 230PM team SYNC today", shows(widget));
		assertEquals(null, ((ImageView) view(widget).findViewById(R.id.ivBackground)).getDrawable());
	}

	@Test
	public void calendrPlusOpensTheStoreAndCloses() {
		click(CalendrPreferenceActivity.DONATE);
		Intent store = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// Selecting the donate item opens a Play Store search for the paid package and then
		// finishes the settings screen.
		assertEquals("market://search?q=pname:sg.zalridor.calendrplus", store.getDataString());
		assertTrue(screen.get().isFinishing());
	}
}
