/*
 * Stands in for the media provider: install registers it under the media authority and gives it a
 * folder, call records each scan request, and items inserted through the resolver are kept in
 * memory with their contents as files in that folder. An item's URI ends in its index in items,
 * which insert hands out and openFile, update and query parse back. Those three therefore expect a
 * URI that insert returned.
 */
package com.lorvimex.androidplugin;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The device's media provider for tests: answers file scans (keeping the scanned paths) and
 * stores inserted items as files in a folder of its own.
 */
public class FakeMediaProvider extends ContentProvider {
	/**
	 * Holds the scan arguments in call order; its size also numbers the URI that call returns.
	 */
	public final List<String> scanned = new CopyOnWriteArrayList<>();
	public final List<ContentValues> items = new ArrayList<>();
	/**
	 * Set by install after the provider is created, so fileOf and openFile need install to have
	 * run first.
	 */
	private File folder;

	public static FakeMediaProvider install(File folder) {
		ProviderInfo info = new ProviderInfo();
		info.authority = MediaStore.AUTHORITY;
		FakeMediaProvider provider = Robolectric.buildContentProvider(FakeMediaProvider.class).create(info).get();
		provider.folder = folder;
		folder.mkdirs();
		return provider;
	}

	/**
	 * An item's content file is named by its index; for example, item 0 is folder/0.
	 */
	public File fileOf(int item) {
		return new File(folder, String.valueOf(item));
	}

	@Override
	public Bundle call(String method, String arg, Bundle extras) {
		scanned.add(arg);
		Bundle out = new Bundle();
		out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/file/" + scanned.size()));
		return out;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Stores a copy, so later changes to the caller's values do not reach the stored item.
		items.add(new ContentValues(values));
		// The first insert returns the given URI with /0 appended, matching its index in items.
		return uri.buildUpon().appendPath(String.valueOf(items.size() - 1)).build();
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Opens folder/<index> in the requested mode; reading an item whose file was never written
		// throws FileNotFoundException.
		return ParcelFileDescriptor.open(fileOf(Integer.parseInt(uri.getLastPathSegment())), ParcelFileDescriptor.parseMode(mode));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Merges the new values into the stored item and reports one row changed; an index out of
		// range throws.
		items.get(Integer.parseInt(uri.getLastPathSegment())).putAll(values);
		return 1;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(projection);
		// Builds a one-row cursor holding the stored value of the first projected column only, so
		// callers pass a single-column projection.
		cursor.addRow(new Object[]{items.get(Integer.parseInt(uri.getLastPathSegment())).get(projection[0])});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}
}
