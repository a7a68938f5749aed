/*
 * Turns client actions into outgoing events: each event is serialized to JSON inside an
 * OutMessageDao stamped with an event type, unique id, auth token and creation time, queued
 * through OutMessageManager, and OutMessageSender.start is called. Many operations then update
 * local stores at once, without waiting for the server: replies and threads are saved with
 * SendStatus.sending, reply and favorite counts are changed, and mute, vote and poll state is
 * recorded. Identity comes from an optional per-call auth provider, falling back to the injected
 * one. signOut builds its message but returns it unqueued.
 */
package com.dc.donut.client.outmessage;

import com.dc.donut.client.auth.IAuthProvider;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.DataTransformer;
import com.dc.donut.client.inmessage.db.MuteMappingDao;
import com.dc.donut.client.inmessage.db.MuteMappingManager;
import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.inmessage.db.PollResponseManager;
import com.dc.donut.client.inmessage.db.ReplyMappingDao;
import com.dc.donut.client.inmessage.db.ReplyMappingManager;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.client.inmessage.db.ThreadReplyManager;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusManager;
import com.dc.donut.client.outmessage.db.OutMessageDao;
import com.dc.donut.client.outmessage.db.OutMessageManager;
import com.dc.donut.model.AuthToken;
import com.dc.donut.model.ChannelSetupEvent;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ChatUser;
import com.dc.donut.model.DownvoteThreadEvent;
import com.dc.donut.model.FavoriteThreadEvent;
import com.dc.donut.model.FlagReplyEvent;
import com.dc.donut.model.FlagThreadEvent;
import com.dc.donut.model.FullSyncEvent;
import com.dc.donut.model.GcmRegisterEvent;
import com.dc.donut.model.Location;
import com.dc.donut.model.LocationUpdateEvent;
import com.dc.donut.model.MuteThreadEvent;
import com.dc.donut.model.NewThreadEvent;
import com.dc.donut.model.PollResponse;
import com.dc.donut.model.PollResponseEvent;
import com.dc.donut.model.RemoveThreadVoteEvent;
import com.dc.donut.model.ReplyEvent;
import com.dc.donut.model.SignOutEvent;
import com.dc.donut.model.SignUpEvent;
import com.dc.donut.model.SyncThreadsEvent;
import com.dc.donut.model.UnfavoriteThreadEvent;
import com.dc.donut.model.UnmuteThreadEvent;
import com.dc.donut.model.UpvoteThreadEvent;

import java.util.Date;
import java.util.Map;

public class OutMessageProcessor implements IOutMessageProcessor {
	private final OutMessageManager outMessageManager;
	private final IAuthProvider authProvider;
	private final OutMessageSender outMessageSender;
	private final ThreadReplyManager threadReplyManager;
	/**
	 * Local thread rows; used for reply and favorite counts, favorite flags and poll tallies.
	 */
	private final SubscribedThreadManager threadManager;
	private final ReplyMappingManager replyMappingManager;
	private final ThreadVoteStatusManager threadVoteStatusManager;
	private final MuteMappingManager muteMappingManager;
	private final PollResponseManager pollResponseManager;

	public OutMessageProcessor(OutMessageManager outMessageManager,
			IAuthProvider authProvider, OutMessageSender outMessageSender,
			ThreadReplyManager threadReplyManager,
			SubscribedThreadManager threadManager,
			ReplyMappingManager replyMappingManager,
			ThreadVoteStatusManager threadVoteStatusManager,
			MuteMappingManager muteMappingManager,
			PollResponseManager pollResponseManager) {
		this.outMessageManager = outMessageManager;
		this.authProvider = authProvider;
		this.outMessageSender = outMessageSender;
		this.threadReplyManager = threadReplyManager;
		this.threadManager = threadManager;
		this.replyMappingManager = replyMappingManager;
		this.threadVoteStatusManager = threadVoteStatusManager;
		this.muteMappingManager = muteMappingManager;
		this.pollResponseManager = pollResponseManager;
	}

