package com.velledex.android.whistle;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.database.sqlite.SQLiteException;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import com.velledex.android.whistleengine.AudioController;
import com.velledex.android.whistleengine.CallListener;
import com.velledex.android.whistleengine.ConnectivityColor;
import com.velledex.android.whistleengine.EngineListener;
import com.velledex.android.whistleengine.SpeakerController;
import com.velledex.android.whistleengine.WhistleEngine;

import java.util.Date;
import java.util.Timer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Tab host for the dialer, contacts, recents, account and about screens. It also receives call and
 * engine events and mirrors them in the dialer view.
 */
public class WhistleActivity extends TabActivity implements CallListener, EngineListener {

	private AlertDialog incomingDialog;
	private String callerName;
	private String remoteNumber;
	private Date callStartTime;
	private Date connectedTime;
	private Timer durationTimer;
	
	private ServiceConnection serviceConnection;
	private Intent serviceIntent;
	WhistleEngine engine;
	
	RingtonePlayer ringer;
	private CallLog callLog;
	private AudioController audioController;
	private SpeakerController speakerController;
	
	private String dialerTabTag = "dialertab";
	private String accountTabTag = "accounttab";
	private String contactsTabTag = "contacts";
	String recentsTabTag = "recents";
	private String aboutTabTag = "abouttab";
	
	/**
	 * The same codes the recents list switches on when choosing a call-type icon.
	 */
	int callState; // current call state (1 = outgoing, 2 = answered incoming, 4 = missed)
	boolean inCall = false;
	private boolean initialized = false; // true in/after onCreate has succeeded
	
	static int maxNumberLength = 24; // maximum length for the number *input* (not display) box
	private static int hdThreshold = 8000;
	
	private boolean foreground = false;
	private boolean engineBound = false;
	/**
	 * Set whenever the call log changes; cleared only by refreshRecents.
	 */
	boolean recentsPending = false;
	
	// binds a DTMF key, given its id and character value
	private void bindDtmfKey(int id, char ch) {
        View button = findViewById(id);
        button.setOnTouchListener( new DtmfTouchListener(this, ch) );
	}
	
