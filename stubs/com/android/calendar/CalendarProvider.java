/*
 * Serves calendar reads and writes from an in-memory SQLite database. An insert adds a calendar or
 * one instance row with a start day and minute, then notifies observers. Queries return calendars,
 * or the instances that overlap a window.
 */
package com.android.calendar;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.List;
import java.util.TimeZone;

/**
 * Stand-in for the phone's calendar provider, authority com.android.calendar, in the older schema
 * that CalendrService reads: calendars (_id, displayName, selected) and the instances of their
 * events, one instance an event, in an in-memory SQLite database.
 */
public class CalendarProvider extends ContentProvider {

	/**
	 * A phone notifies its root URI, which reaches every observer below it. Robolectric delivers a
	 * change only to observers of the notified URI or above it, so changes are told here.
	 */
	private static final Uri CALENDARS = Uri.parse("content://com.android.calendar/calendars");
	private static final long DAY = 24 * 60 * 60 * 1000L;

	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE Calendars (_id INTEGER PRIMARY KEY, displayName TEXT, selected INTEGER)");
		db.execSQL("CREATE TABLE Instances (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT,"
				+ " begin INTEGER, end INTEGER, allDay INTEGER, startDay INTEGER, startMinute INTEGER)");
		return true;
	}

	/**
	 * Answers calendars, or instances/when/<begin ms>/<end ms>: the instances that overlap that
	 * window, joined to their calendars so that a selection may name Calendars._id.
	 */
	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
			String sortOrder) {
		List<String> path = uri.getPathSegments();
		if (path.get(0).equals("calendars")) {
			return db.query("Calendars", projection, selection, selectionArgs, null, null, sortOrder);
		}
		String[] columns = projection.clone();
		for (int i = 0; i < columns.length; i++) {
			if (columns[i].equals("_id")) {
				columns[i] = "Instances._id";
			}
		}
		return db.query("Instances JOIN Calendars ON calendar_id = Calendars._id", columns,
				"begin <= ? AND end >= ?" + (selection == null ? "" : " AND (" + selection + ")"),
				new String[] { path.get(3), path.get(2) }, null, null, sortOrder);
	}

	/**
	 * calendars take displayName and selected; events take calendar_id, title, begin, end (ms) and
	 * allDay, and stand as their one instance.
	 */
	@Override
	public Uri insert(Uri uri, ContentValues values) {
		long id;
		if (uri.getPathSegments().get(0).equals("calendars")) {
			id = db.insert("Calendars", null, values);
		} else {
			// Start day and minute count in local time, but in UTC for all-day events, whose begin
			// is UTC midnight.
			long begin = values.getAsLong("begin");
			long local = begin + (values.getAsBoolean("allDay") ? 0 : TimeZone.getDefault().getOffset(begin));
			values.put("startDay", Math.floorDiv(local, DAY));
			values.put("startMinute", Math.floorMod(local, DAY) / 60000);
			id = db.insert("Instances", null, values);
		}
		getContext().getContentResolver().notifyChange(CALENDARS, null);
		return ContentUris.withAppendedId(uri, id);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Here delete throws, and so does update, unlike the phone's calendar provider, which
		// deletes and updates events and calendars.
		throw new UnsupportedOperationException();
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException();
	}
}