	@Override
	public void reply(String threadId, String text, Location location,
			IAuthProvider overrideAuthProvider) {
		// The reply id and timestamp are made here, so the queued event and the local copy share
		// the same id.
		ChatThreadReply reply = new ChatThreadReply();
		reply.setFromUserId(userId(overrideAuthProvider));
		reply.setLocation(location);
		reply.setMsgText(text);
		reply.setThreadId(threadId);
		// uniqueId always uses the default provider, so the id prefix can differ from the override
		// user set as sender.
		reply.setReplyId(uniqueId());
		reply.setTimestamp(now());
		ReplyEvent replyEvent = new ReplyEvent();
		replyEvent.setReply(reply);
		publish(replyEvent, "reply", overrideAuthProvider);
		// fromUser is set only after publish has already serialized the event, so the sent JSON
		// carries just fromUserId while the local copy also gets name, email and provider.
		reply.setFromUser(fromUser(overrideAuthProvider));
		threadReplyManager.add(DataTransformer.transform(reply,
				SendStatus.sending));
		replyMappingManager.add(ReplyMappingDao.create(threadId));
		// Changes the local count now instead of waiting for the server to report the new reply.
		incrementReplyCount(threadId);
	}

	/**
	 * A thread missing from local storage is skipped; otherwise a count of 4 becomes 5 and the row
	 * is written back with add.
	 */
	private void incrementReplyCount(String threadId) {
		ThreadDao thread = threadManager.get(threadId);
		if (thread != null) {
			thread.setReplyCount(thread.getReplyCount() + 1);
			threadManager.add(thread);
		}
	}

	/**
	 * favorite passes 1 and unfavoriteBegin passes -1, so a count of 3 becomes 4 or 2; unknown
	 * threads are left alone.
	 */
	private void alterFavoriteCount(String threadId, int byValue) {
		ThreadDao thread = threadManager.get(threadId);
		if (thread != null) {
			thread.setFavoriteCount(thread.getFavoriteCount() + byValue);
			threadManager.add(thread);
		}
	}

	@Override
	public ChatThread newThread(String text, Location location,
			Map<String, Integer> pollOptions,
			IAuthProvider overrideAuthProvider) {
		ChatThread thread = new ChatThread();
		thread.setThreadId(uniqueId());
		// Each option is copied and also given a zero tally, e.g. options {"yes":1,"no":2} give
		// pollResult {"yes":0,"no":0}.
		if (pollOptions != null) {
			thread.getPollOptions().putAll(pollOptions);
			for (Map.Entry<String, Integer> pollOption : pollOptions
					.entrySet()) {
				thread.getPollResult().put(pollOption.getKey(), 0);
			}
		}
		ChatThreadReply threadStart = new ChatThreadReply();
		threadStart.setFromUserId(userId(overrideAuthProvider));
		threadStart.setLocation(location);
		threadStart.setMsgText(text);
		threadStart.setTimestamp(now());
		thread.setThreadStart(threadStart);
		thread.setUpdatedOn(now());
		thread.setIconUrl(null);
		thread.setScore(100);
		NewThreadEvent newThreadEvent = new NewThreadEvent();
		newThreadEvent.setThread(thread);
		publish(newThreadEvent, "newThread", overrideAuthProvider);
		// As in reply, full user details are added only after serialization, for the local copy.
		threadStart.setFromUser(fromUser(overrideAuthProvider));
		// The same thread is stored twice, once tagged "owner" and once "location", both marked as
		// sending.
		threadManager.add(DataTransformer.transform(thread,
				"owner", null, SendStatus.sending));
		threadManager.add(DataTransformer.transform(thread,
				"location", null, SendStatus.sending));
		return thread;
	}

	@Override
	public void pollResponse(String threadId, String votedOption,
							 IAuthProvider overrideAuthProvider) {
		PollResponse pollResponse = new PollResponse();
		pollResponse.setFromUserId(userId(overrideAuthProvider));
		pollResponse.setThreadId(threadId);
		pollResponse.setTimestamp(new Date().getTime());
		pollResponse.setVotedOption(votedOption);
		PollResponseEvent pollResponseEvent = new PollResponseEvent();
		pollResponseEvent.setPollResponse(pollResponse);
		publish(pollResponseEvent, "pollResponse", overrideAuthProvider);
		// Records which option this user chose and updates the thread's local tally.
		pollResponseManager.add(PollResponseDao.create(threadId, votedOption));
		threadManager.pollResponse(threadId, votedOption);
	}

