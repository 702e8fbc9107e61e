/*
 * One server is made on the first start() call and every later call returns it, so all launches
 * share one port pair and one set of bindings. A REGISTER without credentials gets a 401 carrying
 * a nonce fixed for the whole run; a matching MD5 digest stores the sender's Contact URI under its
 * user name. Requests without a Route header go to that stored URI, or get 404 (ACKs are dropped).
 * Responses are passed back after removing the top Via.
 */
package voice;

import com.sun.net.httpserver.*;

import java.io.*;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.MessageDigest;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;

import javax.sip.*;
import javax.sip.address.*;
import javax.sip.header.*;
import javax.sip.message.*;

/**
 * Stand-in for the voice provider's server: a SIP registrar with digest auth and a stateless relay
 * between registered users (JAIN-SIP, 127.0.0.1:5060), accounts in stubs/voice/accounts, and the
 * HTTP endpoint /c2dm (port 80) that keeps what it is sent.
 */
public class VoiceServer implements SipListener, HttpHandler {
	private static final String REALM = "voice.example", NONCE = Long.toHexString(System.nanoTime());
	private static VoiceServer server;
	public volatile Request relayed; // the last request relayed
	public volatile String c2dm; // the last body posted to /c2dm
	private final Properties passwords = new Properties();
	private final Map<String, URI> bindings = new ConcurrentHashMap<String, URI>();
	private SipProvider provider;
	private AddressFactory addresses;
	private HeaderFactory headers;
	private MessageFactory messages;

	public static synchronized VoiceServer start() throws Exception {
		if (server == null) server = new VoiceServer();
		return server;
	}

	private VoiceServer() throws Exception {
		passwords.load(new FileReader("stubs/voice/accounts"));
		Properties properties = new Properties();
		properties.setProperty("javax.sip.STACK_NAME", "voiceserver");
		properties.setProperty("javax.sip.AUTOMATIC_DIALOG_SUPPORT", "off");
		SipFactory factory = SipFactory.getInstance();
		factory.setPathName("gov.nist");
		SipStack stack = factory.createSipStack(properties);
		addresses = factory.createAddressFactory();
		headers = factory.createHeaderFactory();
		messages = factory.createMessageFactory();
		provider = stack.createSipProvider(stack.createListeningPoint("127.0.0.1", 5060, "udp"));
		provider.addSipListener(this);
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/c2dm", this);
		http.start();
	}

	private static String md5(String text) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes())));
	}

	@Override
	public void processRequest(RequestEvent event) {
		Request request = event.getRequest();
		try {
			if (request.getMethod().equals(Request.REGISTER)) register(request);
			else relay(request);
		}
		catch (Exception ex) {}
	}

	// binds the user to its contact once the digest matches its password
	private void register(Request request) throws Exception {
		AuthorizationHeader authorization = (AuthorizationHeader)request.getHeader(AuthorizationHeader.NAME);
		Response response;
		if (authorization == null) {
			response = messages.createResponse(Response.UNAUTHORIZED, request);
			WWWAuthenticateHeader challenge = headers.createWWWAuthenticateHeader("Digest");
			challenge.setRealm(REALM);
			challenge.setNonce(NONCE);
			response.addHeader(challenge);
		}
		else {
			String user = authorization.getUsername(), password = passwords.getProperty(user);
			String expected = md5(md5(user + ":" + REALM + ":" + password) + ":" + NONCE + ":" + md5("REGISTER:" + authorization.getURI()));
			if (password != null && expected.equals(authorization.getResponse())) {
				bindings.put(user, ((ContactHeader)request.getHeader(ContactHeader.NAME)).getAddress().getURI());
				response = messages.createResponse(Response.OK, request);
			}
			else response = messages.createResponse(Response.FORBIDDEN, request);
		}
		provider.sendResponse(response);
	}

	// in a dialog to the request URI past this server's route, else to the user's contact
	private void relay(Request request) throws Exception {
		if (request.getHeader(RouteHeader.NAME) != null) request.removeFirst(RouteHeader.NAME);
		else {
			URI contact = bindings.get(((SipURI)request.getRequestURI()).getUser());
			if (contact == null) {
				if (!request.getMethod().equals(Request.ACK)) provider.sendResponse(messages.createResponse(Response.NOT_FOUND, request));
				return;
			}
			request.setRequestURI(contact);
		}
		String branch = ((ViaHeader)request.getHeader(ViaHeader.NAME)).getBranch();
		request.addFirst(headers.createViaHeader("127.0.0.1", 5060, "udp", "z9hG4bK" + Integer.toHexString(branch.hashCode())));
		if (request.getMethod().equals(Request.INVITE))
			request.addFirst(headers.createRecordRouteHeader(addresses.createAddress("<sip:127.0.0.1:5060;lr>")));
		relayed = request;
		provider.sendRequest(request);
	}

	@Override
	public void processResponse(ResponseEvent event) {
		Response response = event.getResponse();
		response.removeFirst(ViaHeader.NAME);
		try {
			provider.sendResponse(response);
		}
		catch (SipException ex) {}
	}

	@Override
	public void handle(HttpExchange exchange) throws IOException {
		c2dm = new String(exchange.getRequestBody().readAllBytes());
		exchange.sendResponseHeaders(200, -1);
		exchange.close();
	}

	@Override public void processTimeout(TimeoutEvent event) {}
	@Override public void processIOException(IOExceptionEvent event) {}
	@Override public void processTransactionTerminated(TransactionTerminatedEvent event) {}
	@Override public void processDialogTerminated(DialogTerminatedEvent event) {}
}
