/*
 * Drives VoteButtons through clicks on two ToggleButtons and, after each click, checks both
 * checked states and the vote stored by ThreadVoteStatusManager. The buttons are rebuilt from the
 * stored row to show that the state they start in comes from storage. At the end the outgoing
 * queue must hold one event per change.
 */
package com.dc.donut.app.data.threadvote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.ToggleButton;

import com.dc.donut.app.AppTestSupport;
import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusDao;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusManager;
import com.dc.donut.model.AuthProvider;
import com.dc.donut.model.ClientEvent;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** Job 21: an up and a down toggle, at most one checked, each change queued and stored. */
public class VoteButtonsTest extends AppTestSupport {

	@Test
	public void atMostOneVoteAndEachChangeQueued() {
		GlobalInitializer.initialize();
		signIn(AuthProvider.google);
		ThreadVoteStatusManager votes = Providers.getThreadVoteStatusManager(context);
		ThreadVoteStatusDao downvoted = new ThreadVoteStatusDao();
		downvoted.setThreadId("t1");
		downvoted.setVoteStatus("downvoteThread");
		ToggleButton up = new ToggleButton(context);
		ToggleButton down = new ToggleButton(context);
		// The stored downvote passed in sets the starting state: down checked, up unchecked.
		new VoteButtons("t1", up, down, downvoted, Providers.getOutMessageProcessor(context));
		assertTrue(down.isChecked() && !up.isChecked());

		// Clicking up while down is checked swaps both buttons and overwrites the stored status.
		up.performClick();
		assertTrue(up.isChecked() && !down.isChecked());
		assertEquals("upvoteThread", votes.get("t1").getVoteStatus());

		// the buttons built again from the stored vote
		up = new ToggleButton(context);
		down = new ToggleButton(context);
		new VoteButtons("t1", up, down, votes.get("t1"), Providers.getOutMessageProcessor(context));
		assertTrue(up.isChecked() && !down.isChecked());
		// Clicking the checked button again clears both buttons and deletes the stored row, so get
		// returns null.
		up.performClick();
		assertFalse(up.isChecked() || down.isChecked());
		assertNull(votes.get("t1"));
		down.performClick();
		assertTrue(down.isChecked() && !up.isChecked());
		assertEquals("downvoteThread", votes.get("t1").getVoteStatus());

		// a thread with no stored vote yet
		up = new ToggleButton(context);
		down = new ToggleButton(context);
		// No row exists for t2 yet, so the value passed in is whatever the manager returns for a
		// missing thread.
		new VoteButtons("t2", up, down, votes.get("t2"), Providers.getOutMessageProcessor(context));
		up.performClick();
		assertEquals("upvoteThread", votes.get("t2").getVoteStatus());

		List<String> queued = new ArrayList<>();
		// Four changes give four events: the upvote and removal on t1, the downvote on t1, and the
		// upvote on t2; queued() comes from AppTestSupport.
		for (ClientEvent event : queued()) {
			queued.add(event.getEvent());
		}
		// rows queued in the same millisecond have no order
		Collections.sort(queued);
		assertEquals(Arrays.asList("downvoteThread", "removeThreadVote", "upvoteThread", "upvoteThread"), queued);
	}
}
