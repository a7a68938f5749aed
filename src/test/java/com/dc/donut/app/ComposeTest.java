/*
 * Drives the compose screen through typing thread text or poll options and tapping send, then
 * checks what the app stored and queued. Each test starts from a compose screen opened by the
 * @Before step, after a ready sign-in at fixed coordinates with a known address. Most checks read
 * the next started activity's intent and use its thread id extra to look up the stored thread. The
 * places test also replaces the process-wide https proxy port and default TLS socket factory with
 * a local fake service, and resets both in a finally block because every later test shares them.
 */
package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ClientEvent;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

/** Job 6: writing a thread or a poll on ComposeActivity. */
public class ComposeTest extends AppTestSupport {

	/**
	 * The screen under test. The places test replaces it by relaunching, so that the new screen's
	 * place lookup runs against the fake service.
	 */
	private ComposeActivity compose;

	@Before
	public void signInAndOpenCompose() {
		GlobalInitializer.initialize();
		// The address given here is what a thread falls back to when no place has loaded, as the
		// places test shows.
		signInReady(AuthProvider.google, 52.52, 13.40, "Alexanderplatz, Berlin");
		compose = launch(ComposeActivity.class, new Intent(context, ComposeActivity.class)).get();
	}

	@Test
	public void threadIsStoredQueuedAndOpened() throws Exception {
		// offline, the place spinner ends with the "No places found" row
		TextView place = (TextView) compose.findViewById(R.id.places_spinner).findViewById(android.R.id.text1);
		// Polls up to 250 times at 20 ms, about 5 seconds, idling the main looper each round so
		// the spinner's asynchronous load can post its row. If the row never arrives, the assert
		// after the loop reports the failure.
		for (int i = 0; i < 250 && !"No places found".equals(place.getText().toString()); i++) {
			Thread.sleep(20);
			idle();
		}
		assertEquals("No places found", place.getText().toString());

		// an option typed in poll mode is dropped once poll mode is switched off again
		compose.findViewById(R.id.make_poll_button).performClick();
		type(R.id.poll_option_1, "Yes");
		compose.findViewById(R.id.make_poll_button).performClick();
		assertEquals(View.GONE, compose.findViewById(R.id.poll_option_1).getVisibility());
		// The surrounding spaces are deliberate: the stored message text is checked trimmed.
		type(R.id.newThreadText, "  Coffee at the corner?  ");
		send();

		assertTrue(compose.isFinishing());
		// Exactly one client event is queued, and it is the newThread event.
		assertEquals(listOf("newThread"), queuedEvents());
		Intent next = shadowOf(compose).getNextStartedActivity();
		assertEquals(DetailsActivity.class.getName(), next.getComponent().getClassName());
		// The thread id extra on the intent that opens the details screen is the key to the
		// locally stored thread.
		ThreadDao thread = Providers.getSubscribedThreadManager(context)
				.get(next.getStringExtra(DetailsActivityInvoker.THREAD_ID_EXTRA));
		assertEquals("Coffee at the corner?", thread.getMsgText());
		assertTrue(thread.contains("owner") && thread.contains("location"));
		// The status is still sending, so the thread was stored locally before any server reply.
		assertEquals(SendStatus.sending, thread.getSendStatus());
		assertFalse(thread.isPoll());
		// No place was loaded offline, so the location's address is the one given at sign-in.
		assertEquals("Alexanderplatz, Berlin", thread.getLocation().getAddress());

		// Launching the details screen with the same intent checks that the stored thread opens
		// and shows its text.
		DetailsActivity details = launch(DetailsActivity.class, next).get();
		assertEquals("Coffee at the corner?", ((TextView) details.findViewById(R.id.thread_start_text)).getText().toString());
	}

