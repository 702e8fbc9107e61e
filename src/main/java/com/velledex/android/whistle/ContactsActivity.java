/*
 * Lists every phone number entry from the contacts provider, sorted by display name, two lines per
 * row. On a tap it hands the name and number to the parent WhistleActivity to dial, then switches
 * to the dialer tab.
 */
package com.velledex.android.whistle;

import android.app.ListActivity;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;

/**
 * The contacts tab: contacts with phone numbers; choosing one dials it.
 */
public class ContactsActivity extends ListActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter needs the _ID column. This column order is what onListItemClick reads by
		// index: 1 is the name and 2 is the number.
		Cursor cursor = getContentResolver().query(Phone.CONTENT_URI, new String[] { Phone._ID, Phone.DISPLAY_NAME, Phone.NUMBER }, null, null, Phone.DISPLAY_NAME);
		setListAdapter(new SimpleCursorAdapter(this, android.R.layout.simple_list_item_2, cursor,
			new String[] { Phone.DISPLAY_NAME, Phone.NUMBER }, new int[] { android.R.id.text1, android.R.id.text2 }));
	}

	@Override
	protected void onListItemClick(ListView list, View view, int position, long id) {
		Cursor cursor = (Cursor)getListAdapter().getItem(position);
		WhistleActivity parent = (WhistleActivity)getParent();
		parent.dialNumber(cursor.getString(1), cursor.getString(2));
		parent.selectDialerTab();
	}
}
