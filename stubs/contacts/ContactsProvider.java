package contacts;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's contacts provider (authority com.android.contacts): serves the phone rows
 * inserted into it, all of them or those of the number that a phone_lookup URI ends in.
 */
public class ContactsProvider extends ContentProvider {
	private final List<ContentValues> phones = new ArrayList<ContentValues>();

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		phones.add(values);
		return uri;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		boolean lookup = uri.getPathSegments().get(0).equals("phone_lookup");
		MatrixCursor cursor = new MatrixCursor(projection);
		for (int id = 1; id <= phones.size(); id++) {
			ContentValues phone = phones.get(id - 1);
			if (lookup && !uri.getLastPathSegment().equals(phone.getAsString("data1"))) continue;
			Object[] row = new Object[projection.length];
			for (int i = 0; i < row.length; i++) row[i] = projection[i].equals("_id") ? id : phone.get(projection[i]);
			cursor.addRow(row);
		}
		return cursor;
	}

	@Override public String getType(Uri uri) { return null; }
	/**
	 * Removes nothing, unlike Android's provider.
	 */
	@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
}
