/*
 * Runs as a sticky background service that keeps every placed calendar widget showing one upcoming
 * event. Each redraw goes through updateCalendrs: readCalendar queries the calendar provider for
 * the selected calendars and picks one event, then updateCalendrWidget builds RemoteViews that
 * spread the day, date and time over three date slots and the title's words over twenty word
 * slots, styled from shared preferences. Redraws come from service starts, changes under the
 * provider's calendars URI, time, date and zone broadcasts, and alarms that readCalendar sets for
 * the chosen event's start and end. onCreate must run first, since it picks the provider authority
 * and the launch activity that later queries and click intents use.
 */
package sg.zalridor.calendr;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.ContentObserver;
import android.database.Cursor;
import android.graphics.Color;
import android.net.Uri;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

public class CalendrService extends Service {

	private SharedPreferences mPrefs;
	private Context context;
	private AppWidgetManager appWidgetManager;
	private ContentResolver contentResolver;

	/**
	 * Activity opened when an event is tapped; it is static, so each onCreate that finds the
	 * CALENDAR_PROVIDER_SENSE agenda replaces it for the whole process.
	 */
	private static ComponentName LAUNCH_ACTIVITY = new ComponentName(
			"com.android.calendar", "com.android.calendar.AgendaActivity");
	private final static String CALENDAR_PROVIDER_SENSE = "com.htc.calendar";
	private final static String CALENDAR_PROVIDER_AOSP = "com.android.calendar";
	private final static String CALENDAR_PROVIDER_LEGACY = "calendar";
	/**
	 * Provider authority chosen in onCreate; every content URI in this class is built from it, so
	 * nothing may query before onCreate has run.
	 */
	private static String CALENDAR = "";

	/**
	 * Comma-separated _id list of the selected calendars, such as "1,3,7", rebuilt on each
	 * readCalendar and placed in the instances query's IN clause.
	 */
	private String calendars = "";

	private boolean contentObserverRegistered = false;

	private boolean waitingForUpdate = false;
	
	/**
	 * True when the CALENDAR_PROVIDER_SENSE agenda activity is installed; it decides both the
	 * older-release authority and the launch activity.
	 */
	private boolean isSense = false;
	
	/**
	 * Kept so the next readCalendar can cancel the alarms it set earlier before setting new ones.
	 */
	private PendingIntent wakeUpIntentEnd;
	private PendingIntent wakeUpIntentStart;

	@Override
	public void onCreate() {
		mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		super.onCreate();

		PackageManager pm = getPackageManager();
		try {
		    // getActivityInfo throws when the component is not installed, so reaching the next
		    // line means that agenda activity exists.
		    pm.getActivityInfo(new ComponentName(CALENDAR_PROVIDER_SENSE, CALENDAR_PROVIDER_SENSE+".AgendaActivity"), PackageManager.GET_META_DATA);
		    isSense = true;
		} catch (Exception e) {
			isSense = false;
		}
		
		// Above API level 7 the platform calendar authority is used; older releases fall back to
		// the CALENDAR_PROVIDER_SENSE or the bare legacy authority.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) { 
			CALENDAR = CALENDAR_PROVIDER_AOSP;
		} else {
			if(isSense) {
				CALENDAR = CALENDAR_PROVIDER_SENSE;
			} else {
				CALENDAR = CALENDAR_PROVIDER_LEGACY;
			}
		}
		if(isSense) {
			LAUNCH_ACTIVITY = new ComponentName(CALENDAR_PROVIDER_SENSE,
				CALENDAR_PROVIDER_SENSE+".AgendaActivity");
		}

		this.context = this.getApplicationContext();
		appWidgetManager = AppWidgetManager.getInstance(context);
		contentResolver = context.getContentResolver();

		// Besides the app's own UPDATE_ALL broadcast, clock, date and zone changes redraw, because
		// the day label and the "now", "today" or "tmr" choice depend on the current time.
		IntentFilter filter = new IntentFilter();
		filter.addAction("sg.zalridor.calendr.UPDATE_ALL");
		filter.addAction(Intent.ACTION_TIME_CHANGED);
		filter.addAction(Intent.ACTION_DATE_CHANGED);
		filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
		registerReceiver(intentReceiver, filter);

