/*
 * Stands in for the contacts provider in Robolectric tests: install registers it under the
 * contacts authority, add fills three in-memory tables keyed by URI path, and query reads them
 * back. Each add call writes one row to each of the contacts, phone and email tables, with the
 * contact id in the first column, so a query filtered on that id finds the contact in all three.
 * Selection text, projection and sort order are ignored, and only selection arguments filter rows.
 */
package com.lorvimex.androidplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The device's contacts provider for tests: rows per URI path; a query with selection arguments
 * keeps the rows holding one of them.
 */
public class FakeContactsProvider extends ContentProvider {
	/**
	 * Tables are keyed by URI path, so any URI with the same path reaches the same rows whatever
	 * its authority or query string.
	 */
	private final Map<String, MatrixCursorRows> tables = new HashMap<>();

	private static class MatrixCursorRows {
		final String[] columns;
		final List<Object[]> rows = new ArrayList<>();

		MatrixCursorRows(String[] columns) {
			this.columns = columns;
		}
	}

	public static FakeContactsProvider install() {
		ProviderInfo info = new ProviderInfo();
		info.authority = ContactsContract.AUTHORITY;
		return Robolectric.buildContentProvider(FakeContactsProvider.class).create(info).get();
	}

	/** A contact with one phone number and one email. */
	public FakeContactsProvider add(String id, String name, String phone, String email) {
		// has_phone_number is always "1" here, because every added contact also gets a phone row
		// below.
		row(ContactsContract.Contacts.CONTENT_URI, new String[] {"_id", "display_name", "has_phone_number"}, id, name, "1");
		row(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, new String[] {"contact_id", "display_name", "data1"}, id, name, phone);
		// The name goes in data4 of the email row, next to the address in data1.
		row(ContactsContract.CommonDataKinds.Email.CONTENT_URI, new String[] {"contact_id", "data4", "data1"}, id, name, email);
		return this;
	}

	/**
	 * The first row written for a path fixes that table's columns; columns passed with later rows
	 * are not checked against them.
	 */
	private void row(Uri uri, String[] columns, Object... values) {
		MatrixCursorRows table = tables.get(uri.getPath());
		if (table == null) {
			table = new MatrixCursorRows(columns);
			tables.put(uri.getPath(), table);
		}
		table.rows.add(values);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursorRows table = tables.get(uri.getPath());
		// An unknown path yields an empty cursor with a lone _id column instead of null.
		MatrixCursor cursor = new MatrixCursor(table == null ? new String[] {"_id"} : table.columns);
		if (table != null) {
			for (Object[] row : table.rows) {
				// A row is kept when any of its values equals any selection argument, whichever
				// column holds it; for example, selection arguments {"1"} on the phone path keep
				// {"1", "Ann Smith", "111"}. Null arguments keep every row.
				if (selectionArgs == null || !java.util.Collections.disjoint(Arrays.asList(row), Arrays.asList(selectionArgs))) {
					cursor.addRow(row);
				}
			}
		}
		return cursor;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
