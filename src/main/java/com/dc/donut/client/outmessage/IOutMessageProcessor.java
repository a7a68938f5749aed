/*
 * Declares the outgoing-operation API of the client: each user action or sync request becomes one
 * call, mostly keyed by a thread id. Several calls take an optional IAuthProvider that replaces
 * the default identity for that one call. signOut hands back the built OutMessageDao instead of
 * returning nothing, and unfavoriting is split into a begin step and an end step.
 */
package com.dc.donut.client.outmessage;

import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.outmessage.db.OutMessageDao;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.Location;

import java.util.Map;

public interface IOutMessageProcessor {
	public abstract void reply(String threadId, String text, Location location,
			IAuthProvider overrideAuthProvider);

	public abstract ChatThread newThread(String text, Location location,
			Map<String, Integer> pollOptions, IAuthProvider overrideAuthProvider);

	public abstract void pollResponse(String threadId, String votedOption,
									  IAuthProvider overrideAuthProvider);

	public abstract void locationUpdate(Location loc, long mostRecentSyncedReplyTime);

	public abstract void signUp();

	public abstract void channelSetup();

	public abstract OutMessageDao signOut();

	public abstract void favorite(String threadId, IAuthProvider overrideAuthProvider);

	/**
	 * First half of unfavoriting; in OutMessageProcessor it unmutes the thread and lowers the
	 * local favorite count without sending the unfavorite event.
	 */
	public abstract void unfavoriteBegin(String threadId);

	public abstract void unfavoriteEnd(String threadId);

	public abstract void muteThread(String threadId);

	public abstract void unmuteThread(String threadId);

	public abstract void upvoteThread(String threadId);

	public abstract void downvoteThread(String threadId);

	public abstract void removeThreadVote(String threadId);

	public abstract void syncThreads(long time);

	public abstract void fullSync();

	public abstract void gcmRegistrationId(String regId);

	public abstract void flagThread(String threadId, String abuseReason);

	public abstract void flagReply(String threadId, String replyId,
			String abuseReason);

	public abstract String uniqueId();
}
