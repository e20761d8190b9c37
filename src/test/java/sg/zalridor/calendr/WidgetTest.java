package sg.zalridor.calendr;

import static com.android.launcher.HomeScreen.shows;
import static com.android.launcher.HomeScreen.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.android.launcher.HomeScreen;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class WidgetTest {

	private final Application app = RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);

	/**
	 * Sets the local time to 12:00 by the time zone, so that "later today" holds at any hour, and
	 * the time is on the hour.
	 */
	static void noon() {
		// The current UTC minute of the day is subtracted from noon to get the zone offset. For
		// example, at 17:20 UTC that is 720 - 1040 = -320 minutes, so the zone is GMT-05:20 and
		// local time is 12:00. The offset always stays within ±12:00, and the seconds are not
		// zeroed, so noon holds to the minute.
		long minutes = 12 * 60 - System.currentTimeMillis() / 60000 % (24 * 60);
		TimeZone.setDefault(TimeZone.getTimeZone(String.format("GMT%s%02d:%02d",
				minutes < 0 ? "-" : "+", Math.abs(minutes) / 60, Math.abs(minutes) % 60)));
	}

	/**
	 * fill starts a fresh calendar before each widget, so events from an earlier place are gone.
	 */
	static int place(String... events) {
		HomeScreen.fill(Arrays.asList(events));
		return HomeScreen.place();
	}

	static void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action));
		// Idling the looper lets the receivers and the service redraw before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * The day label of an event the given days ahead that is not today.
	 */
	private static String dayLabel(int days) {
		Calendar today = new GregorianCalendar();
		Calendar day = new GregorianCalendar();
		day.add(Calendar.DAY_OF_MONTH, days);
		// "TMR" is used only when tomorrow falls in the current month; on the last day of a month,
		// tomorrow shows its weekday instead.
		return days == 1 && day.get(Calendar.MONTH) == today.get(Calendar.MONTH) ? "TMR"
				: new SimpleDateFormat("EEE").format(day.getTime()).toUpperCase();
	}

	@Before
	public void setUp() {
		noon();
	}

	@Test
	public void showsTheNextEvent() {
		// The event later today beats the one tomorrow. By default the middle word of a three-word
		// title is in upper case.
		assertEquals("TODAY 230PM team SYNC today", shows(place("Work|1|Team sync today|0 14:30|0 15:00|0",
				"Work|1|Review|1 10:00|1 11:00|0")));
	}

	@Test
	public void showsTheDateWhenThereIsNoEvent() {
		int widget = place();
		// With no events, the date shows as lower-case "ddMMM", followed by "NO event".
		assertEquals(new SimpleDateFormat("ddMMM").format(new Date()).toLowerCase() + " NO event", shows(widget));

		// With pref_key_date_when_no_event set, the lower-case weekday and the upper-case full
		// date replace the "NO event" text.
		prefs.edit().putBoolean("pref_key_date_when_no_event", true).commit();
		broadcast("sg.zalridor.calendr.UPDATE_ALL");
		Date now = new Date();
		assertEquals(new SimpleDateFormat("EEE").format(now).toLowerCase() + " "
				+ new SimpleDateFormat("ddMMMM").format(now).toUpperCase(), shows(widget));
	}

	@Test
	public void showsDeviceNotSupportedWhenTheReadFails() {
		// No calendar provider answers.
		assertEquals("device NOT supported", shows(HomeScreen.place()));
	}

	@Test
	public void redrawsOnBroadcastsCalendarChangesAndAlarms() {
		int widget = place("Work|1|Team sync today|0 14:30|0 15:00|0");
		HomeScreen.add("Work|1|Lunch|0 13:00|0 14:00|0");
		assertEquals("TODAY 1PM lunch", shows(widget));

		for (String action : new String[] { "sg.zalridor.calendr.UPDATE_ALL", Intent.ACTION_TIME_CHANGED,
				Intent.ACTION_DATE_CHANGED, Intent.ACTION_TIMEZONE_CHANGED }) {
			// The setting flips without a redraw, so the text changes only if the action itself
			// redraws the widget.
			String before = toggleDay(widget);
			broadcast(action);
			assertNotEquals(action, before, shows(widget));
		}
		// The start alarm broadcasts UPDATE_ALL; the end alarm starts the service by that action.
		// Robolectric counts the two PendingIntents equal, as it ignores their kind, so there the
		// end alarm replaces the start one, and it refuses to start a service by action alone, so
		// the system's part is played here.
		ScheduledAlarm end = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The pending alarm is at 14:00, the end of lunch, so the end alarm left in place is the
		// one under test.
		assertEquals(HomeScreen.time("0 14:00", false), end.triggerAtTime);
		String before = toggleDay(widget);
		HomeScreen.start(shadowOf(end.operation).getSavedIntent());
		assertNotEquals(before, shows(widget));
	}

	/**
	 * Flips the day label setting, which shows only once the widget redraws.
	 */
	private String toggleDay(int widget) {
		prefs.edit().putBoolean("pref_key_show_day", !prefs.getBoolean("pref_key_show_day", true)).commit();
		return shows(widget);
	}

	@Test
	public void tapsOpenTheSettingsAndTheEvent() {
		int widget = place("Work|1|Team sync today|0 14:30|0 15:00|0");
		view(widget).findViewById(R.id.calendr).performClick();
		assertEquals(CalendrPreferenceActivity.class.getName(),
				shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		view(widget).findViewById(R.id.word2).performClick();
		Intent event = shadowOf(app).getNextStartedActivity();
		assertEquals("content://com.android.calendar/events/1", event.getDataString());
		assertEquals("com.android.calendar.AgendaActivity", event.getComponent().getClassName());

		HomeScreen.fill(Arrays.asList());
		broadcast("sg.zalridor.calendr.UPDATE_ALL");
		view(widget).findViewById(R.id.date1).performClick();
		Intent calendar = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_MAIN, calendar.getAction());
		assertEquals("com.android.calendar.AgendaActivity", calendar.getComponent().getClassName());
	}

	@Test
	public void picksTheSoonestQualifyingInstance() {
		// A timed event under way is passed over for a later one, but kept when nothing follows.
		assertTrue(shows(place("W|1|Standup|0 12:00|0 13:00|0", "W|1|Lunch|0 13:00|0 14:00|0")).endsWith(" lunch"));
		assertTrue(shows(place("W|1|Standup|0 12:00|0 13:00|0")).endsWith(" standup"));
		// Today's all-day event is passed over too; another day's stops the search.
		assertTrue(shows(place("H|1|Holiday|0 00:00|1 00:00|1", "W|1|Lunch|0 13:00|0 14:00|0")).endsWith(" lunch"));
		assertTrue(shows(place("H|1|Holiday|2 00:00|3 00:00|1", "W|1|Lunch|2 13:00|2 14:00|0")).endsWith(" holiday"));
		// An instance with no title is passed over.
		int widget = place("W|1|Lunch|0 13:00|0 14:00|0");
		ContentValues untitled = new ContentValues();
		untitled.put("calendar_id", 1);
		// At 12:30, this untitled instance would be the soonest one if it were read.
		untitled.put("begin", HomeScreen.time("0 12:30", false));
		untitled.put("end", HomeScreen.time("0 13:00", false));
		untitled.put("allDay", false);
		app.getContentResolver().insert(Uri.parse("content://com.android.calendar/events"), untitled);
		assertTrue(shows(widget).endsWith(" lunch"));
		// An unselected calendar is not read.
		assertTrue(shows(place("P|0|Dentist|0 13:00|0 14:00|0", "W|1|Lunch|0 14:00|0 15:00|0")).endsWith(" lunch"));
		// 364 days ahead by default, 7 with pref_key_1week.
		assertTrue(shows(place("W|1|Trip|10 09:00|10 10:00|0")).endsWith(" trip"));
		// A trip 10 days ahead falls outside the week. pref_key_show_all_day is turned off here
		// too, and it stays off for the last check.
		prefs.edit().putBoolean("pref_key_1week", true).putBoolean("pref_key_show_all_day", false).commit();
		assertTrue(shows(place("W|1|Trip|10 09:00|10 10:00|0")).endsWith(" NO event"));
		// pref_key_show_all_day off leaves all-day events out.
		assertTrue(shows(place("H|1|Holiday|2 00:00|3 00:00|1", "W|1|Lunch|2 13:00|2 14:00|0")).endsWith(" lunch"));
	}

	@Test
	public void labelsTheDay() {
		// An event under way at noon is labelled "NOW". Times drop the colon and the leading zero,
		// and whole hours drop ":00", as in "9AM".
		assertEquals("NOW 12PM standup", shows(place("W|1|Standup|0 12:00|0 13:00|0")));
		assertEquals(dayLabel(1) + " 930AM review", shows(place("W|1|Review|1 09:30|1 10:00|0")));
		assertEquals(dayLabel(3) + " 9AM review", shows(place("W|1|Review|3 09:00|3 10:00|0")));
	}

	@Test
	public void writesTheTimeIn12Or24Hours() {
		// In 12-hour form 22:05 is written "1005PM", and in 24-hour form "2205".
		assertEquals("TODAY 1005PM party", shows(place("W|1|Party|0 22:05|0 23:00|0")));
		prefs.edit().putBoolean("pref_key_show_24h", true).commit();
		assertEquals("TODAY 2205 party", shows(place("W|1|Party|0 22:05|0 23:00|0")));
	}

	@Test
	public void alternatesCaseAndColour() {
		int widget = place("W|1|Team sync today|0 14:30|0 15:00|0");
		// With default settings, the middle word is drawn white.
		assertEquals(Color.WHITE, word(widget, 2).getCurrentTextColor());

		prefs.edit().putBoolean("pref_key_event_alt_middle_color", true)
				.putInt("pref_key_event_font_color", Color.BLUE)
				.putInt("pref_key_event_middle_font_color", Color.RED)
				.putBoolean("pref_key_show_month", true).commit();
		broadcast("sg.zalridor.calendr.UPDATE_ALL");
		// pref_key_show_month adds the lower-case month abbreviation after the day label.
		assertEquals("TODAY " + new SimpleDateFormat("MMM").format(new Date()).toLowerCase()
				+ " 230PM team SYNC today", shows(widget));
		// The colours alternate word by word: the event colour on words 1 and 3, and the middle
		// colour on word 2.
		assertEquals(Color.BLUE, word(widget, 1).getCurrentTextColor());
		assertEquals(Color.RED, word(widget, 2).getCurrentTextColor());
		assertEquals(Color.BLUE, word(widget, 3).getCurrentTextColor());

		// A case setting of "2" puts the whole event title in upper case, and "0" puts the date in
		// lower case.
		prefs.edit().putString("pref_key_event_lower_or_upper", "2").putString("pref_key_date_lower_or_upper", "0").commit();
		broadcast("sg.zalridor.calendr.UPDATE_ALL");
		assertTrue(shows(widget).startsWith("today ") && shows(widget).endsWith(" TEAM SYNC TODAY"));
	}

	@Test
	public void drawsTheShadowLayoutWhenSet() {
		int widget = place("W|1|Team sync today|0 14:30|0 15:00|0");
		// Without pref_key_shadow, the words have no text shadow.
		assertEquals(0, word(widget, 1).getShadowRadius(), 0);
		prefs.edit().putBoolean("pref_key_shadow", true).commit();
		broadcast("sg.zalridor.calendr.UPDATE_ALL");
		assertTrue(word(widget, 1).getShadowRadius() > 0);
		assertEquals("TODAY 230PM team SYNC today", shows(widget));
	}

	static TextView word(int widget, int n) {
		// The word ids are taken as consecutive from word1, so n = 1 is word1.
		return view(widget).findViewById(R.id.word1 + n - 1);
	}
}
