package com.dc.donut.app.images;

import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.R;
import com.dc.donut.app.UiHelper;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.model.AuthProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Job 20: user pictures through the app's Picasso. Facebook and Google can't be reached from here:
 * the JVM's proxy is a local server that refuses every outside request (and records it), and serves
 * the picture files a test stores as resolved URLs (local addresses bypass the proxy).
 */
public class ProfilePictureTest extends AppTestSupport {

	/**
	 * Host and port properties alternate, so the setup loop gives even indexes the host and odd
	 * indexes the port.
	 */
	private static final String[] PROXY = {"http.proxyHost", "http.proxyPort", "https.proxyHost", "https.proxyPort"};
	/**
	 * Synchronized because the server thread adds to it while the test thread reads it.
	 */
	private final List<String> requests = Collections.synchronizedList(new ArrayList<>());
	/**
	 * Holds the values from before the test, with null where a property was unset, so
	 * restoreNetwork knows to clear rather than set it.
	 */
	private final String[] savedProxy = new String[PROXY.length];
	private ServerSocket server;
	private IAuthProvider me;
	private Uri myPicture;

	@Before
	public void offlineWithALocalPictureServer() throws IOException {
		// Port 0 takes any free port on the loopback address, with a backlog of 50.
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread thread = new Thread(() -> {
			// Connections are served one at a time, and each is answered and closed before the
			// next accept.
			while (!server.isClosed()) {
				try (Socket socket = server.accept()) {
					answer(socket.getInputStream(), socket.getOutputStream());
				} catch (IOException closed) {
					// the test is over
				}
			}
		});
		// A daemon thread cannot keep the JVM alive; closing the server in restoreNetwork makes
		// accept throw, which ends the loop.
		thread.setDaemon(true);
		thread.start();
		for (int i = 0; i < PROXY.length; i++) {
			savedProxy[i] = System.getProperty(PROXY[i]);
			System.setProperty(PROXY[i], i % 2 == 0 ? "127.0.0.1" : String.valueOf(server.getLocalPort()));
		}
		me = new DonutAuthManager.IAuthProviderImpl("Ann", "42", "token", AuthProvider.facebook, "ann@example.com");
		DonutAuthManager.setAuthProvider(me, context);
		// The unresolved picture URI for this user, which is the key for the stored resolved URL
		// and its expiry.
		myPicture = Uri.parse(UserInfoManager.getImageUrl(me));
	}

	@After
	public void restoreNetwork() throws IOException {
		server.close();
		for (int i = 0; i < PROXY.length; i++) {
			if (savedProxy[i] == null) {
				System.clearProperty(PROXY[i]);
			} else {
				System.setProperty(PROXY[i], savedProxy[i]);
			}
		}
	}

	@Test
	public void drawerShowsTheCachedPictureWithoutAskingFacebook() throws Exception {
		// The expiry is in epoch seconds and one day ahead, so the stored URL counts as current.
		long tomorrow = System.currentTimeMillis() / 1000 + 86400;
		Providers.getUserInfoManager(context).addImageResourceUrl(myPicture, picture("/42.png"), tomorrow);

		View header = drawerHeader();
		ImageView image = (ImageView) header.findViewById(R.id.drawer_self_profile_image);
		// Waits until the drawable no longer comes from the placeholder resource, which means the
		// loaded picture has been set.
		waitFor(() -> shadowOf(image.getDrawable()).getCreatedFromResId() != R.drawable.donut_image_user_placeholder);

		// Only the local file was requested, so no request for an outside host reached the proxy.
		assertEquals(Arrays.asList("GET /42.png"), requests);
		assertEquals("Ann", ((TextView) header.findViewById(R.id.drawer_self_user_name)).getText().toString());
	}

	@Test
	public void withNothingCachedAndNoNetworkThePlaceholderStays() throws Exception {
		View header = drawerHeader();
		try {
			// With nothing stored, resolving needs graph.facebook.com; its CONNECT gets a 502, so
			// the load fails with an IOException wrapped by the Future.
			fetch(myPicture);
			fail("no picture without network");
		} catch (ExecutionException e) {
			assertTrue(e.getCause() instanceof IOException);
		}
		idle();

		ImageView image = (ImageView) header.findViewById(R.id.drawer_self_profile_image);
		assertEquals(R.drawable.donut_image_user_placeholder, shadowOf(image.getDrawable()).getCreatedFromResId());
		assertTrue(requests.contains("CONNECT graph.facebook.com:443"));
		// A failed resolve stores no URL.
		assertNull(Providers.getUserInfoManager(context).getImageResourceUrl(myPicture));
	}

