/*
 * Runs a SIP user agent as a bound service. setAccountInfo starts the stack on first use and sends
 * REGISTER, and dial sends an INVITE with an SDP offer. The stack callbacks processRequest,
 * processResponse and processTimeout move the single call through ringing, connected and ended.
 * Call state lives in callId, outgoing, incoming and dialog, guarded by the object's lock. Each
 * listener event is posted as a Message to a main-thread Handler and turned into a callback in
 * handleMessage, so setListeners must come before any event is handled.
 */
package com.velledex.android.whistleengine;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.net.*;
import android.os.*;
import android.util.Base64;

import gov.nist.javax.sip.SipStackImpl;
import gov.nist.javax.sip.address.AddressFactoryImpl;
import gov.nist.javax.sip.header.HeaderFactoryImpl;
import gov.nist.javax.sip.message.MessageFactoryImpl;
import gov.nist.javax.sip.clientauthutils.AccountManager;
import gov.nist.javax.sip.clientauthutils.AuthenticationHelper;
import gov.nist.javax.sip.clientauthutils.UserCredentials;

import java.net.*;
import java.security.SecureRandom;
import java.util.*;
import java.util.regex.*;

import javax.sip.*;
import javax.sip.address.Address;
import javax.sip.header.*;
import javax.sip.message.Request;
import javax.sip.message.Response;

/**
 * The calling engine: a SIP user agent (JAIN-SIP) that signs in to the account's proxy and places
 * or takes one call at a time. Listeners hear of each event on the main thread. No RTP is streamed.
 */
public class WhistleEngine extends Service implements SipListener, Handler.Callback, AccountManager, UserCredentials {
	// getState(), in the order of R.array.engine_states
	public static final int NO_ACCOUNT = 0, SIGNING_IN = 1, SIGNED_IN = 2, REFUSED = 3, OFFLINE = 4;
	/**
	 * Message codes for handleMessage, one per listener callback. arg1 holds the call id (the new
	 * state for STATE), arg2 a number, and obj an object.
	 */
	private static final int READY = 0, STATE = 1, INCOMING = 2, CONNECTED = 3, HD = 4, SECURE = 5, CONNECTIVITY = 6, STOPPED = 7, ENDED = 8, FAILED = 9;
	// a codec this engine speaks: payload type, name, clock rate
	private static final Pattern RTPMAP = Pattern.compile("a=rtpmap:(\\d+) (speex|PCMU)/(\\d+)");
	/**
	 * Counts the stacks made in this process so each gets its own STACK_NAME, e.g. whistle1, then
	 * whistle2.
	 */
	private static int stacks; // each stack needs its own name

	/**
	 * Bound to the main looper, so callbacks run on the main thread whichever thread posts.
	 */
	private final Handler handler = new Handler(Looper.getMainLooper(), this);
	/**
	 * Used as the From tag of requests and the To tag of responses. It stays the same for this
	 * engine's lifetime.
	 */
	private final String tag = Integer.toHexString(System.identityHashCode(this));
	/**
	 * Thirty random bytes, base64 on one line, made once per engine. This is the key offered in
	 * every a=crypto line.
	 */
	private final String key = Base64.encodeToString(new SecureRandom().generateSeed(30), Base64.NO_WRAP);
	private CallListener callListener;
	private EngineListener engineListener;
	/**
	 * Set to SIGNING_IN by setAccountInfo; every other change happens in handleMessage.
	 */
	private int state = NO_ACCOUNT;
	/**
	 * Handed to onEngineStateChanged on each later state change, so the flag of the most recent
	 * setAccountInfo applies.
	 */
	private boolean notifyUser;
	/**
	 * ip and port are the local address and UDP port chosen in start. They go into Via, Contact
	 * and the SDP.
	 */
	private String account, password, proxy, ip;
	private int port;

	// made here, not through SipFactory, so that the stack's classes load beside this one
	private final AddressFactoryImpl addresses = new AddressFactoryImpl();
	private final HeaderFactoryImpl headers = new HeaderFactoryImpl();
	private final MessageFactoryImpl messages = new MessageFactoryImpl();
	private SipStackImpl stack;
	private SipProvider provider;
	private AuthenticationHelper authentication;
	/**
	 * One CSeq counter for every request built here, incremented before use, so the first is 1.
	 */
	private long cseq;

	/**
	 * calls only grows, giving ids 1, 2, 3 and so on. callId 0 means no call, which dial and
	 * processRequest test.
	 */
	private int calls, callId; // ids handed out; the current call, 0 with none
	private ClientTransaction outgoing; // INVITE sent, until answered
	private ServerTransaction incoming; // INVITE taken, until answered
	private Dialog dialog; // once connected

