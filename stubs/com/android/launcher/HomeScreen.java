/*
 * Runs Calendr end to end under Robolectric. fill registers a fresh calendar provider, and add
 * writes each event through the content resolver, creating a calendar row the first time a line
 * names it. place creates the widget and passes every started-service intent to start, which
 * builds the resolved service once and keeps it in running until the next place. shows then reads
 * the 23 text slots.
 */
package com.android.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;

import com.android.calendar.CalendarProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import sg.zalridor.calendr.CalendrAppWidgetProvider;
import sg.zalridor.calendr.R;

/**
 * Stand-in for the phone's home screen, and the start of Calendr here. Under Robolectric it fills
 * the calendar stand-in from the events file named by -Devents, places one widget as a launcher
 * does, runs the service that the widget asks for as the system would, and prints what the widget
 * shows. An events file has one line an event:
 * calendar|selected (1 or 0)|title|start|end|all-day (1 or 0), where start and end are
 * "days-from-today HH:mm" in local time.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreen {

	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");

	private static ServiceController<? extends Service> running;

	@Test
	public void start() throws Exception {
		fill(Files.readAllLines(Paths.get(System.getProperty("events"))));
		System.out.println(shows(place()));
	}

	/**
	 * Puts a new calendar in place and adds the event lines to it.
	 */
	public static void fill(List<String> events) {
		Robolectric.setupContentProvider(CalendarProvider.class, "com.android.calendar");
		for (String event : events) {
			add(event);
		}
	}

	/**
	 * Adds one event line, and its calendar the first time the line names it.
	 */
	public static void add(String event) {
		String[] field = event.split("\\|");
		ContentResolver resolver = app().getContentResolver();
		long calendar;
		try (Cursor cursor = resolver.query(CALENDARS, new String[] { "_id" }, "displayName = ?",
				new String[] { field[0] }, null)) {
			calendar = cursor.moveToFirst() ? cursor.getLong(0) : -1;
		}
		if (calendar < 0) {
			ContentValues values = new ContentValues();
			values.put("displayName", field[0]);
			values.put("selected", Integer.parseInt(field[1]));
			calendar = ContentUris.parseId(resolver.insert(CALENDARS, values));
		}
		boolean allDay = field[5].equals("1");
		ContentValues values = new ContentValues();
		values.put("calendar_id", calendar);
		values.put("title", field[2]);
		values.put("begin", time(field[3], allDay));
		values.put("end", time(field[4], allDay));
		values.put("allDay", allDay);
		resolver.insert(Uri.parse("content://com.android.calendar/events"), values);
	}

	/**
	 * "days-from-today HH:mm" in ms; all-day events sit at UTC midnight of their local date, as a
	 * phone stores them.
	 */
	public static long time(String dayAndTime, boolean allDay) {
		String[] part = dayAndTime.trim().split("[ :]");
		Calendar today = new GregorianCalendar();
		Calendar time = new GregorianCalendar(allDay ? TimeZone.getTimeZone("UTC") : TimeZone.getDefault());
		time.clear();
		time.set(today.get(Calendar.YEAR), today.get(Calendar.MONTH),
				today.get(Calendar.DAY_OF_MONTH) + Integer.parseInt(part[0]),
				Integer.parseInt(part[1]), Integer.parseInt(part[2]));
		return time.getTimeInMillis();
	}

	/**
	 * Places one widget and runs the service that it asks for; returns the widget's id.
	 */
	public static int place() {
		running = null;
		int widget = shadowOf(AppWidgetManager.getInstance(app()))
				.createWidget(CalendrAppWidgetProvider.class, R.layout.loading_widget);
		Intent intent;
		while ((intent = shadowOf(app()).getNextStartedService()) != null) {
			start(intent);
		}
		return widget;
	}

	/**
	 * Starts the service that the manifest resolves for the intent, as the system does: created
	 * once, then started with each intent.
	 */
	public static void start(Intent intent) {
		String name = app().getPackageManager().resolveService(intent, 0).serviceInfo.name;
		if (running == null) {
			try {
				running = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
			} catch (ClassNotFoundException e) {
				throw new IllegalStateException(e);
			}
		}
		running.withIntent(intent).startCommand(0, 1);
	}

	public static View view(int widget) {
		return shadowOf(AppWidgetManager.getInstance(app())).getViewFor(widget);
	}

	/**
	 * The visible texts of date1..date3, then word1..word20.
	 */
	public static String shows(int widget) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < 23; i++) {
			TextView slot = view(widget).findViewById(i < 3 ? R.id.date1 + i : R.id.word1 + i - 3);
			if (slot.getVisibility() == View.VISIBLE) {
				text.append(text.length() > 0 ? " " : "").append(slot.getText());
			}
		}
		return text.toString();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}
}