	private ChatUser fromUser() {
		return fromUser(null);
	}

	/**
	 * The local provider variable is the resolved one, not the field; the provider name is the
	 * enum name of the token's provider.
	 */
	private ChatUser fromUser(IAuthProvider overrideAuthProvider) {
		IAuthProvider authProvider = getAuthProvider(overrideAuthProvider);
		ChatUser fromUser = new ChatUser();
		fromUser.setAuthProvider(authProvider.getAuthToken().getAuthProvider()
				.name());
		fromUser.setUserId(userId(authProvider));
		fromUser.setUserName(authProvider.getUserName());
		fromUser.setEmailId(authProvider.getEmailId());
		return fromUser;
	}

	@Override
	public void locationUpdate(Location loc, long mostRecentSyncedReplyTime) {
		LocationUpdateEvent locUpdate = new LocationUpdateEvent();
		locUpdate.setNewLocation(loc);
		locUpdate.setLastSyncTime(mostRecentSyncedReplyTime);
		publish(locUpdate, "locationUpdate", true, loc.getId(), null);
	}

	@Override
	public void signUp() {
		SignUpEvent signUpEvent = new SignUpEvent();
		// Sign-up always sends the default provider's user.
		signUpEvent.setUser(fromUser());
		publish(signUpEvent, "signUp");
	}

	@Override
	public void channelSetup() {
		ChannelSetupEvent channelSetupEvent = new ChannelSetupEvent();
		channelSetupEvent.setUserId(userId());
		publish(channelSetupEvent, "channelSetup");
	}

	@Override
	public OutMessageDao signOut() {
		SignOutEvent signOutEvent = new SignOutEvent();
		signOutEvent.setUserId(userId());
		return publish(signOutEvent, "signOut", false, null, null);
	}

	@Override
	public void favorite(String threadId,
			IAuthProvider overrideAuthProvider) {
		FavoriteThreadEvent favoriteThreadEvent = new FavoriteThreadEvent();
		favoriteThreadEvent.setThreadId(threadId);
		publish(favoriteThreadEvent, "favorite", overrideAuthProvider);
		threadManager.favorite(threadId);
		alterFavoriteCount(threadId, 1);
	}

	@Override
	public void unfavoriteBegin(String threadId) {
		// Sends an unmute event and lowers the local favorite count; the unfavorite event itself
		// is sent only by unfavoriteEnd.
		unmuteThread(threadId);
		alterFavoriteCount(threadId, -1);
	}

	@Override
	public void unfavoriteEnd(String threadId) {
		// Completes unfavoriteBegin by sending the event and clearing the local favorite flag.
		UnfavoriteThreadEvent unfavoriteThreadEvent = new UnfavoriteThreadEvent();
		unfavoriteThreadEvent.setThreadId(threadId);
		publish(unfavoriteThreadEvent, "unfavorite");
		threadManager.unfavorite(threadId);
	}

	@Override
	public void muteThread(String threadId) {
		MuteThreadEvent muteThreadEvent = new MuteThreadEvent();
		muteThreadEvent.setThreadId(threadId);
		publish(muteThreadEvent, "muteThread");
		muteMappingManager.add(MuteMappingDao.create(threadId));
	}

	@Override
	public void unmuteThread(String threadId) {
		UnmuteThreadEvent unmuteThreadEvent = new UnmuteThreadEvent();
		unmuteThreadEvent.setThreadId(threadId);
		publish(unmuteThreadEvent, "unmuteThread");
		muteMappingManager.delete(threadId);
	}

	@Override
	public void upvoteThread(String threadId) {
		UpvoteThreadEvent upvoteThreadEvent = new UpvoteThreadEvent();
		upvoteThreadEvent.setThreadId(threadId);
		publish(upvoteThreadEvent, "upvoteThread");
		// The stored vote status is derived from the same event that was published.
		threadVoteStatusManager.add(DataTransformer
				.transform(upvoteThreadEvent));
	}

	@Override
	public void downvoteThread(String threadId) {
		DownvoteThreadEvent downvoteThreadEvent = new DownvoteThreadEvent();
		downvoteThreadEvent.setThreadId(threadId);
		publish(downvoteThreadEvent, "downvoteThread");
		threadVoteStatusManager.add(DataTransformer
				.transform(downvoteThreadEvent));
	}