	/**
	 * Each bind gets a new binder wrapping this engine.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new EngineBinder(this);
	}

	@Override
	public void onDestroy() {
		// Stops the stack only if setAccountInfo ever created it.
		if (stack != null) stack.stop();
		super.onDestroy();
	}

	public void setListeners(CallListener callListener, EngineListener engineListener) {
		this.callListener = callListener;
		this.engineListener = engineListener;
		// Posted rather than called, so onEngineReady runs on the main thread on a later pass of
		// its loop.
		handler.sendEmptyMessage(READY);
	}

	public int getState() { return state; }

	// REGISTER; the result reaches onEngineStateChanged(notifyUser)
	public void setAccountInfo(String account, String password, String proxy, boolean notifyUser) {
		this.account = account;
		this.password = password;
		this.proxy = proxy;
		this.notifyUser = notifyUser;
		// Set directly so getState says SIGNING_IN at once. Listeners hear nothing until a
		// REGISTER response, a timeout or a failure.
		state = SIGNING_IN;
		try {
			// The stack is made once, for the proxy given then; later calls reuse that listening
			// point.
			if (stack == null) start();
			provider.getNewClientTransaction(request(Request.REGISTER, account)).sendRequest();
		}
		catch (Exception ex) {
			// Any failure, from the name lookup to sending, is reported as OFFLINE.
			setState(OFFLINE);
		}
	}

	// on a free UDP port of the address that reaches the proxy
	private void start() throws Exception {
		// Connecting a UDP socket sends nothing. It makes the system pick the local address on the
		// route to the proxy's port 5060, plus a free port; both are kept and the socket is
		// closed.
		DatagramSocket socket = new DatagramSocket();
		socket.connect(InetAddress.getByName(proxy), 5060);
		ip = socket.getLocalAddress().getHostAddress();
		port = socket.getLocalPort();
		socket.close();

		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "whistle" + ++stacks);
		stack = new SipStackImpl(properties);
		provider = stack.createSipProvider(stack.createListeningPoint(ip, port, "udp"));
		provider.addSipListener(this);
		// Passes this as the AccountManager, so challenges are answered with getUserName,
		// getPassword and getSipDomain.
		authentication = stack.getAuthenticationHelper(this, headers);
	}

	// false with no account or with a call in progress
	public synchronized boolean dial(String number) {
		// One call at a time: a dial while callId is set is refused and the current call is
		// untouched.
		if (account == null || callId != 0) return false;
		try {
			// The id is set before sending so stack events carry it. On failure callId returns to
			// 0, but calls stays advanced.
			callId = ++calls;
			Request invite = request(Request.INVITE, number);
			// Offers payload 97 as speex at 16000 and payload 0 as PCMU at 8000, always with a
			// crypto line.
			invite.setContent(sdp("97 0", "a=rtpmap:97 speex/16000\r\na=rtpmap:0 PCMU/8000\r\n", true), headers.createContentTypeHeader("application", "sdp"));
			outgoing = provider.getNewClientTransaction(invite);
			outgoing.sendRequest();
			return true;
		}
		catch (Exception ex) {
			callId = 0;
			return false;
		}
	}

	public synchronized void answer() {
		try {
			// The first rtpmap line in the offer naming speex or PCMU becomes the single agreed
			// codec. If there is none, group throws and the catch sends nothing.
			String offer = new String(incoming.getRequest().getRawContent());
			Matcher shared = RTPMAP.matcher(offer);
			shared.find();
			// Example: an offer with a=rtpmap:0 PCMU/8000 yields an answer listing payload 0 with
			// that line. A crypto line is added only if the offer had one.
			String answer = sdp(shared.group(1), shared.group() + "\r\n", offer.contains("a=crypto"));
			respond(incoming, Response.OK, answer);
			// dialog is taken before incoming is cleared, so a later hangup sends BYE rather than
			// DECLINE.
			dialog = incoming.getDialog();
			incoming = null;
			connected(answer);
		}
		catch (Exception ex) {} // the call has ended meanwhile
	}

	/**
	 * Picks by phase: BYE once connected, CANCEL while the outgoing INVITE waits, DECLINE for a
	 * ringing incoming call.
	 */
	public synchronized void hangup() {
		try {
			if (dialog != null)
				dialog.sendRequest(provider.getNewClientTransaction(dialog.createRequest(Request.BYE)));
			else if (outgoing != null)
				provider.getNewClientTransaction(outgoing.createCancel()).sendRequest();
			else if (incoming != null)
				respond(incoming, Response.DECLINE, null);
		}
		catch (Exception ex) {}
		// end runs even if sending failed, so the local call state is cleared anyway.
		end();
	}

	public synchronized void sendDtmf(char digit) {
		try {
			// Needs a connected dialog; before that, the exception is caught and no tone is sent.
			Request info = dialog.createRequest(Request.INFO);
			info.setContent("Signal=" + digit + "\r\nDuration=160\r\n", headers.createContentTypeHeader("application", "dtmf-relay"));
			dialog.sendRequest(provider.getNewClientTransaction(info));
		}
		catch (Exception ex) {}
	}

