package com.velledex.android.whistle;

import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.os.Looper;
import android.widget.TextView;

import com.velledex.android.whistleengine.WhistleEngine;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.annotation.*;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import contacts.ContactsProvider;
import voice.VoiceServer;

/**
 * The start, the host's part and no more: the stub voice server, WhistleActivity with the real
 * WhistleEngine bound, the tabs started as TabHost would; prints the dialer once signed in.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	// LocalActivityManager asks this at SDK 35; no intent here is for the SDK sandbox
	@Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
	public static class NoSandbox {
		@Implementation
		protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent) {
			return false;
		}
	}

	// a tab's parent is the activity it was started with, not Robolectric's setParent
	@Implements(Activity.class)
	public static class TabParent extends ShadowActivity {
		@Implementation
		protected Activity getParent() {
			return ReflectionHelpers.getField(realActivity, "mParent");
		}
	}

	static final String[] TAGS = { "contacts", "recents", "accounttab", "abouttab" };
	static final Class<?>[] TABS = { ContactsActivity.class, RecentsActivity.class, AccountActivity.class, AboutActivity.class };
	static VoiceServer server;

	// a phone whose user saved this account, once its engine has answered the sign-in
	static WhistleActivity launch(String account, String password, Intent intent) throws Exception {
		server = VoiceServer.start();
		Application application = RuntimeEnvironment.getApplication();
		AccountPreferences prefs = new AccountPreferences(application);
		prefs.setAccount(account);
		prefs.setPassword(password);
		Intent service = new Intent(application, WhistleEngine.class);
		shadowOf(application).setComponentNameAndServiceForBindService(service.getComponent(), Robolectric.setupService(WhistleEngine.class).onBind(service));
		WhistleActivity phone = Robolectric.buildActivity(WhistleActivity.class, intent).setup().get();
		for (int tab = 0; tab < TAGS.length; tab++) show(phone, tab);
		for (int i = 0; phone.engine == null || phone.engine.getState() == WhistleEngine.SIGNING_IN; i++) pump(i);
		return phone;
	}

	// brings a tab's activity to the front as TabHost would
	static Activity show(WhistleActivity phone, int tab) {
		phone.getLocalActivityManager().startActivity(TAGS[tab], new Intent(phone, TABS[tab]));
		return phone.getLocalActivityManager().getActivity(TAGS[tab]);
	}

	// the phone's contacts provider
	static ContentProvider contacts() {
		return Robolectric.buildContentProvider(ContactsProvider.class).create("com.android.contacts").get();
	}

	// runs what reached the main thread; fails after ten seconds
	static void pump(int tries) throws InterruptedException {
		Assert.assertTrue("timed out", tries < 500);
		Thread.sleep(20);
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String text(Activity activity, int id) {
		return ((TextView)activity.findViewById(id)).getText().toString();
	}

	@Test
	public void start() throws Exception {
		contacts();
		WhistleActivity phone = launch("5551001", "alpha", null);
		System.out.println("Whistle: " + phone.getTabHost().getCurrentTabTag() + " tab, status: " + text(phone, R.id.StatusView));
		Assert.assertEquals("Signed in", text(phone, R.id.StatusView));
	}
}
