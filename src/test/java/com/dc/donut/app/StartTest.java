/*
 * Checks the first launch while signed out: the launcher entry is TitlesActivity, which finishes
 * at once and starts LoginActivity, whose two sign-in buttons are shown. It uses the context and
 * the launch helper inherited from AppTestSupport.
 */
package com.dc.donut.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.dc.donut.app.login.LoginActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class StartTest extends AppTestSupport {

	@Test
	public void signedOutLauncherShowsLogin() {
		Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		assertEquals(TitlesActivity.class.getName(), launch.getComponent().getClassName());
		TitlesActivity titles = launch(TitlesActivity.class, launch).get();
		assertTrue(titles.isFinishing());
		Intent next = shadowOf(titles).getNextStartedActivity();
		assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
		LoginActivity login = launch(LoginActivity.class, next).get();
		assertTrue(login.findViewById(R.id.fb_login_button).isShown());
		assertTrue(login.findViewById(R.id.google_login_button).isShown());
		// the second screen's analytics events are recorded once
		int resumed = 0;
		// Counts exact matches under the analytics log tag rather than testing for presence, so
		// both a missing and a repeated resume event fail the assertion.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Localytics")) {
			resumed += item.msg.equals("resumed LoginActivity") ? 1 : 0;
		}
		assertEquals(1, resumed);
	}
}