	/**
	 * These act on the system AudioManager, fetched on each call, whether or not a call is on.
	 */
	public void mute() { audio().setMicrophoneMute(true); }
	public void unmute() { audio().setMicrophoneMute(false); }
	public void setSpeaker(boolean on) { audio().setSpeakerphoneOn(on); }
	private AudioManager audio() { return (AudioManager)getSystemService(AUDIO_SERVICE); }

	// the state changes on the main thread, as its listener hears of it
	private void setState(int value) {
		// handleMessage stores arg1 as the new state and then notifies.
		handler.obtainMessage(STATE, value, 0).sendToTarget();
	}

	private void post(int event, int value, Object object) {
		// callId is read at posting time, so an event keeps its call's id even if end resets
		// callId before the handler runs.
		handler.obtainMessage(event, callId, value, object).sendToTarget();
	}

	private void end() {
		// End events go out only when a call was active, so a repeated end adds nothing.
		if (callId != 0) {
			post(STOPPED, 0, null);
			post(ENDED, 0, null);
		}
		callId = 0;
		outgoing = null;
		incoming = null;
		dialog = null;
	}

	private void failed(int status, String reason) {
		// FAILED is posted before end clears callId, so the listener sees FAILED, STOPPED, ENDED,
		// all with the same id.
		post(FAILED, status, reason);
		end();
	}