	@Test
	public void expiredUrlIsResolvedAgainAndOwnPictureExpiresWithinHalfAnHour() throws Exception {
		UserInfoManager users = Providers.getUserInfoManager(context);
		long now = System.currentTimeMillis() / 1000;
		Uri friend = Uri.parse("google://7");
		// Stored with an expiry one second in the past. The recorded requests show that a new
		// resolve is tried through the proxy first and refused, and that the stored local URL is
		// then fetched and returns a bitmap.
		users.addImageResourceUrl(friend, picture("/7.png"), now - 1);
		assertTrue(users.isImageResourceUrlExpired(friend));

		assertNotNull(fetch(friend));
		assertEquals(Arrays.asList("CONNECT www.googleapis.com:443", "GET /7.png"), requests);

		users.addImageResourceUrl(friend, picture("/7.png"), now + 3600);
		// A friend's URL keeps the expiry it was given.
		assertEquals(now + 3600, storedExpiry(friend));
		users.addImageResourceUrl(myPicture, picture("/42.png"), now + 3600);
		// The user's own picture is held to half an hour, 1800 s from now, with one second allowed
		// for the clock ticking between reading now and storing.
		assertEquals(now + 1800, storedExpiry(myPicture), 1);
		assertFalse(users.isImageResourceUrlExpired(myPicture));
	}

	private View drawerHeader() {
		// Inflated without a parent; populateDrawerHeader fills it in for the signed-in user, and
		// idle runs the work that it posted.
		View header = LayoutInflater.from(context).inflate(R.layout.drawer_header_view, null);
		UiHelper.populateDrawerHeader(header, context, me);
		idle();
		return header;
	}

	/** Picasso's synchronous load: off the main thread, which must run meanwhile (Picasso posts to it). */
	private Bitmap fetch(Uri uri) throws Exception {
		// A new executor is made for each call and shut down in finally, so no worker thread
		// outlives the call.
		ExecutorService worker = Executors.newSingleThreadExecutor();
		try {
			Future<Bitmap> bitmap = worker.submit(() -> Providers.getPicasso(context).load(uri).get());
			// Polling isDone instead of blocking on get keeps the main looper moving while the
			// worker waits; after about five seconds waitFor fails the test.
			waitFor(bitmap::isDone);
			// A failed load is rethrown as an ExecutionException that carries the cause, which the
			// no-network test checks.
			return bitmap.get();
		} finally {
			worker.shutdown();
		}
	}

	private long storedExpiry(Uri user) {
		// UserInfoManager splits the URI into its user id and provider, the two key columns of
		// USERS_INFO.
		try (Cursor cursor = Providers.getSqLiteOpenHelper(context).getReadableDatabase().rawQuery(
				"SELECT IMAGE_EXPIRY FROM USERS_INFO WHERE USER_ID = ? AND AUTH_PROVIDER = ?",
				new String[] {UserInfoManager.getUserId(user), UserInfoManager.getProvider(user).name()})) {
			// Fails the test if no row was stored for the user.
			assertTrue(cursor.moveToNext());
			return cursor.getLong(0);
		}
	}

	private String picture(String path) {
		// An absolute loopback URL, reached without the proxy and served by answer.
		return "http://127.0.0.1:" + server.getLocalPort() + path;
	}

	/** Records the request line; serves a small PNG for a local path, refuses anything else. */
	private void answer(InputStream in, OutputStream out) throws IOException {
		StringBuilder head = new StringBuilder();
		// Reads one byte at a time up to the blank line that ends the headers; if the stream
		// closes first it returns without a reply, and any body is ignored.
		while (!head.toString().endsWith("\r\n\r\n")) {
			int c = in.read();
			if (c < 0) {
				return;
			}
			head.append((char) c);
		}
		// The request line up to " HTTP/", such as "GET /42.png" or "CONNECT
		// graph.facebook.com:443".
		String line = head.substring(0, head.indexOf(" HTTP/"));
		requests.add(line);
		// Only a GET for a path gets a picture; a proxied absolute GET starts "GET http" and, like
		// CONNECT, gets a 502.
		if (line.startsWith("GET /")) {
			ByteArrayOutputStream png = new ByteArrayOutputStream();
			// Each answer encodes a new 8x8 PNG; Content-Length is its byte count, and Connection:
			// close matches the server closing the socket after one reply.
			ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", png);
			out.write(("HTTP/1.1 200 OK\r\nContent-Type: image/png\r\nContent-Length: " + png.size()
					+ "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
			png.writeTo(out);
		} else {
			out.write("HTTP/1.1 502 Bad Gateway\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
		}
		out.flush();
	}

	/** Picasso's own threads wait on the device clock (batching, retries): it moves on as they are waited for. */
	private static void waitFor(BooleanSupplier condition) throws InterruptedException {
		// Up to 250 rounds, each moving the main looper's clock by 20 ms and sleeping 20 ms of
		// real time, about five seconds in all; moving the clock lets delayed posts run.
		for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(condition.getAsBoolean());
	}
}