		// Passing true also reports changes to URIs below the calendars path.
		contentResolver.registerContentObserver(
				Uri.parse("content://" + CALENDAR + "/calendars"), true,
				mCalendarObserver);
	}

	@Override
	public void onStart(Intent intent, int startId) {
		Log.i("Calendr", "Received start id " + startId + ": " + intent);
		updateCalendrs();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		onStart(intent, startId);
		// START_STICKY has the system recreate the service after it is killed, so onCreate
		// registers the receiver and observer again.
		return START_STICKY;
	}

	@Override
	public void onDestroy() {
		// Undoes the two registrations made in onCreate.
		contentResolver.unregisterContentObserver(mCalendarObserver);
		unregisterReceiver(intentReceiver);
	}

	@Override
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	/**
	 * Lets a client bound in the same process reach this service object directly.
	 */
	public class LocalBinder extends Binder {
		CalendrService getService() {
			return CalendrService.this;
		}
	}

	private final IBinder mBinder = new LocalBinder();

	/**
	 * Built with a null Handler, so onChange is not posted through a Handler; updateCalendrs being
	 * synchronized keeps such a redraw from overlapping one started by the receiver.
	 */
	private class CalendarObserver extends ContentObserver {
		CalendarObserver() {
			super(null);
		}

		@Override
		public void onChange(boolean selfChange) {
			updateCalendrs();
		}
	}

	/**
	 * UPDATE_ALL and the time, date and time zone changes lead to a redraw.
	 */
	private class CalendrBroadcastReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals("sg.zalridor.calendr.UPDATE")) {
				intent.getIntExtra("id", -1);
			} else {
				updateCalendrs();

			}
		}
	}

	CalendrBroadcastReceiver intentReceiver = new CalendrBroadcastReceiver();
	CalendarObserver mCalendarObserver = new CalendarObserver();

	private CalendrHandler mHandler = new CalendrHandler();

	/**
	 * Redraws every placed widget from one read: the readCalendar result, possibly null, goes to
	 * each widget, and an exception from the read or the drawing makes each widget show "Device
	 * Not Supported" instead. An empty id array still runs readCalendar, so its alarms are still
	 * rescheduled.
	 */
	private synchronized void updateCalendrs() {
		int[] ids = appWidgetManager
				.getAppWidgetIds(new ComponentName(
						"sg.zalridor.calendr",
						"sg.zalridor.calendr.CalendrAppWidgetProvider"));
			Event ev;
			try {
			    ev = readCalendar();
			    for (int id : ids) {
			        updateCalendrWidget(id, ev, null);
			    }
			} catch (Exception e) {
				for (int id : ids) {				
					updateCalendrWidget(id, null, "Device Not Supported");
				}
			}			
	}

	/**
	 * Lists the selected calendars, queries instances in the window from now to 7 or 364 days
	 * ahead, and walks them in start order to pick one; it returns that event, or null when no row
	 * has a title. For a timed event it also sets alarms at its start and end so the widget
	 * redraws then. A null cursor or a failing query throws, and updateCalendrs handles that.
	 */
	private Event readCalendar() throws Exception {
		Event ev = new Event();
		Cursor cursor = null;
		try {

			calendars = "";
			cursor = contentResolver.query(Uri.parse("content://" + CALENDAR
					+ "/calendars"), (new String[] { "_id", "displayName",
					"selected" }), "selected=1", null, null);
			while (cursor.moveToNext()) {
				final String _id = cursor.getString(0);
				// Adds a comma only between ids, so rows 1, 3 and 7 give "1,3,7"; with no selected
				// calendar the list stays empty.
				if (calendars.length() > 0) {
					calendars += ",";
				}
				calendars += _id;
			}
			// Closed here because the same variable is reused for the second query; the finally
			// block closes only whichever cursor it holds last.
			cursor.close();

			Uri.Builder builder = Uri.parse(
					"content://" + CALENDAR + "/instances/when").buildUpon();
			
			long startTime = new Date().getTime();
			
			// The path gets two numeric segments, the window's begin and end in epoch
			// milliseconds.
			ContentUris.appendId(builder, startTime);
			// + 7 days
			if (mPrefs.getBoolean("pref_key_1week", false)) {
				ContentUris.appendId(builder,
						startTime + (1000L * 60 * 60 * 24 * 7));
			} else { // + 364 days
				ContentUris
						.appendId(
								builder,
								startTime + (1000L * 60 * 60 * 24 * 364));
			}
			
			String allDay = "";
			// With all-day events turned off, the extra clause keeps only rows whose allDay column
			// is 0.
			if (!mPrefs.getBoolean("pref_key_show_all_day", true)) {
				allDay = " AND allDay = \"0\"";
			}
			// Rows come sorted by start day then start minute, so the loop meets the earliest
			// instances first.
			cursor = contentResolver.query(builder.build(),
					new String[] { "_id", "title", "begin", "end", "allDay" },
					"Calendars._id IN (" + calendars + ")" + allDay, null,
					"startDay ASC, startMinute ASC");
			while (cursor.moveToNext()) {
				final long _id = cursor.getLong(0);

				final String title = cursor.getString(1);
				final Date begin = new Date(cursor.getLong(2));
				final Date end = new Date(cursor.getLong(3));
				// Any allDay value other than "0" counts as all-day.
				final Boolean isAllDay = !cursor.getString(4).equals("0");
				// Untitled instances are skipped and never become the chosen event.
				if (title == null || title.length() == 0)
					continue;

				// ev is overwritten for each titled row, so after the loop it holds the row that
				// broke out, or the last titled row if none did.
				ev.id = _id;
				ev.title = title;
				ev.startDate = begin;
				ev.endDate = end;
				ev.allDay = isAllDay;

				// begin and ev.startDate are the same Date, so this shift also changes the begin
				// used in the today test below. With a raw offset of +8 h (28,800,000 ms), 00:00
				// UTC becomes 16:00 UTC the day before, which reads as 00:00 local.
				if (isAllDay) {
					long offset = TimeZone.getDefault().getRawOffset();
					ev.startDate.setTime(ev.startDate.getTime() - offset);
					ev.endDate.setTime(ev.endDate.getTime() - offset);
				}
				
				// True only for an all-day event whose shifted start falls on the current local
				// date; the hour and minute tests hold at any time.
				Date today = new Date();
				boolean allDayToday = isAllDay
						&& begin.getDate() == today.getDate()
						&& begin.getMonth() == today.getMonth()
						&& begin.getYear() == today.getYear()
						&& today.getHours() >= 0
						&& today.getMinutes() >= 0;
				
				// Stop at the first all-day event not starting today, or the first timed event not yet begun
				if (!allDayToday && (isAllDay || begin.getTime() >= startTime)) {
					// Rows that pass on are all-day events of today and timed events already under
					// way. Example: an all-day event today, a meeting begun ten minutes ago, then
					// lunch at noon leave ev as lunch.
					break;
				}
			}
			cursor.close();

			// Alarms are set only for a timed event; an all-day event or an empty read leaves
			// earlier alarms pending.
			if(ev != null && ev.title != null && !ev.allDay) {
				AlarmManager am = (AlarmManager)getSystemService(Context.ALARM_SERVICE);

				if(wakeUpIntentStart != null) am.cancel(wakeUpIntentStart);
				if(wakeUpIntentEnd != null) am.cancel(wakeUpIntentEnd);
				
				// Both intents carry UPDATE_ALL; the start one is a broadcast, which the receiver
				// registered in onCreate turns into a redraw, and the end one is wrapped with
				// getService.
				Intent iStart = new Intent();
				iStart.setAction("sg.zalridor.calendr.UPDATE_ALL");
				wakeUpIntentStart = PendingIntent.getBroadcast(
						this, 
						0, 
						iStart, 
						PendingIntent.FLAG_ONE_SHOT);
				
				Intent iEnd = new Intent();
				iEnd.setAction("sg.zalridor.calendr.UPDATE_ALL");
				wakeUpIntentEnd = PendingIntent.getService(
						this, 
						0, 
						iEnd, 
						PendingIntent.FLAG_ONE_SHOT);
				
				Calendar calStart = new GregorianCalendar();
				calStart.setTime(ev.startDate);
				
				Calendar calEnd = new GregorianCalendar();
				calEnd.setTime(ev.endDate);
				
				// Only instants after the read time are scheduled, so an event already under way
				// gets just its end alarm; RTC_WAKEUP fires even while the device sleeps.
				if(calStart.getTimeInMillis() > startTime) am.set(AlarmManager.RTC_WAKEUP, calStart.getTimeInMillis(), wakeUpIntentStart);
				if(calEnd.getTimeInMillis() > startTime) am.set(AlarmManager.RTC_WAKEUP, calEnd.getTimeInMillis(), wakeUpIntentEnd);
			}
		} finally {
			// Closes the second cursor on any path, and the first one if its loop threw.
			if (cursor != null) cursor.close();
		}
		// Returns null rather than an empty event, which updateCalendrWidget treats as no event.
		return ev.title != null && ev.title.length() > 0 ? ev : null;
	}

	/**
	 * Builds a fresh RemoteViews for one widget and replaces its whole content: with an event it
	 * shows up to three date parts and the title's words, each slot opening that event; with null
	 * it shows errMsg, or today's date when errMsg is null, and slots open the calendar's main
	 * screen. A tap on the calendr view opens the preferences in both cases.
	 */
	private void updateCalendrWidget(int appWidgetId, Event ev, String errMsg) {
		RemoteViews views;
		if (mPrefs.getBoolean("pref_key_shadow", false)) {
			views = new RemoteViews(context.getPackageName(),
					R.layout.calendr_appwidget_shadows);
		} else {
			views = new RemoteViews(context.getPackageName(),
					R.layout.calendr_appwidget);
		}
		// All slots start hidden and only those filled below become visible, so a short title
		// leaves the later word slots hidden.
		views.setViewVisibility(R.id.date1, View.GONE);
		views.setViewVisibility(R.id.date2, View.GONE);
		views.setViewVisibility(R.id.date3, View.GONE);

		views.setViewVisibility(R.id.word1, View.GONE);
		views.setViewVisibility(R.id.word2, View.GONE);
		views.setViewVisibility(R.id.word3, View.GONE);
		views.setViewVisibility(R.id.word4, View.GONE);
		views.setViewVisibility(R.id.word5, View.GONE);
		views.setViewVisibility(R.id.word6, View.GONE);
		views.setViewVisibility(R.id.word7, View.GONE);
		views.setViewVisibility(R.id.word8, View.GONE);
		views.setViewVisibility(R.id.word9, View.GONE);
		views.setViewVisibility(R.id.word10, View.GONE);
		views.setViewVisibility(R.id.word11, View.GONE);
		views.setViewVisibility(R.id.word12, View.GONE);
		views.setViewVisibility(R.id.word13, View.GONE);
		views.setViewVisibility(R.id.word14, View.GONE);
		views.setViewVisibility(R.id.word15, View.GONE);
		views.setViewVisibility(R.id.word16, View.GONE);
		views.setViewVisibility(R.id.word17, View.GONE);
		views.setViewVisibility(R.id.word18, View.GONE);
		views.setViewVisibility(R.id.word19, View.GONE);
		views.setViewVisibility(R.id.word20, View.GONE);

		if (ev != null) {
			int counter = 1;
			Intent intentPref = new Intent(context, CalendrPreferenceActivity.class);
			PendingIntent pendingIntentPref = PendingIntent.getActivity(
					context, 0, intentPref, 0);
			views.setOnClickPendingIntent(R.id.calendr, pendingIntentPref);
				// Points the launch activity at this event's URI and passes its begin and end in
				// milliseconds.
				Intent intent = new Intent();
				intent.setComponent(LAUNCH_ACTIVITY);
				intent.setData(Uri.parse("content://" + CALENDAR + "/events/"
						+ ev.id));
				intent.putExtra("beginTime", ev.startDate.getTime());
				intent.putExtra("endTime", ev.endDate.getTime());
				PendingIntent pendingIntent = PendingIntent.getActivity(
						context, 0, intent, 0);
				views.setOnClickPendingIntent(R.id.date1, pendingIntent);
				views.setOnClickPendingIntent(R.id.date2, pendingIntent);
				views.setOnClickPendingIntent(R.id.date3, pendingIntent);
				views.setOnClickPendingIntent(R.id.word1, pendingIntent);
				views.setOnClickPendingIntent(R.id.word2, pendingIntent);
				views.setOnClickPendingIntent(R.id.word3, pendingIntent);
				views.setOnClickPendingIntent(R.id.word4, pendingIntent);
				views.setOnClickPendingIntent(R.id.word5, pendingIntent);
				views.setOnClickPendingIntent(R.id.word6, pendingIntent);
				views.setOnClickPendingIntent(R.id.word7, pendingIntent);
				views.setOnClickPendingIntent(R.id.word8, pendingIntent);
				views.setOnClickPendingIntent(R.id.word9, pendingIntent);
				views.setOnClickPendingIntent(R.id.word10, pendingIntent);
				views.setOnClickPendingIntent(R.id.word11, pendingIntent);
				views.setOnClickPendingIntent(R.id.word12, pendingIntent);
				views.setOnClickPendingIntent(R.id.word13, pendingIntent);
				views.setOnClickPendingIntent(R.id.word14, pendingIntent);
				views.setOnClickPendingIntent(R.id.word15, pendingIntent);
				views.setOnClickPendingIntent(R.id.word16, pendingIntent);
				views.setOnClickPendingIntent(R.id.word17, pendingIntent);
				views.setOnClickPendingIntent(R.id.word18, pendingIntent);
				views.setOnClickPendingIntent(R.id.word19, pendingIntent);
				views.setOnClickPendingIntent(R.id.word20, pendingIntent);
			// counter moves only when a part is shown, so shown parts pack into date1, date2,
			// date3 from the left. Example: day off, date on, time on puts the day number in date1
			// and the time in date2.
			if (mPrefs.getBoolean("pref_key_show_day", true)) {
				displayDate(views, counter, ev, 0);
				counter++;
			}
			if (mPrefs.getBoolean("pref_key_show_date_month", false)
					|| mPrefs.getBoolean("pref_key_show_month", false)) {
				displayDate(views, counter, ev, 1);
				counter++;
			}
			// All-day events never show a time.
			if (!ev.allDay && mPrefs.getBoolean("pref_key_show_time", true))
				displayDate(views, counter, ev, 2);
			// Word styling restarts at 1, so the first word always takes the odd-counter case and
			// the base colour.
			counter = 1;
			// Splits on single spaces; two spaces in a row yield an empty word that still takes a
			// slot, and words past the twentieth are dropped.
			String[] words = ev.title.split("\\ ");
			for (int j = 0; j < 20 && j < words.length; j++) {
				words[j] = upperOrLower(1, counter, words[j]);

				// Assumes word1 to word20 have consecutive resource ids, so word1 + j is slot j+1;
				// the date slots rely on the same layout of ids.
				views.setTextViewText(R.id.word1 + j, words[j]);
				views.setTextColor(R.id.word1 + j, colorAlt(1, counter));
				// The font size preference is stored as a string, default "26", and is parsed for
				// each word.
				views.setFloat(
						R.id.word1 + j,
						"setTextSize",
						Integer.parseInt(mPrefs.getString(
								"pref_key_event_font_size", "26")));
				views.setViewVisibility(R.id.word1 + j, View.VISIBLE);

				counter++;
			}
		} else {
			Intent intentPref = new Intent(context, CalendrPreferenceActivity.class);
			PendingIntent pendingIntentPref = PendingIntent.getActivity(
					context, 0, intentPref, 0);
			views.setOnClickPendingIntent(R.id.calendr, pendingIntentPref);
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setComponent(LAUNCH_ACTIVITY);
			PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
					intent, 0);
			views.setOnClickPendingIntent(R.id.date1, pendingIntent);
			views.setOnClickPendingIntent(R.id.date2, pendingIntent);
			views.setOnClickPendingIntent(R.id.date3, pendingIntent);
			views.setOnClickPendingIntent(R.id.word1, pendingIntent);
			views.setOnClickPendingIntent(R.id.word2, pendingIntent);
			views.setOnClickPendingIntent(R.id.word3, pendingIntent);
			views.setOnClickPendingIntent(R.id.word4, pendingIntent);
			views.setOnClickPendingIntent(R.id.word5, pendingIntent);
			views.setOnClickPendingIntent(R.id.word6, pendingIntent);
			views.setOnClickPendingIntent(R.id.word7, pendingIntent);
			views.setOnClickPendingIntent(R.id.word8, pendingIntent);
			views.setOnClickPendingIntent(R.id.word9, pendingIntent);
			views.setOnClickPendingIntent(R.id.word10, pendingIntent);
			views.setOnClickPendingIntent(R.id.word11, pendingIntent);
			views.setOnClickPendingIntent(R.id.word12, pendingIntent);
			views.setOnClickPendingIntent(R.id.word13, pendingIntent);
			views.setOnClickPendingIntent(R.id.word14, pendingIntent);
			views.setOnClickPendingIntent(R.id.word15, pendingIntent);
			views.setOnClickPendingIntent(R.id.word16, pendingIntent);
			views.setOnClickPendingIntent(R.id.word17, pendingIntent);
			views.setOnClickPendingIntent(R.id.word18, pendingIntent);
			views.setOnClickPendingIntent(R.id.word19, pendingIntent);
			views.setOnClickPendingIntent(R.id.word20, pendingIntent);

			// Example with default preferences: "ddMMM" gives a text like "05Mar No Event", which
			// splits into three words shown as "05mar", "NO", "event" by the alternating case.
			if (errMsg == null) {
				if (mPrefs.getBoolean("pref_key_date_when_no_event", false)) {
					// Four or more M letters give the full month name, so this reads like "Thu
					// 05March", two words after the split.
					SimpleDateFormat sdf = new SimpleDateFormat("EEE ddMMMMMMMM", Locale.getDefault());
					errMsg = sdf.format(new Date());
				} else {
					SimpleDateFormat sdf = new SimpleDateFormat("ddMMM", Locale.getDefault());
					errMsg = sdf.format(new Date()) + " No Event";
				}
			}
			int counter = 1;
			String[] words = errMsg.split("\\ ");
			for (int j = 0; j < 20 && j < words.length; j++) {
				words[j] = upperOrLower(1, counter, words[j]);

				views.setTextViewText(R.id.word1 + j, words[j]);
				views.setTextColor(R.id.word1 + j, colorAlt(1, counter));
				views.setFloat(
						R.id.word1 + j,
						"setTextSize",
						Integer.parseInt(mPrefs.getString(
								"pref_key_event_font_size", "26")));
				views.setViewVisibility(R.id.word1 + j, View.VISIBLE);

				counter++;
			}
		}
		// Sets or clears the background image; resource 0 leaves no image.
		if (mPrefs.getBoolean("pref_key_background", false)) {
			views.setInt(R.id.ivBackground, "setImageResource",
					R.drawable.black_color);
		} else {
			views.setInt(R.id.ivBackground, "setImageResource", 0);
		}
		// Alignment "0" is left, "2" right, and any other number centre.
		switch (Integer.parseInt(mPrefs.getString("pref_key_alignment", "1"))) {
		case 0:
			views.setInt(R.id.calendr, "setGravity", Gravity.LEFT);
			break;
		case 2:
			views.setInt(R.id.calendr, "setGravity", Gravity.RIGHT);
			break;
		default:
			views.setInt(R.id.calendr, "setGravity", Gravity.CENTER);
		}
		appWidgetManager.updateAppWidget(appWidgetId, views);
	}

	/**
	 * Applies the case preference to one piece of text: dateOrEvent 0 reads the date preference,
	 * any other value the event one. "0" lowers, "2" uppers, and any other value alternates by
	 * counter, dates upper on odd counters and events lower on odd counters. Example: date counter
	 * 1 "tmr" becomes "TMR", event counter 2 "lunch" becomes "LUNCH".
	 */
	private String upperOrLower(int dateOrEvent, int counter, String text) {
		int upperOrLower;
		if (dateOrEvent == 0) {
			upperOrLower = Integer.parseInt(mPrefs.getString(
					"pref_key_date_lower_or_upper", "1"));
		} else {
			upperOrLower = Integer.parseInt(mPrefs.getString(
					"pref_key_event_lower_or_upper", "1"));
		}
		switch (upperOrLower) {
		case 0:
			text = text.toLowerCase();
			break;
		case 2:
			text = text.toUpperCase();
			break;
		default:
			if (dateOrEvent == 0) {
				text = (counter % 2 == 0) ? text.toLowerCase() : text.toUpperCase();
			} else {
				text = (counter % 2 == 0) ? text.toUpperCase() : text.toLowerCase();
			}
		}
		return text;
	}

	/**
	 * Picks a slot's text colour: even counters use the middle colour when its alternation
	 * preference is on, every other case the base colour for dates or events, each defaulting to
	 * white. Example: event word 2 with alternation on reads pref_key_event_middle_font_color,
	 * word 3 reads pref_key_event_font_color.
	 */
	private int colorAlt(int dateOrEvent, int counter) {
		boolean alt;
		if (dateOrEvent == 0) {
			alt = mPrefs.getBoolean("pref_key_date_alt_middle_color", false);
		} else {
			alt = mPrefs.getBoolean("pref_key_event_alt_middle_color", false);
		}
		return (counter % 2 == 0) ? dateOrEvent == 0 ? alt ? mPrefs
				.getInt("pref_key_date_middle_font_color", Color.WHITE)
				: mPrefs.getInt("pref_key_date_font_color", Color.WHITE)
				: alt ? mPrefs.getInt("pref_key_event_middle_font_color",
						Color.WHITE) : mPrefs.getInt("pref_key_event_font_color",
						Color.WHITE)
				: dateOrEvent == 0 ? mPrefs.getInt("pref_key_date_font_color",
						Color.WHITE) : mPrefs.getInt(
						"pref_key_event_font_color", Color.WHITE);
	}

	/**
	 * Fills date slot counter with one part of the event's start: what 0 the day label, 1 day and
	 * or month, 2 the start time; any other value draws nothing.
	 */
	private void displayDate(RemoteViews views, int counter, Event ev, int what) {
		int col = counter - 1;
		if (what == 0) {
			Date today = new Date();
			String day;
			// Relative labels apply only inside the current month and year; otherwise the weekday
			// abbreviation is shown.
			if (ev.startDate.getMonth() == today.getMonth()
					&& ev.startDate.getYear() == today.getYear()) {
				if (ev.startDate.getDate() == today.getDate()) {
					// "now" when the current time lies between start and end, both ends included.
					if (ev.startDate.getTime() <= today.getTime()
							&& ev.endDate.getTime() >= today.getTime()) {
						day = "now";
					} else {
						day = "today";
					}
				} else if (ev.startDate.getDate() - today.getDate() == 1) {
					day = "tmr";
				} else {
					SimpleDateFormat evDay = new SimpleDateFormat("EEE", Locale.getDefault());
					day = evDay.format(ev.startDate);
				}
			} else {
				SimpleDateFormat evDay = new SimpleDateFormat("EEE", Locale.getDefault());
				day = evDay.format(ev.startDate);
			}
			views.setTextViewText(R.id.date1 + col,
					upperOrLower(0, counter, day));
			views.setTextColor(R.id.date1 + col,
					colorAlt(0, counter));
			views.setFloat(
					R.id.date1 + col,
					"setTextSize",
					Integer.parseInt(mPrefs.getString("pref_key_date_font_size",
							"16")));
			views.setViewVisibility(R.id.date1 + col, View.VISIBLE);
		} else if (what == 1) {
			// With both preferences on, "ddMMM" gives day and month together, such as "05Mar"; one
			// alone gives just "dd" or "MMM".
			if (mPrefs.getBoolean("pref_key_show_date_month", false)
					&& mPrefs.getBoolean("pref_key_show_month", false)) {
				SimpleDateFormat evDate = new SimpleDateFormat("ddMMM");
				views.setTextViewText(R.id.date1 + col, upperOrLower(0,
						counter, evDate.format(ev.startDate)));
				views.setTextColor(R.id.date1 + col,
						colorAlt(0, counter));
				views.setFloat(
						R.id.date1 + col,
						"setTextSize",
						Integer.parseInt(mPrefs.getString(
								"pref_key_date_font_size", "16")));
				views.setViewVisibility(R.id.date1 + col, View.VISIBLE);
			} else if (mPrefs.getBoolean("pref_key_show_date_month", false)) {
				SimpleDateFormat evDate = new SimpleDateFormat("dd");
				views.setTextViewText(R.id.date1 + col, upperOrLower(0,
						counter, evDate.format(ev.startDate)));
				views.setTextColor(R.id.date1 + col,
						colorAlt(0, counter));
				views.setFloat(
						R.id.date1 + col,
						"setTextSize",
						Integer.parseInt(mPrefs.getString(
								"pref_key_date_font_size", "16")));
				views.setViewVisibility(R.id.date1 + col, View.VISIBLE);
			} else if (mPrefs.getBoolean("pref_key_show_month", false)) {
				SimpleDateFormat evDate = new SimpleDateFormat("MMM");
				views.setTextViewText(R.id.date1 + col, upperOrLower(0,
						counter, evDate.format(ev.startDate)));
				views.setTextColor(R.id.date1 + col,
						colorAlt(0, counter));
				views.setFloat(
						R.id.date1 + col,
						"setTextSize",
						Integer.parseInt(mPrefs.getString(
								"pref_key_date_font_size", "16")));
				views.setViewVisibility(R.id.date1 + col, View.VISIBLE);
			}
		} else if (what == 2) {
			// 12-hour text: minutes appear only when nonzero, and "hh" is used for hours 10 to 12
			// and 22 to 23. In an English locale 09:00 gives "9AM", 14:30 "230PM", 22:05 "1005PM".
			if (!mPrefs.getBoolean("pref_key_show_24h", false)) {
				String format = "";
				if (ev.startDate.getHours() >= 10
						&& (ev.startDate.getHours() <= 12 || ev.startDate.getHours() >= 22)) {
					format += "hh";
				} else {
					format += "h";
				}
				if (ev.startDate.getMinutes() > 0) {
					format += "mm";
				}
				format += "a";
				SimpleDateFormat evTime = new SimpleDateFormat(format);
				views.setTextViewText(R.id.date1 + col, evTime.format(ev.startDate));
				views.setViewVisibility(R.id.date1 + col, View.VISIBLE);
			} else {
				// 24-hour text, such as "1430" for 14:30.
				SimpleDateFormat evTime = new SimpleDateFormat("HHmm");
				views.setTextViewText(R.id.date1 + col, evTime.format(ev.startDate));
				views.setViewVisibility(R.id.date1 + col, View.VISIBLE);
			}
			// Time text keeps its case; only colour and size follow the date preferences.
			views.setTextColor(R.id.date1 + col, colorAlt(0, counter));
			views.setFloat(
					R.id.date1 + col,
					"setTextSize",
					Integer.parseInt(mPrefs.getString("pref_key_date_font_size",
							"16")));
		}
	}

	private class CalendrHandler extends Handler {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				updateCalendrs();
				break;
			}
		}
	}

	private static int toPx(Context context, float dp) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp,
				context.getResources().getDisplayMetrics());
	}
}
