/*
 * Fills each call-log list row from a cursor whose columns are read by position: 1 name, 2 number,
 * 3 start time in milliseconds, 4 duration in seconds, 5 call type. bindView runs three binders in
 * turn for the type icon, the name lines and the time lines. Their labels come from strings held
 * on RecentsActivity.
 */
package com.velledex.android.whistle;

import android.content.Context;
import android.database.Cursor;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.Date;

class RecentsCursorAdapter extends CursorAdapter {

	final RecentsActivity activity;
	
	public RecentsCursorAdapter(RecentsActivity activity, Context context, Cursor c) {
		super(context, c);
		this.activity = activity;
	}
	
	private void bindCallType(View view, Cursor cursor) {
		// Only the low three bits choose the type, so 1, 2 and 4 select outgoing, incoming and
		// missed; any other value returns and leaves the icon untouched.
		int type = cursor.getInt(5) & 7;
		String label;
		int imageResource;
			
		switch (type) {
			case 1: // outgoing
				label = activity.outgoingLabel;
				imageResource = R.drawable.outgoing;
				break;
			case 2: // incoming
				label = activity.incomingLabel;
				imageResource = R.drawable.incoming;
				break;
			case 4: // missed
				label = activity.missedLabel;
				imageResource = R.drawable.missed;
				break;
			default:
				return;	
		}

		ImageView imageView = (ImageView)view.findViewById(R.id.recents_call_type);
		imageView.setImageResource(imageResource);
		imageView.setContentDescription(label);
	}
	
	private void bindNameAndNumber(View view, Cursor cursor) {
		String name = cursor.getString(1);
		String number = cursor.getString(2);
		String formattedNumber = NumberUtils.format(number);
		
		TextView textView = (TextView)view.findViewById(R.id.recents_name);
		// With a contact name, the top line shows the name and the second line shows the number;
		// without one, the number moves up and the second line is blanked.
		textView.setText((name != null) ? name : formattedNumber);
		
		textView = (TextView)view.findViewById(R.id.recents_number);
		if (name != null)
			textView.setText(NumberUtils.format(formattedNumber));
		else
			textView.setText("");
	}
 
	private void bindTimeAndDuration(View view, Cursor cursor) {
		long date = cursor.getLong(3);
		int duration = cursor.getInt(4);
		TextView textView;
		
		textView = (TextView)view.findViewById(R.id.recents_time);
		long now = new Date().getTime();
		// formatSameDayTime shows the short time for calls made today and the medium date for
		// older calls.
		textView.setText(DateUtils.formatSameDayTime(date, now, DateFormat.MEDIUM, DateFormat.SHORT));

		textView = (TextView)view.findViewById(R.id.recents_duration);
		if (duration == 0) {
			textView.setText(""); 
		}
		else if (duration < 60) {
			textView.setText(duration + " " + ((duration == 1) ? activity.secondSingular : activity.secondPlural));
		}
		else if (duration+30 < 60*60) {
			int minutes = (duration+30) / 60;
			textView.setText(minutes + " " + ((minutes == 1) ? activity.minuteSingular : activity.minutePlural));
		}
		else {
			// Same half-minute rounding, then split: 5000 s becomes 5030, giving 1 hour with 1430
			// s left, which is 23 minutes.
			duration += 30; // for round-up
			int hours = (duration / 3600);
			duration -= (hours * 3600);
			int minutes = duration /  60;
			textView.setText(hours + " " + ((hours == 1) ? activity.hourSingular : activity.hourPlural) +
				" "+minutes+" "+((minutes == 1) ? activity.minuteSingular : activity.minutePlural));
		}
	}
	
	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		bindCallType(view, cursor);
		bindNameAndNumber(view, cursor);
		bindTimeAndDuration(view, cursor);
    }

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
	    LayoutInflater inflater = LayoutInflater.from(context);
	    View v = inflater.inflate(R.layout.recents_entry, parent, false);
	    bindView(v, context, cursor);
	    return v;
	}
}