	@Test
	public void textMustBe8To160Characters() {
		// The input is 11 characters raw but 7 after trimming, so the too-short toast shows that
		// the minimum of 8 counts trimmed text.
		type(R.id.newThreadText, "  1234567  ");
		send();
		assertEquals(compose.getString(R.string.new_thread_too_short_msg), ShadowToast.getTextOfLatestToast());

		// A 161-character array starts as NUL characters, and the replace turns it into 161 'x'
		// characters.
		String text161 = new String(new char[161]).replace('\0', 'x');
		type(R.id.newThreadText, text161);
		// The counter hint is 160 minus the length: 160 - 161 = -1.
		assertEquals("-1/160", ((TextView) compose.findViewById(R.id.charCountView)).getHint().toString());
		send();
		assertEquals(compose.getString(R.string.new_thread_too_long_msg), ShadowToast.getTextOfLatestToast());
		// Rejected sends leave the screen open and queue nothing.
		assertFalse(compose.isFinishing());
		assertTrue(queuedEvents().isEmpty());

		// substring(1) leaves exactly 160 characters, which proves the upper bound is inclusive.
		type(R.id.newThreadText, text161.substring(1));
		send();
		assertTrue(compose.isFinishing());
		assertEquals(listOf("newThread"), queuedEvents());
	}

	@Test
	public void pollNeedsTwoDistinctOptionsOfEight() {
		compose.findViewById(R.id.make_poll_button).performClick();
		// Switching poll mode on changes the label's text to the "made" string.
		assertEquals(compose.getString(R.string.make_poll_text_made),
				((TextView) compose.findViewById(R.id.makePollText)).getText().toString());
		// Only the first option field shows at the start. By the time seven fields hold text, the
		// eighth is visible.
		assertEquals(View.GONE, compose.findViewById(R.id.poll_option_2).getVisibility());
		type(R.id.newThreadText, "Where shall we meet?");
		type(R.id.poll_option_1, "Park");
		// " Park " trims to the same value as "Park", so there is only one distinct option, and
		// the toast says a poll needs more.
		type(R.id.poll_option_2, " Park ");
		send();
		assertEquals(compose.getString(R.string.make_poll_alert_message), ShadowToast.getTextOfLatestToast());
		assertTrue(queuedEvents().isEmpty());

		type(R.id.poll_option_3, "Cafe");
		// Field 4 repeats "Park" among the eight filled fields. The stored poll keeps only the six
		// distinct values.
		type(R.id.poll_option_4, "Park");
		type(R.id.poll_option_5, "Pier");
		type(R.id.poll_option_6, "Zoo");
		type(R.id.poll_option_7, "Mall");
		type(R.id.poll_option_8, "Bar");
		assertEquals(View.VISIBLE, compose.findViewById(R.id.poll_option_8).getVisibility());
		send();

		Intent next = shadowOf(compose).getNextStartedActivity();
		// A poll opens the poll screen instead of the details screen.
		assertEquals(PollActivity.class.getName(), next.getComponent().getClassName());
		ThreadDao poll = Providers.getSubscribedThreadManager(context)
				.get(next.getStringExtra(DetailsActivityInvoker.THREAD_ID_EXTRA));
		// Each distinct option maps to its index in first-typed order: Park 0, Cafe 1, Pier 2, Zoo
		// 3, Mall 4, Bar 5. The duplicate in field 4 takes no index.
		Map<String, Integer> options = new HashMap<>();
		String[] distinct = {"Park", "Cafe", "Pier", "Zoo", "Mall", "Bar"};
		for (int i = 0; i < distinct.length; i++) {
			options.put(distinct[i], i);
		}
		assertEquals(options, poll.getPollOptions());
		// Every option's result count starts at zero.
		assertEquals(0, (int) poll.getPollResult().get("Bar"));
		assertEquals(listOf("newThread"), queuedEvents());
	}