	@Override
	public void removeThreadVote(String threadId) {
		RemoveThreadVoteEvent removeThreadVoteEvent = new RemoveThreadVoteEvent();
		removeThreadVoteEvent.setThreadId(threadId);
		publish(removeThreadVoteEvent, "removeThreadVote");
		// Removing the vote deletes the local vote row for this thread.
		threadVoteStatusManager.delete(threadId);
	}

	@Override
	public void syncThreads(long lastSyncTime) {
		SyncThreadsEvent syncThreadsEvent = new SyncThreadsEvent();
		syncThreadsEvent.setLastSyncTime(lastSyncTime);
		publish(syncThreadsEvent, "syncThreads");
	}

	@Override
	public void fullSync() {
		FullSyncEvent fullSyncEvent = new FullSyncEvent();
		publish(fullSyncEvent, "fullSync");
	}

	@Override
	public void gcmRegistrationId(String regId) {
		GcmRegisterEvent event = new GcmRegisterEvent();
		event.setRegId(regId);
		publish(event, "gcmRegister");
	}

	@Override
	public void flagThread(String threadId, String abuseReason) {
		FlagThreadEvent event = new FlagThreadEvent();
		event.setThreadId(threadId);
		event.setFlagReason(abuseReason);
		publish(event, "flagThread");
	}

	@Override
	public void flagReply(String threadId, String replyId, String abuseReason) {
		FlagReplyEvent event = new FlagReplyEvent();
		event.setThreadId(threadId);
		event.setReplyId(replyId);
		event.setFlagReason(abuseReason);
		publish(event, "flagReply");
	}

	/**
	 * Shortest form: default identity, generated id, queued and sent.
	 */
	private OutMessageDao publish(Object event, String donutEvent) {
		return publish(event, donutEvent, null);
	}

	private OutMessageDao publish(Object event, String donutEvent,
			IAuthProvider overrideAuthProvider) {
		return publish(event, donutEvent, true, null, overrideAuthProvider);
	}

	/**
	 * Shared by every operation; only locationUpdate supplies an event id and only signOut turns
	 * sending off.
	 */
	private OutMessageDao publish(Object event, String donutEvent,
			boolean initiateSend, String eventId,
			IAuthProvider overrideAuthProvider) {
		OutMessageDao outMessage = new OutMessageDao();
		outMessage.setEventType(donutEvent);
		// With no id given, a fresh one from uniqueId is used.
		outMessage.setEventUniqueId(eventId == null ? uniqueId() : eventId);
		// The event is serialized now, so fields set on it after this call never reach the server.
		outMessage.setSerializedEvent(JsonFactory.serialize(event));
		// The token comes from the override provider when present, else the default one.
		outMessage.setAuthToken(getAuthProvider(overrideAuthProvider)
				.getAuthToken());
		outMessage.setCreatedOn(new Date());
		// Only when sending is requested is the message stored in the outgoing queue and the
		// sender started.
		if (initiateSend) {
			outMessageManager.add(outMessage);
			outMessageSender.start();
		}
		return outMessage;
	}

	private static long now() {
		return new Date().getTime();
	}

	/**
	 * Returns a unique id built from the user id, the current time and a
	 * random number.
	 */
	@Override
	public String uniqueId() {
		// The random part is 0 to 9999, e.g. user "abc", time 1500 and random 0.12345 give
		// "abc-1500-1234"; two ids in the same millisecond match only if that part repeats.
		return userId() + "-" + System.currentTimeMillis() + "-"
				+ (int) (Math.random() * 10000);
	}

	private String userId() {
		return userId(null);
	}

	/**
	 * Reads the user id from the token of the resolved provider.
	 */
	private String userId(IAuthProvider overrideAuthProvider) {
		AuthToken authToken = getAuthProvider(overrideAuthProvider)
				.getAuthToken();
		return authToken.getUserId();
	}

	/**
	 * A null override means the injected provider is used.
	 */
	private IAuthProvider getAuthProvider(IAuthProvider overrideAuthProvider) {
		return overrideAuthProvider == null ? authProvider
				: overrideAuthProvider;
	}
}
