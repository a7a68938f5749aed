/*
 * Sends BOOT_COMPLETED three times with more state each time, first signed out, then signed in,
 * then with a stored location, and after each boot drains the queues of started and stopped
 * services. A second test opens LoginActivity and polls for the network-unavailable toast.
 */
package com.dc.donut.app.global;

import android.app.Application;
import android.content.Intent;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.R;
import com.dc.donut.app.inmessage.InMessageService;
import com.dc.donut.app.location.LocationListenerService;
import com.dc.donut.app.login.LoginActivity;
import com.dc.donut.app.outmessage.OutMessageService;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.Location;

import org.junit.Test;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Job 18 (boot) and job 17 (network status). */
public class BootAndNetworkTest extends AppTestSupport {


	@Test
	public void bootStartsThenStopsTheBackgroundServices() {
		// Each boot stops these two services whatever the sign-in state, which is why the same
		// list is expected all three times.
		List<String> stops = Arrays.asList(LocationListenerService.class.getName(), InMessageService.class.getName());

		boot();
		// Signed out, no service is started.
		assertEquals(Arrays.asList(), started());
		assertEquals(stops, stopped());

		signIn(AuthProvider.google);
		boot();
		// Signed in without a location, only InMessageService starts.
		assertEquals(Arrays.asList(InMessageService.class.getName()), started());
		assertEquals(stops, stopped());

		Location home = new Location();
		home.setLatitude(40.0);
		home.setLongitude(-74.0);
		DonutLocationManager.setAutoLocation(home, context);
		// With a location stored as well, the location listener and OutMessageService also start,
		// in the order listed.
		boot();
		assertEquals(Arrays.asList(InMessageService.class.getName(), LocationListenerService.class.getName(),
				OutMessageService.class.getName()), started());
		assertEquals(stops, stopped());
	}

	@Test
	public void aScreenToastsWhenThereIsNoNetwork() throws Exception {
		launch(LoginActivity.class, new Intent(context, LoginActivity.class));

		String message = context.getString(R.string.network_unavailable);
		// Polls up to 250 times with a 20 ms sleep, about five seconds, running the main looper
		// each time, so a toast posted after launch returns still gets shown.
		for (int i = 0; i < 250 && !message.equals(ShadowToast.getTextOfLatestToast()); i++) {
			idle();
			Thread.sleep(20);
		}
		assertEquals(message, ShadowToast.getTextOfLatestToast());
	}

	private void boot() {
		// The intent names no component, so it reaches the receivers registered for the action;
		// idle runs their delivery on the main looper.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		idle();
	}

	private List<String> started() {
		ShadowApplication application = shadowOf((Application) context);
		List<String> names = new ArrayList<>();
		// Each read removes the entry from the queue, so every list holds only what happened since
		// the last read.
		for (Intent intent; (intent = application.getNextStartedService()) != null; ) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}

	private List<String> stopped() {
		ShadowApplication application = shadowOf((Application) context);
		List<String> names = new ArrayList<>();
		for (Intent intent; (intent = application.getNextStoppedService()) != null; ) {
			names.add(intent.getComponent().getClassName());
		}
		return names;
	}
}