	@Test
	public void placesFromTheServiceOrTheDevicesAddress() throws Exception {
		// The current default factory is saved so the finally block can put it back.
		SSLSocketFactory deviceTls = HttpsURLConnection.getDefaultSSLSocketFactory();
		// Try-with-resources closes the listening socket, which ends the accept loop on the
		// service thread.
		try (ServerSocket service = placesService()) {
			// The screen is relaunched so its place lookup runs after the fake service is
			// installed. The @Before screen's lookup ran before that.
			compose = launch(ComposeActivity.class, new Intent(context, ComposeActivity.class)).get();
			// The first answer carries a one-space name, which the screen shows the same way as
			// having no places.
			assertEquals("No places found", placeShown());
			type(R.id.newThreadText, "Coffee at the corner?");
			send();
			// With no usable place, the sent thread again falls back to the sign-in address.
			assertEquals("Alexanderplatz, Berlin", sentThread().getLocation().getAddress());

			// The service thread reads this flag on the next request, so the relaunched screen
			// gets a named place.
			usablePlaces = true;
			compose = launch(ComposeActivity.class, new Intent(context, ComposeActivity.class)).get();
			assertEquals("Corner Cafe", placeShown());
			type(R.id.newThreadText, "Coffee at the corner?");
			send();
			// The stored address is the place name, a comma, then the vicinity. The fake service
			// echoes the request's location query there, so the vicinity reads 52.52,13.4.
			assertEquals("Corner Cafe, 52.52,13.4", sentThread().getLocation().getAddress());
		} finally {
			// Sets the proxy port to 9 and reinstates the saved socket factory, so later tests do
			// not use the closed local listener or the test certificate's TLS context.
			System.setProperty("https.proxyPort", "9");
			HttpsURLConnection.setDefaultSSLSocketFactory(deviceTls);
		}
	}

	/**
	 * Volatile because the test thread writes it and the service thread reads it.
	 */
	private volatile boolean usablePlaces;