	private void connected(String answer) {
		Matcher codec = RTPMAP.matcher(answer);
		// Reports the first matching codec, e.g. speex/16000 gives onHdStatusChanged(id, "speex",
		// 16000); with no match nothing is posted.
		if (codec.find()) post(HD, Integer.parseInt(codec.group(3)), codec.group(2));
		post(SECURE, answer.contains("a=crypto") ? 1 : 0, null);
		NetworkInfo network = ((ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// Sampled once at connect: wifi gives GREEN, any other connected network YELLOW, no
		// network RED.
		post(CONNECTIVITY, 0, (network == null || !network.isConnected()) ? ConnectivityColor.RED
			: (network.getType() == ConnectivityManager.TYPE_WIFI) ? ConnectivityColor.GREEN : ConnectivityColor.YELLOW);
		// CONNECTED comes last, after codec, security and connectivity.
		post(CONNECTED, 0, null);
	}

	private String sdp(String payloads, String rtpmaps, boolean crypto) {
		// The media port is the SIP port plus 2, e.g. SIP on 40000 puts audio on 40002.
		return "v=0\r\no=- 0 0 IN IP4 " + ip + "\r\ns=-\r\nc=IN IP4 " + ip + "\r\nt=0 0\r\nm=audio " + (port + 2) + " RTP/AVP " + payloads + "\r\n"
			+ rtpmaps + (crypto ? "a=crypto:1 AES_CM_128_HMAC_SHA1_80 inline:" + key + "\r\n" : "");
	}

	private Request request(String method, String user) throws Exception {
		// REGISTER is sent to the proxy itself and every other method to user@proxy. For REGISTER,
		// user is the account, so To is its own address.
		Request request = messages.createRequest(addresses.createURI(method.equals(Request.REGISTER) ? "sip:" + proxy : "sip:" + user + "@" + proxy), method,
			provider.getNewCallId(), headers.createCSeqHeader(++cseq, method),
			headers.createFromHeader(addresses.createAddress("sip:" + account + "@" + proxy), tag),
			headers.createToHeader(addresses.createAddress("sip:" + user + "@" + proxy), null),
			Collections.singletonList(headers.createViaHeader(ip, port, "udp", null)), headers.createMaxForwardsHeader(70));
		// The Contact holds the local ip and port, where requests for this agent are to be sent.
		request.addHeader(contact());
		return request;
	}

	private ContactHeader contact() throws Exception {
		return headers.createContactHeader(addresses.createAddress("sip:" + account + "@" + ip + ":" + port));
	}

	private void respond(ServerTransaction transaction, int status, String sdp) throws Exception {
		Response response = messages.createResponse(status, transaction.getRequest());
		ToHeader to = (ToHeader)response.getHeader(ToHeader.NAME);
		// A To tag is added only when the request had none, so in-dialog responses keep the
		// existing tag.
		if (to.getTag() == null) to.setTag(tag);
		response.addHeader(contact());
		if (sdp != null) response.setContent(sdp, headers.createContentTypeHeader("application", "sdp"));
		transaction.sendResponse(response);
	}

	@Override
	public synchronized void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		String method = request.getMethod();
		// ACK gets no response and needs no transaction.
		if (method.equals(Request.ACK)) return;
		try {
			ServerTransaction transaction = event.getServerTransaction();
			// A request that arrives without a transaction gets one here, so it can be answered.
			if (transaction == null) transaction = provider.getNewServerTransaction(request);
			if (!method.equals(Request.INVITE)) {
				// Every request other than INVITE gets 200 OK. A CANCEL also ends the ringing
				// INVITE with 487, and a BYE ends the call.
				respond(transaction, Response.OK, null);
				if (method.equals(Request.CANCEL) && incoming != null) {
					respond(incoming, Response.REQUEST_TERMINATED, null);
					end();
				}
				else if (method.equals(Request.BYE)) end();
			}
			else if (callId != 0) respond(transaction, Response.BUSY_HERE, null);
			else {
				// 180 goes out before the listener hears of the call; the final reply waits for
				// answer or hangup.
				respond(transaction, Response.RINGING, null);
				incoming = transaction;
				callId = ++calls;
				Address from = ((FromHeader)request.getHeader(FromHeader.NAME)).getAddress();
				// The caller's URI and display name, which may be null, go to onIncomingCall.
				post(INCOMING, 0, new String[] { from.getURI().toString(), from.getDisplayName() });
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public synchronized void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		int status = response.getStatusCode();
		ClientTransaction transaction = event.getClientTransaction();
		CSeqHeader cseq = (CSeqHeader)response.getHeader(CSeqHeader.NAME);
		try {
			// Examples: 200 gives SIGNED_IN, 403 gives REFUSED, 404 or 503 gives OFFLINE. Any
			// status below 300 counts as signed in.
			if (cseq.getMethod().equals(Request.REGISTER)) {
				// For a digest challenge, the helper builds and sends the REGISTER again with
				// credentials.
				if (status == Response.UNAUTHORIZED || status == Response.PROXY_AUTHENTICATION_REQUIRED)
					authentication.handleChallenge(response, transaction, provider, 5).sendRequest();
				else
					setState((status < 300) ? SIGNED_IN : (status == Response.FORBIDDEN) ? REFUSED : OFFLINE);
			}
			else if (transaction == outgoing && outgoing != null) {
				// Only 200 connects. Statuses from 300 up fail the call, and provisional ones such
				// as 180 change nothing.
				if (status == Response.OK) {
					dialog = event.getDialog();
					// The ACK reuses the INVITE's sequence number from CSeq.
					dialog.sendAck(dialog.createAck(cseq.getSeqNumber()));
					// Cleared so hangup now sends BYE instead of CANCEL.
					outgoing = null;
					connected(new String(response.getRawContent()));
				}
				else if (status >= 300) failed(status, response.getReasonPhrase());
			}
		}
		catch (Exception ex) {}
	}

	@Override
	public synchronized void processTimeout(TimeoutEvent event) {
		ClientTransaction transaction = event.getClientTransaction();
		// A timed-out INVITE fails the call with 408. Any other client timeout, such as REGISTER,
		// marks the engine OFFLINE.
		if (transaction != null && transaction == outgoing) failed(Response.REQUEST_TIMEOUT, "Request Timeout");
		else if (transaction != null) setState(OFFLINE);
	}

	@Override public void processIOException(IOExceptionEvent event) {}
	@Override public void processTransactionTerminated(TransactionTerminatedEvent event) {}
	@Override public void processDialogTerminated(DialogTerminatedEvent event) {}

	@Override
	public boolean handleMessage(Message message) {
		// For STATE this is the new state; for the others it is the call id.
		int id = message.arg1;
		switch (message.what) {
			case READY: engineListener.onEngineReady(); break;
			case STATE: state = message.arg1; engineListener.onEngineStateChanged(notifyUser); break;
			case INCOMING:
				String[] caller = (String[])message.obj;
				callListener.onIncomingCall(id, caller[0], caller[1]);
				break;
			case CONNECTED: callListener.onCallConnected(id); break;
			case HD: callListener.onHdStatusChanged(id, (String)message.obj, message.arg2); break;
			case SECURE: callListener.onSecureChanged(id, message.arg2 == 1); break;
			case CONNECTIVITY: callListener.onConnectivityChanged(id, (ConnectivityColor)message.obj); break;
			case STOPPED: callListener.onCallStopped(id); break;
			case ENDED: callListener.onCallEnded(id); break;
			case FAILED: callListener.onCallFailed(id, message.arg2, (String)message.obj); break;
		}
		// Returning true tells the Handler the message was handled.
		return true;
	}

	// AccountManager and UserCredentials
	@Override public UserCredentials getCredentials(ClientTransaction transaction, String realm) { return this; }
	/**
	 * Challenges are answered with the current account, password and proxy as the domain.
	 */
	@Override public String getUserName() { return account; }
	@Override public String getPassword() { return password; }
	@Override public String getSipDomain() { return proxy; }
}