	/**
	 * Dial intents are acted on only once the engine is bound. Until then onEngineReady picks up
	 * the same intent from getIntent().
	 */
	private void handleIntent(Intent intent) {
		if (IntentHandler.isDialIntent(intent)) {
            if (engineBound)
            	IntentHandler.handle(this, intent);
        }
	}
 
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Any failure here leaves initialized false, so onResume neither binds the engine nor
		// registers.
		try {
			setContentView(R.layout.main);
		    
			// Runs before the controllers exist. This works only because inCall starts false, so
			// the branch that calls them is skipped.
			setInCall(false);
			setupTabs();
			
			audioController = new AudioController(this);
			speakerController = new SpeakerController(this, this);
			callLog = new CallLog(this);
	        
			serviceIntent = new Intent(this, WhistleEngine.class);
	        
	        ringer = new RingtonePlayer(this);

	        setupListeners();
	        // Needs the speaker toggle from the inflated layout, so it must follow setContentView.
	        updateSpeakerStream();
	        
	        initialized = true;
		}
		catch (SQLiteException ex) {
			showStartupError(getResources().getString(R.string.db_exception) + ": " + ex.getLocalizedMessage());
		}
		catch (Exception ex) {
			showStartupError(ex.getLocalizedMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		// Lets onResume's getIntent() see a dial intent delivered to the running activity.
		setIntent(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return MenuHelper.createMenu(this, menu);		
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return MenuHelper.selectItem(this, item);		
	}

	@Override
	public void onDestroy() {
		unbindEngine();
		
		if (callLog != null)
			callLog.close();
		
		super.onDestroy();
	}

	@Override
	public void onPause() {
		foreground = false;
		// While in a call the engine stays bound in the background. onCallEnded unbinds it once
		// the call finishes, if the activity is not in the foreground.
		if (!inCall) unbindEngine();
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Nothing is bound or registered after a failed onCreate.
		if (initialized) { // if onCreate succeeded
			foreground = true;
			
			bindEngine();
			
	        C2dmHelper helper = new C2dmHelper(this);
	        if (helper.needsRegistration()) {
	        	helper.register();
	        }
	        else {
	        	// needs no registration? go ahead and handle any pending intent
				handleIntent(getIntent());        	
	        	
		        // re-send the C2DM registration
		        C2DMReceiver.register(this);
	        }
		}
	}

	// hides the tabs while in a call if requested
	@Override
	public void setTabsVisible(boolean visible) {
    	TabHost tabs = getTabHost();
    	int visibility = (inCall && !visible) ? View.INVISIBLE : View.VISIBLE;
        tabs.setVisibility(visibility);
	}
	
	private void showStartupError(String errorMessage) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(this);
	    builder
	    	.setMessage(getResources().getString(R.string.startup_exception) + "\n" + errorMessage)
	    	.setCancelable(false)
	    	.setPositiveButton(R.string.ok, new StartupDismissListener(this));
	    
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	// sets ellipsize mode to marquee while in a call and start otherwise
	private void setNumberEllipsize(boolean enable) {
		TextView view = (TextView)findViewById(R.id.NumberText);
		view.setEllipsize(enable ? TextUtils.TruncateAt.MARQUEE : TextUtils.TruncateAt.START);
		view.setSelected(true); // just leave this as true on all the time
	}
	
	/**
	 * The audio and speaker controllers are told only on a real change. The button and keypad
	 * layout below is reapplied on every call.
	 */
	private synchronized void setInCall(boolean value) {
		if (value != inCall) {
			inCall = value;
			audioController.setInCall(inCall);
			speakerController.setInCall(inCall);
			if (!inCall) {
				setViewVisible(R.id.secureindicator, false);
				setViewVisible(R.id.hdindicator, false);
			}
		}
	
		setDtmfMode(!inCall);
		
		setViewInLayout(R.id.buttonpound, inCall);
		setViewInLayout(R.id.clear, !inCall);
		setViewVisible(R.id.send, !inCall);
		setViewVisible(R.id.end, inCall);
		
		setViewVisible(R.id.hidekeypad, inCall);			

		// set the ellipsize mode
		setNumberEllipsize(value);
    }
	
	void setNumberText(String value) { ((TextView)findViewById(R.id.NumberText)).setText(value); }
	
	/**
	 * Unlike setViewVisible, false removes the view from layout (GONE), and true shows it.
	 */
	private void setViewInLayout(int id, boolean value) {
		findViewById(id).setVisibility(value ? View.VISIBLE : View.GONE);
	}

	private void setViewVisible(int id, boolean value) {
		findViewById(id).setVisibility(value ? View.VISIBLE : View.INVISIBLE);
	}
	
	void setStatusText(String text) {
		((TextView)findViewById(R.id.StatusView)).setText(text);
	}
	private void setStatusFromResource(int resourceId) {
		setStatusText(getResources().getString(resourceId));
	}
	
	@Override
	public void onEngineStateChanged(boolean notifyUser) {
		EngineStateHelper.apply(this, engine, notifyUser);		
	}

	/**
	 * Starts at most once per call. connectedTime is kept after stopping, so onCallEnded can still
	 * compute the logged duration.
	 */
	private void startCallTimer(boolean enable) {
		if (enable) {
			if (durationTimer == null) {				
				connectedTime = new Date();
				durationTimer = new Timer();
				CallTimerTask timerTask = new CallTimerTask(this);
				// Shows 0:00 at once instead of waiting a second for the first tick.
				updateCallTimer();
				durationTimer.scheduleAtFixedRate(timerTask,1000,1000);	
			}
		}
		else if (durationTimer != null) {
			durationTimer.cancel();
			durationTimer = null;
		}
	}
	
	/**
	 * Example: "sip:5551234@proxy" gives "5551234". Input without a match is returned unchanged.
	 */
	private String extractSipUser(String sipUri) {
		// extract the account name by stripping away everything before and after
		// sip:(account)@(proxy)
		String user = sipUri;
		Matcher matcher = Pattern.compile("sip:([^@]+)@").matcher(user);
		if (matcher.find()) {
			user = matcher.group(1); // this should extract the string from between sip:x@ and @y
		}
		return user;
	}
	
	private void setDtmfMode(boolean enable) {
    	setViewVisible(R.id.dtmflayout, enable);
    	setViewVisible(R.id.callfunctions, !enable);
	}
	
	private void openDialer(String phoneNumber) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + phoneNumber));
    	startActivity(intent);
	}
	
    public boolean dialNumber(String contactName, String dialedNumber) {
    	
    	// check special numbers
		if (NumberUtils.isSpecial(dialedNumber) && NetworkHelper.isConnected(this)) {
			openDialer(dialedNumber);
			return false;
		}
    	
    	// if we're already on the phone, just return false
		if (inCall) return false;
		
    	if (dialedNumber.length() <= 0) return false;
    	
		// if there's no name available, try to look it up in contacts
    	if (contactName == null) {
    		contactName = ContactLookup.lookupName(this, dialedNumber);
    	}
    	
    	// These fields feed the call log entry written in onCallEnded.
    	callState = 1; // outgoing
    	callStartTime = new Date();
    	callerName = contactName;
    	remoteNumber = dialedNumber;
    	
    	boolean success = engine.dial(dialedNumber);
    	if (success) {
    		if (contactName != null) {
    			setNumberText(contactName);
    		}
    		else {
    			setNumberText(NumberUtils.format(dialedNumber));
    		}
    		setStatusFromResource(R.string.calling);
    		
    		setInCall(true);
    		resetMuteAndSpeaker();
    		return true;
    	}
    	else {
			Toast.makeText(getApplicationContext(), R.string.dialFailed, Toast.LENGTH_SHORT).show();
			return false;
		}
    }

    // called when the engine is ready
	@Override
	public void onEngineReady() {
		// Handles a dial intent that arrived before the engine was bound.
		engineBound = true;
		
		Intent intent = getIntent();
		if (IntentHandler.isDialIntent(intent))
        	IntentHandler.handle(this, intent);
	}
	
	/**
	 * Can be called repeatedly; a null connection skips unbinding.
	 */
	private void unbindEngine() {
		if (serviceConnection != null) {
			unbindService(serviceConnection);
			serviceConnection = null;
		}
		engine = null;
		engineBound = false;
	}
	
	private void bindEngine() {
		// A non-null connection marks a pending or live binding, so repeated resumes bind only
		// once.
		if (serviceConnection == null) {
			serviceConnection = new EngineServiceConnection(this);
			bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
	}
	
	private void setupListeners() {
		bindDtmfKey(R.id.button0, '0');
		bindDtmfKey(R.id.button1, '1');
		bindDtmfKey(R.id.button2, '2');
		bindDtmfKey(R.id.button3, '3');
		bindDtmfKey(R.id.button4, '4');
		bindDtmfKey(R.id.button5, '5');
		bindDtmfKey(R.id.button6, '6');
		bindDtmfKey(R.id.button7, '7');
		bindDtmfKey(R.id.button8, '8');
		bindDtmfKey(R.id.button9, '9');
		bindDtmfKey(R.id.buttonstar, '*');
		bindDtmfKey(R.id.buttonpound, '#');
		findViewById(R.id.send).setOnClickListener(new SendClickListener(this));
		findViewById(R.id.end).setOnClickListener(new EndClickListener(this));
		
		View clear = findViewById(R.id.clear);
		clear.setOnTouchListener(new ClearTouchListener(this));
		
		getTabHost().setOnTabChangedListener(new TabChangeListener(this));
	}

	private void setupTabs() {
        TabHost tabs = getTabHost();
        Resources res = getResources();
        TabHost.TabSpec tab;

        tab = tabs.newTabSpec(dialerTabTag)
				.setIndicator(res.getString(R.string.tab_dialer), res.getDrawable(R.drawable.dialer))
        		.setContent(R.id.dialer);
        tabs.addTab(tab);

        tab = tabs.newTabSpec(contactsTabTag)
				.setIndicator(res.getString(R.string.tab_contacts), res.getDrawable(R.drawable.contacts))
        		.setContent(new Intent().setClass(this, ContactsActivity.class));
        tabs.addTab(tab);

        tab = tabs.newTabSpec(recentsTabTag)
				.setIndicator(res.getString(R.string.tab_recents), res.getDrawable(R.drawable.recents))
        		.setContent(new Intent().setClass(this, RecentsActivity.class));
        tabs.addTab(tab);

        tab = tabs.newTabSpec(accountTabTag)
				.setIndicator(res.getString(R.string.tab_account), res.getDrawable(R.drawable.settings))
        		.setContent(new Intent().setClass(this, AccountActivity.class));
        tabs.addTab(tab);

        tab = tabs.newTabSpec(aboutTabTag)
				.setIndicator(res.getString(R.string.tab_about), res.getDrawable(R.drawable.about))
        		.setContent(new Intent().setClass(this, AboutActivity.class));
        tabs.addTab(tab);
	}
	
	public CallLog getCallLog() { return callLog; }

	public void updateSpeakerStream() {
		// query the speaker button for the current mode
		int streamType = (((ToggleButton)findViewById(R.id.speaker)).isChecked()) ? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_VOICE_CALL;
		setVolumeControlStream(streamType);
    }
	
	final void applyAccountInfo() {
	    // now set the account info in the stack...
	    AccountPreferences account = new AccountPreferences(getBaseContext());
	    String sipAccount = account.getAccount();
	    String sipProxy = account.getProxyHost();
	    String password = account.getPassword();
	    
	    // Account info reaches the engine only when both the account and the proxy are non-empty.
	    if (sipAccount != null && sipAccount.length() > 0 && sipProxy.length() > 0) {
	    	engine.setAccountInfo(sipAccount, password, sipProxy, true);
	    }	    
	}
	
	final void hangupCall() { engine.hangup(); }
	final void dismissIncomingDialog() {
		if (incomingDialog != null) {
	    	incomingDialog.cancel();
	    	incomingDialog = null;
	    }
	    ringer.stopRingtone(); // make sure it's stopped
	}
	
	final String getNumberText() { return ((TextView)findViewById(R.id.NumberText)).getText().toString(); }
	
	final void clearNumber() { setNumberText(""); }

	/**
	 * update the display to show the call duration timer
	 */
	final void updateCallTimer() {
		// Examples: 125 s shows "2:05", and 3725 s shows "1:02:05".
		if (connectedTime != null) {
			long duration = getCallDurationSeconds();
			String output;
			if (duration < 60*60) {
				// less than 1hr: format as m:ss
				long minutes = duration / 60;
				long seconds = duration % 60;
				output = String.format("%d:%02d", minutes, seconds);
			}
			else {
				// 1hr+: format as h:mm:ss
				long hours = duration / 3600;
				long minutes = (duration % 3600) / 60;
				long seconds = duration % 60;
				output = String.format("%d:%02d:%02d", hours, minutes, seconds);
			}
			setStatusText(output);
		}
	}
	
	private long getCallDurationSeconds() {
		if (connectedTime == null) {
			return 0;
		}
		else {
			Date now = new Date();
			// Integer division truncates to whole seconds.
			return (now.getTime() - connectedTime.getTime()) / 1000;
		}
	}
	
	private void resetMuteAndSpeaker() {
		((ToggleButton)findViewById(R.id.mute)).setChecked(false);
		engine.unmute();
		((ToggleButton)findViewById(R.id.speaker)).setChecked(false);
		engine.setSpeaker(false);
	}
	
	private void refreshRecentsIfShowing() {
		// the 'pending' flag is to handle any case where the recents tab isn't active at the
		// time of local refresh. that is, any time the call log is changed while the recents
		// tab is NOT showing the contents, set this flag to make sure the list is refreshed
		// the next time it IS brought to focus
		recentsPending = true;
		if (getTabHost().getCurrentTabTag().equals(recentsTabTag)) {
        	refreshRecents();
		}
	}
	
	/**
	 * if the recents tab is currently showing results, update the results
	 */
	final void refreshRecents() {
		// Null if the recents tab has never been opened. The pending flag is cleared either way.
		RecentsActivity activity = (RecentsActivity)getLocalActivityManager().getActivity(recentsTabTag);
		if (activity != null) {
			activity.refresh();
		}
		recentsPending = false;
	}

	@Override
	public void onCallConnected(int callId) {
		startCallTimer(true);
	}

	public void selectAccountTab() {
		getTabHost().setCurrentTabByTag(accountTabTag);
	}
	
	public void selectDialerTab() {
		TabHost tabs = getTabHost();
    	// Index 0 is the dialer, the first tab added in setupTabs.
    	tabs.setCurrentTab(0);
	}

	// applies changed account info to the engine and re-sends the C2DM registration
	public void onAccountChanged() {
		if (engine != null) {
			applyAccountInfo();
		}
		
		C2DMReceiver.register(this);
	}

	@Override
	public void onIncomingCall(int callId, String callerId, String callName) {
		String userName = extractSipUser(callerId);

		callStartTime = new Date();
		// Stays 4 unless auto-answered here or answered from the dialog.
		callState = 4; // logged as missed unless answered
		callerName = callName;
		remoteNumber = userName;
		
		// resolve the name--user-name or, alternatively, whatever we can
		// get from contacts
		if (callName != null) {
			// callName should be set
		}
		else {
			String contact = ContactLookup.lookupName(this, userName);
			if (contact != null) {
				callName = contact;
				// callerName stays null when only a formatted number is available, so the log
				// keeps the name empty.
				callerName = contact; // for logging
			}
			else {
				callName = NumberUtils.format(userName);
			}
		}
		
		// Auto-answered calls skip the dialog and the ringtone.
		boolean autoAnswer = IntentHandler.shouldAutoAnswer(userName, getIntent(), callLog);
		if (autoAnswer) {
			// auto-answer the call
			callState = 2; // answered incoming
			engine.answer();
			setNumberText(callName);
			selectDialerTab();
			refreshRecentsIfShowing();
		}
		else {
			// display the call and make it possible to accept/reject
			showIncomingCallDialog(callName);
		}
		
		// Runs after both branches, so the in-call layout is applied whether or not the call was
		// answered.
		setInCall(true);
	}

	@Override
	public void onSecureChanged(int callId, boolean isSecure) {
		setViewVisible(R.id.secureindicator, isSecure);
	}
	
	// connectivity LED (on-screen icon) 
	@Override
	public void onConnectivityChanged(int callId, ConnectivityColor color) {
		ImageView led = (ImageView)findViewById(R.id.connectivityled);
		switch (color) {
			case GREEN:
				led.setImageResource(R.drawable.green48);
				break;
			case YELLOW:
				led.setImageResource(R.drawable.yellow48);
				break;
			case RED:
				led.setImageResource(R.drawable.red48);
				break;
		}
	}
	
	// HD quality display
	@Override
	public void onHdStatusChanged(int callId, String codec, int clockRate) {
		// Strictly above the threshold; a clock rate of exactly 8000 shows no HD indicator.
		setViewVisible(R.id.hdindicator, clockRate > hdThreshold);
	}

	private void showIncomingCallDialog(String callerName) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setMessage(getResources().getString(R.string.incoming_call) + "\n" + callerName);
		builder.setCancelable(false)
			.setPositiveButton(R.string.answer, new AnswerClickListener(this, callerName))
			.setNegativeButton(R.string.ignore, new IgnoreClickListener(this));

		incomingDialog = builder.create();
		incomingDialog.show();
	    
		ringer.playRingtone();
	}
	
	@Override
	public void onCallStopped(int callId) {
		// stop the call timer
		startCallTimer(false);
    }
	
	// called when the call is actually over
	@Override
	public void onCallEnded(int callId) {
		// callStartTime must still be set here, by dialNumber or onIncomingCall, because the log
		// record reads it.
		setInCall(false);
		setStatusText("");
		clearNumber();
	    dismissIncomingDialog();
	    ((ImageView)findViewById(R.id.connectivityled)).setImageDrawable(null);
	    
	    // record the call in the call log
		callLog.record(callerName, remoteNumber, callStartTime.getTime(), callState, getCallDurationSeconds());		
		// Cleared only after the log record has read them.
		callStartTime = null;
		connectedTime = null;
		callerName = remoteNumber = null;
		
		refreshRecentsIfShowing();
		
		// don't leave the engine bound if it's not in the foreground
		if (!foreground) unbindEngine();
	}
	
	@Override
	public void onCallFailed(int callId, int errorCode, String errorMessage) {
		String toastString = String.format(getResources().getString(R.string.callFailed), errorMessage);
		Toast.makeText(getApplicationContext(), toastString, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * move the app to the background instead of closing it while in a call
	 */
	@Override
	public void onBackPressed() {
		// Back keeps the task alive in a call instead of finishing the activity.
		if (inCall) {
			moveTaskToBack(true);
		}
		else {
			super.onBackPressed();
		}
	}
	
    public void showKeypadClicked(View v) { setDtmfMode(true); }
    public void hideKeypadClicked(View v) { setDtmfMode(false); }

	/**
	 * Keeps the engine's speaker state and the volume-key stream in step with the toggle.
	 */
	public void speakerClicked(View v) {
		ToggleButton button = (ToggleButton)v;
		engine.setSpeaker(button.isChecked());
		updateSpeakerStream();
	}
	
	public void muteClicked(View v) {
		ToggleButton button = (ToggleButton)v;
		if (button.isChecked()) {
			engine.mute();
		}
		else {
			engine.unmute();
		}
	}
}
