/*
 * Drives the Whistle app end to end under Robolectric. Each test launches one or two phones
 * through Start.launch, and every launch shares the one stub voice server. The test then acts on
 * the phones through touch events, clicks and dialog buttons, and waits with pump until a field or
 * a view's text reaches the value it expects. pump fails the test after 500 tries, so a state that
 * never arrives times out instead of hanging. The helpers build on each other: dial presses keypad
 * keys, connect dials and waits on both phones, and log reads the call log.
 */
package com.velledex.android.whistle;

import static com.velledex.android.whistle.Start.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.database.Cursor;
import android.hardware.*;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.view.*;
import android.widget.*;

import com.velledex.android.whistleengine.WhistleEngine;

import java.lang.reflect.Field;
import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class WhistleTest {
	/**
	 * Both accounts sign in with the passwords the tests pass: alpha for ALICE and bravo for BOB.
	 */
	static final String ALICE = "5551001", BOB = "5551002";
	final Application application = RuntimeEnvironment.getApplication();

	/**
	 * Sends a touch down and then a touch up at (0, 0) instead of calling performClick, so the
	 * view's touch handling runs as it would for a finger.
	 */
	static void press(WhistleActivity phone, int id) {
		View key = phone.findViewById(id);
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		key.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
	}

	// types the number on the keypad and presses send
	static void dial(WhistleActivity phone, String number) {
		// Each character is mapped, by name at run time, to the view id "button" plus that
		// character, so '7' becomes R.id.button7.
		for (char key : number.toCharArray()) press(phone, phone.getResources().getIdentifier("button" + key, "id", phone.getPackageName()));
		phone.findViewById(R.id.send).performClick();
	}

	/**
	 * Polls through pump until the activity's inCall flag equals the wanted value.
	 */
	static void inCall(WhistleActivity phone, boolean inCall) throws Exception {
		for (int i = 0; phone.inCall != inCall; i++) pump(i);
	}

	static String status(WhistleActivity phone) {
		return text(phone, R.id.StatusView);
	}

	/**
	 * Runs the main looper after the click so whatever the button posted has happened before the
	 * caller checks isShowing or the phone's state.
	 */
	static AlertDialog click(int button) {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		return dialog;
	}

	// a calls Bob, who answers from the incoming call dialog unless told to
	static void connect(WhistleActivity a, WhistleActivity bob, boolean answer) throws Exception {
		dial(a, BOB);
		inCall(bob, true);
		if (answer) click(AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; !status(a).equals("0:00"); i++) pump(i);
	}

	/**
	 * Renders each row as column 2 and column 5 joined by a colon. In the call tests both phones
	 * write to this log, so for example ALICE:2 is Bob's record of the call and BOB:1 is Alice's.
	 */
	static String log(WhistleActivity phone) {
		Cursor cursor = phone.getCallLog().query();
		String calls = "";
		while (cursor.moveToNext()) calls += cursor.getString(2) + ":" + cursor.getInt(5) + " ";
		cursor.close();
		return calls;
	}

	@Test
	public void wrongPasswordShowsDialogWhoseAccountButtonOpensAccountRow() throws Exception {
		WhistleActivity phone = launch(ALICE, "wrong", null);
		// The refusal sets the status line and also opens a dialog. Its negative button closes the
		// dialog and switches to accounttab.
		assertEquals("Account or password refused", status(phone));
		assertFalse(click(AlertDialog.BUTTON_NEGATIVE).isShowing());
		assertEquals("accounttab", phone.getTabHost().getCurrentTabTag());
		// Starts the about tab and then the account tab again. The row must still be pending after
		// the list was left and shown again.
		show(phone, 3);
		// in touch mode the list keeps the row for its next layout
		Field selected = AbsListView.class.getDeclaredField("mResurrectToPosition");
		selected.setAccessible(true);
		assertEquals(4, selected.get(((AccountActivity)show(phone, 2)).getListView()));
	}

	@Test
	public void noAccountShowsDialogAndDialsNothing() throws Exception {
		WhistleActivity phone = launch(null, null, null);
		// With no saved account, the positive button closes the dialog. Any later dial then gives
		// only a toast.
		assertFalse(click(AlertDialog.BUTTON_POSITIVE).isShowing());
		assertEquals("No account: enter one to sign in", status(phone));
		dial(phone, BOB);
		assertEquals("Cannot place the call now", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void outgoingCallIsAnsweredEndsAndIsLogged() throws Exception {
		// Bob launches first, and launch waits for his sign-in, so the server has his contact
		// bound before Alice dials.
		WhistleActivity bob = launch(BOB, "bravo", null), alice = launch(ALICE, "alpha", null);
		connect(alice, bob, true);
		// dial typed 5551002, but the number field shows it formatted as 555-1002 once the call is
		// up.
		assertEquals("555-1002", text(alice, R.id.NumberText));
		assertEquals(View.VISIBLE, alice.findViewById(R.id.hdindicator).getVisibility());
		assertEquals(View.VISIBLE, alice.findViewById(R.id.secureindicator).getVisibility());
		alice.findViewById(R.id.end).performClick();
		inCall(bob, false);
		assertEquals(ALICE + ":2 " + BOB + ":1 ", log(alice));
	}

	@Test
	public void ignoredCallIsDeclinedAndLoggedMissed() throws Exception {
		WhistleActivity bob = launch(BOB, "bravo", null), alice = launch(ALICE, "alpha", null);
		dial(alice, BOB);
		inCall(bob, true);
		// Bob's negative button declines the call. The server relays the decline back, and Alice
		// sees it as a failed call, logged with type 4 on Bob's side.
		click(AlertDialog.BUTTON_NEGATIVE);
		inCall(alice, false);
		assertEquals("Call failed: Decline", ShadowToast.getTextOfLatestToast());
		assertEquals(ALICE + ":4 " + BOB + ":1 ", log(alice));
		// 5559999 has no binding on the server, so the INVITE gets Not Found.
		dial(alice, "5559999");
		inCall(alice, false);
		assertEquals("Call failed: Not found", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void inCallControls() throws Exception {
		SensorManager sensors = (SensorManager)application.getSystemService(Context.SENSOR_SERVICE);
		// A range of 5 is set so that the reading of 0 sent below is under the range. The sensor
		// is registered before the phones launch.
		Sensor proximity = ShadowSensor.newInstance(Sensor.TYPE_PROXIMITY);
		shadowOf(proximity).setMaximumRange(5);
		shadowOf(sensors).addSensor(proximity);
		AudioManager audio = (AudioManager)application.getSystemService(Context.AUDIO_SERVICE);
		WhistleActivity bob = launch(BOB, "bravo", null), alice = launch(ALICE, "alpha", null);
		connect(alice, bob, true);
		assertEquals(AudioManager.MODE_IN_CALL, audio.getMode());
		alice.findViewById(R.id.mute).performClick();
		alice.findViewById(R.id.speaker).performClick();
		assertTrue(audio.isMicrophoneMute() && audio.isSpeakerphoneOn());
		alice.showKeypadClicked(null);
		press(alice, R.id.button5);
		// Waits until the last request the server relayed is an INFO. Its body carries the pressed
		// key, here "Signal=5".
		for (int i = 0; !server.relayed.getMethod().equals("INFO"); i++) pump(i);
		assertTrue(new String(server.relayed.getRawContent()).startsWith("Signal=5"));
		shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder(proximity, new float[] { 0 }).build());
		// The near reading hides the whole tab host during the call. The check after Bob hangs up
		// shows it comes back once the call ends.
		assertEquals(View.INVISIBLE, alice.getTabHost().getVisibility());
		bob.findViewById(R.id.end).performClick();
		inCall(alice, false);
		assertEquals(View.VISIBLE, alice.getTabHost().getVisibility());
	}

	@Test
	public void specialNumberOpensPhoneDialer() throws Exception {
		WhistleActivity phone = launch(ALICE, "alpha", null);
		dial(phone, "911");
		// An emergency number goes to the system dialer as a tel: intent and no call is placed.
		assertEquals(Uri.parse("tel:911"), shadowOf(phone).getNextStartedActivity().getData());
		assertFalse(phone.inCall);
		// isSpecial matches whole numbers only: 112 is special, while 111 and 9111 are not.
		assertTrue(NumberUtils.isSpecial("112") && !NumberUtils.isSpecial("111") && !NumberUtils.isSpecial("9111"));
	}

	@Test
	public void keypadAndTimerRules() throws Exception {
		WhistleActivity phone = launch(ALICE, "alpha", null);
		press(phone, R.id.clear);
		// Thirty presses and then one clear leave 23 characters shown, so the field stops growing
		// at a limit.
		for (int i = 0; i < 30; i++) press(phone, R.id.button7);
		press(phone, R.id.clear);
		assertEquals(23, text(phone, R.id.NumberText).length());
		Field connected = WhistleActivity.class.getDeclaredField("connectedTime");
		connected.setAccessible(true);
		// 3725000 ms is 3725 s, which is 1 h 2 min 5 s, shown as 1:02:05.
		connected.set(phone, new Date(System.currentTimeMillis() - 3725000));
		phone.updateCallTimer();
		assertEquals("1:02:05", status(phone));
		// 125 s is 2 min 5 s. With no hour part the timer drops that field and shows 2:05.
		connected.set(phone, new Date(System.currentTimeMillis() - 125000));
		phone.updateCallTimer();
		assertEquals("2:05", status(phone));
	}

	static String row(RecentsActivity recents, int position) {
		View row = recents.listView.getAdapter().getView(position, null, recents.listView);
		String text = "";
		// Joins the name, number and duration fields with commas, then appends the call type
		// icon's content description.
		for (int id : new int[] { R.id.recents_name, R.id.recents_number, R.id.recents_duration }) text += ((TextView)row.findViewById(id)).getText() + ",";
		return text + row.findViewById(R.id.recents_call_type).getContentDescription();
	}

	@Test
	public void recentsListCallsAndClearThroughMenu() throws Exception {
		WhistleActivity phone = launch(ALICE, "alpha", null);
		RecentsActivity recents = (RecentsActivity)show(phone, 1);
		// Waits until the tab's loader reference is cleared before recording rows and refreshing.
		for (int i = 0; recents.loader != null; i++) pump(i);
		long now = System.currentTimeMillis();
		// The arguments are name, number, time, type and duration in seconds. The later times put
		// 5551005 first in the list.
		phone.getCallLog().record("Bob", BOB, now - 3, 1, 3725);
		phone.getCallLog().record(null, "5551003", now - 2, 2, 89);
		phone.getCallLog().record(null, "5551004", now - 1, 4, 0);
		phone.getCallLog().record(null, "5551005", now, 2, 1);
		phone.refreshRecents();
		for (int i = 0; recents.listView.getCount() != 4; i++) pump(i);
		// A row with no name shows its formatted number in the name field and leaves the number
		// field empty. The duration 0 shows as an empty field.
		assertEquals("555-1005,,1 second,Incoming", row(recents, 0));
		assertEquals("555-1004,,,Missed", row(recents, 1));
		assertEquals("555-1003,,1 minute,Incoming", row(recents, 2));
		// 3725 s shows as "1 hour 2 minutes" and 89 s as "1 minute", so seconds are dropped once
		// there are minutes.
		assertEquals("Bob,555-1002,1 hour 2 minutes,Outgoing", row(recents, 3));
		// Menu item 0 clears the list, and the dialog's positive button confirms it.
		shadowOf(phone).clickMenuItem(0);
		click(AlertDialog.BUTTON_POSITIVE);
		for (int i = 0; recents.listView.getCount() != 0; i++) pump(i);
	}

	@Test
	public void contactIsDialedAndNamesItsCall() throws Exception {
		ContentProvider contacts = contacts();
		for (String contact : new String[] { "Alice=" + ALICE, "Bob=" + BOB }) {
			ContentValues values = new ContentValues();
			values.put(Phone.DISPLAY_NAME, contact.split("=")[0]);
			values.put(Phone.NUMBER, contact.split("=")[1]);
			contacts.insert(Phone.CONTENT_URI, values);
		}
		WhistleActivity bob = launch(BOB, "bravo", null), alice = launch(ALICE, "alpha", null);
		// The contacts were inserted in order, so Bob is at position 1. Clicking his row dials
		// him, and the number field shows his name.
		shadowOf(((ContactsActivity)show(alice, 0)).getListView()).performItemClick(1);
		assertEquals("Bob", text(alice, R.id.NumberText));
		inCall(bob, true);
		// Alice's number matches an inserted contact, so Bob's incoming dialog names her.
		assertEquals("Incoming call\nAlice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	static void change(AccountActivity screen, String key, String value) {
		Preference preference = screen.findPreference(key);
		// Calls the listener directly, so only its handling runs and no preference widget stores
		// the value first.
		preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value);
	}

	@Test
	public void accountChangeSignsInAsNewUser() throws Exception {
		WhistleActivity phone = launch(ALICE, "alpha", null);
		AccountActivity screen = (AccountActivity)show(phone, 2);
		// 5551003 is refused with the saved password alpha. It signs in only after the password
		// changes to charlie.
		change(screen, "account", "5551003");
		for (int i = 0; phone.engine.getState() != WhistleEngine.REFUSED; i++) pump(i);
		click(AlertDialog.BUTTON_POSITIVE);
		change(screen, "password", "charlie");
		for (int i = 0; phone.engine.getState() != WhistleEngine.SIGNED_IN; i++) pump(i);
		AccountPreferences prefs = new AccountPreferences(application);
		assertEquals("charlie", prefs.getPassword());
		// getPassword gives the password back, while the raw preference map never holds the plain
		// string.
		assertFalse(prefs.prefs.getAll().toString().contains("charlie"));
	}

	@Test
	public void aboutShowsVersionAndDetails() throws Exception {
		AboutActivity about = (AboutActivity)show(launch(ALICE, "alpha", null), 3);
		assertEquals("Whistle 1.0", text(about, R.id.version));
		about.detailsClicked(null);
		assertEquals("Account: 5551001\nServer: proxy.voice.example\nPush registered: no", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(click(AlertDialog.BUTTON_POSITIVE).isShowing());
	}

	@Test
	public void dialIntentDialsOnceTheEngineIsBound() throws Exception {
		WhistleActivity bob = launch(BOB, "bravo", null);
		// The ACTION_CALL intent makes Alice dial Bob once her engine is bound and signed in.
		WhistleActivity alice = launch(ALICE, "alpha", new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + BOB)));
		inCall(bob, true);
		alice.findViewById(R.id.end).performClick();
		inCall(bob, false);
		// A pause and resume after the call must not dial the intent's number a second time.
		alice.onPause();
		alice.onResume();
		for (int i = 0; alice.engine == null || alice.engine.getState() != WhistleEngine.SIGNED_IN; i++) pump(i);
		assertFalse(alice.inCall);
	}

	@Test
	public void pushRegistersAndItsCallerIsAnsweredOnce() throws Exception {
		WhistleActivity bob = launch(BOB, "bravo", null), alice = launch(ALICE, "alpha", null);
		C2DMReceiver receiver = new C2DMReceiver();
		// Registration posts the account and the registration id to the server's /c2dm endpoint,
		// and the loop below waits for exactly that body.
		receiver.onReceive(application, new Intent("com.google.android.c2dm.intent.REGISTRATION").putExtra("registration_id", "reg-1"));
		for (int i = 0; !"account=5551001&registration_id=reg-1".equals(server.c2dm); i++) pump(i);
		receiver.onReceive(application, new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("caller", ALICE));
		Notification notification = shadowOf((NotificationManager)application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().get(0);
		// Bob opens the pushed notification's intent. That is why connect is told not to click the
		// dialog for this call.
		bob.onNewIntent(shadowOf(notification.contentIntent).getSavedIntent());
		connect(alice, bob, false);
		alice.findViewById(R.id.end).performClick();
		inCall(bob, false);
		// Dials again after the pushed call has ended and checks Bob's callState for this second
		// call.
		dial(alice, BOB);
		inCall(bob, true);
		assertEquals(4, bob.callState);
	}
}