	/**
	 * Plays the Places service: the https proxy becomes a local port that accepts the CONNECT and
	 * answers over TLS, with a keytool certificate the device trusts, one place at the asked location.
	 */
	private ServerSocket placesService() throws Exception {
		// Only the unique temp name is wanted. The empty file is deleted so keytool creates the
		// PKCS12 store at that path itself.
		File store = File.createTempFile("places", ".p12");
		store.delete();
		// Runs the running JDK's keytool to generate a self-signed RSA key pair whose subject and
		// SAN carry the host name the app requests, valid for 2 days.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keyalg", "RSA", "-alias", "places", "-dname", "CN=maps.googleapis.com", "-ext",
				"SAN=dns:maps.googleapis.com", "-storetype", "PKCS12", "-keystore", store.getPath(), "-storepass",
				"secret", "-keypass", "secret", "-validity", "2").inheritIO().start();
		// Exit code 0 means keytool wrote the store. The store is then loaded with the same
		// password it was written with.
		assertEquals(0, keytool.waitFor());
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(store)) {
			keys.load(in, "secret".toCharArray());
		}
		// The file is removed once its contents are in memory.
		store.delete();
		// The trust store holds only the generated certificate, so TLS from this context accepts
		// exactly this fake server.
		KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
		trusted.load(null, null);
		trusted.setCertificateEntry("places", keys.getCertificate("places"));
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		trustManagers.init(trusted);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(keyManagers.getKeyManagers(), trustManagers.getTrustManagers(), null);
		// One context serves both ends. As the default HTTPS factory it makes the app's
		// connections trust the fake server, and the service thread uses the same context for its
		// server side.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());

		// Port 0 lets the system pick a free port. The socket has a backlog of 50 and accepts only
		// loopback connections.
		ServerSocket proxy = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		// The https proxy port is pointed at the listener. The first thing each connection sends
		// is therefore a proxy request head, answered before TLS starts.
		System.setProperty("https.proxyPort", String.valueOf(proxy.getLocalPort()));
		Thread thread = new Thread(() -> {
			while (!proxy.isClosed()) {
				// Each accepted connection serves one request and is then closed by
				// try-with-resources.
				try (Socket plain = proxy.accept()) {
					// The CONNECT head is read and discarded. Only then is the 200 reply sent,
					// which makes the client start its TLS handshake on the same socket.
					head(plain.getInputStream());
					plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes("UTF-8"));
					// Wraps the already-connected socket in TLS with autoClose false, so closing
					// the TLS socket leaves the plain socket to the try block. Client mode is set
					// to false so this side runs the server handshake.
					SSLSocket secure = (SSLSocket) tls.getSocketFactory().createSocket(plain, "localhost", plain.getPort(), false);
					secure.setUseClientMode(false);
					// The second space-separated token of the request line is the path with its
					// query string.
					String path = head(secure.getInputStream()).split(" ")[1];
					// The placeholder scheme and host only make the path parseable as a Uri, so
					// that the location query parameter can be read.
					String location = Uri.parse("https://places" + path).getQueryParameter("location");
					// The body is a one-result JSON answer. The name is "Corner Cafe" or a single
					// space depending on usablePlaces, and the vicinity echoes the requested
					// location.
					byte[] body = ("{\"status\": \"OK\", \"results\": [{\"name\": \"" + (usablePlaces ? "Corner Cafe" : " ")
							+ "\", \"vicinity\": \"" + location + "\"}]}").getBytes("UTF-8");
					// Content-Length and Connection: close let the client read exactly the body
					// and then stop.
					secure.getOutputStream().write(("HTTP/1.1 200 OK\r\nContent-Type: application/json\r\nContent-Length: "
							+ body.length + "\r\nConnection: close\r\n\r\n").getBytes("UTF-8"));
					secure.getOutputStream().write(body);
					secure.close();
				} catch (IOException e) {
					// closed at the end of the test
				}
			}
		});
		// A daemon thread cannot keep the JVM alive while it is blocked in accept.
		thread.setDaemon(true);
		thread.start();
		return proxy;
	}

	/**
	 * Reads one byte at a time up to the blank line that ends an HTTP head. Reading byte by byte
	 * means none of the bytes that follow, such as the client's TLS handshake after CONNECT, are
	 * swallowed into a buffer. End of stream before the blank line throws EOFException, which the
	 * service loop catches.
	 */
	private static String head(InputStream in) throws IOException {
		StringBuilder head = new StringBuilder();
		while (head.indexOf("\r\n\r\n") < 0) {
			int c = in.read();
			if (c < 0) {
				throw new EOFException();
			}
			head.append((char) c);
		}
		return head.toString();
	}

	/** The place the spinner shows once the places have loaded. */
	private String placeShown() throws Exception {
		TextView place = (TextView) compose.findViewById(R.id.places_spinner).findViewById(android.R.id.text1);
		// Waits until the spinner no longer shows its loading text, whether the lookup ended with
		// a place or with none.
		waitFor(() -> !"Loading places..".equals(place.getText().toString()));
		return place.getText().toString();
	}

	private ThreadDao sentThread() {
		// A sent thread always finishes the screen. The next started intent carries the id of the
		// thread just stored.
		assertTrue(compose.isFinishing());
		Intent next = shadowOf(compose).getNextStartedActivity();
		return Providers.getSubscribedThreadManager(context).get(next.getStringExtra(DetailsActivityInvoker.THREAD_ID_EXTRA));
	}

	private void type(int id, String text) {
		((EditText) compose.findViewById(id)).setText(text);
	}

	/** The send item in the action bar. */
	private void send() {
		compose.findViewById(R.id.compose_send).performClick();
		// Idling after the click runs the work that send posts to the main looper before the
		// caller asserts.
		idle();
	}

	/**
	 * Returns the queued event types in queue order, unsorted, so callers compare with listOf
	 * directly.
	 */
	private List<String> queuedEvents() {
		List<String> events = new ArrayList<>();
		for (ClientEvent event : queued()) {
			events.add(event.getEvent());
		}
		return events;
	}

	/**
	 * Builds an ArrayList so that equals compares contents with the list from queuedEvents.
	 */
	private static List<String> listOf(String... items) {
		List<String> list = new ArrayList<>();
		for (String item : items) {
			list.add(item);
		}
		return list;
	}
}
