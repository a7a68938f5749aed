/*
 * Static, stateless conversions between the wire model and storage: incoming threads, replies,
 * notifications and sync events become daos, and a queued OutMessageDao becomes the ClientEvent
 * that is sent. Each method builds a new object and copies fields one by one, so a field added to
 * a model reaches storage only once it is copied here. Vote statuses from single vote events and
 * from the sync map use the same strings, so both paths store identical rows.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.MuteMappingDao;
import com.dc.donut.client.inmessage.db.NotificationDao;
import com.dc.donut.client.inmessage.db.PollResponseDao;
import com.dc.donut.client.inmessage.db.ReplyMappingDao;
import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadDao;
import com.dc.donut.client.inmessage.db.ThreadReplyDao;
import com.dc.donut.client.inmessage.db.ThreadSubscription;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusDao;
import com.dc.donut.client.outmessage.db.OutMessageDao;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.DownvoteThreadEvent;
import com.dc.donut.model.MuteMappingSyncEvent;
import com.dc.donut.model.Notification;
import com.dc.donut.model.PollResponseMappingSyncEvent;
import com.dc.donut.model.ReplyMappingSyncEvent;
import com.dc.donut.model.ThreadVotesMappingSyncEvent;
import com.dc.donut.model.UpvoteThreadEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Converts model objects into the daos the managers store, and stored out messages into the events
 * that are sent. Timestamps in milliseconds become Dates.
 */
public class DataTransformer {

    /**
     * The thread's text, author, creation time and location come from its threadStart. No
     * subscription is attached.
     */
    public static ThreadDao transform(ChatThread thread, SendStatus sendStatus) {
        // threadStart is dereferenced directly, so a ChatThread without one throws
        // NullPointerException.
        ChatThreadReply threadStart = thread.getThreadStart();
        ThreadDao dao = new ThreadDao();
        dao.setThreadId(thread.getThreadId());
        dao.setMsgText(threadStart.getMsgText());
        dao.setFromUserId(threadStart.getFromUserId());
        dao.setFromUser(threadStart.getFromUser());
        dao.setCreatedOn(new Date(threadStart.getTimestamp()));
        dao.setLocation(threadStart.getLocation());
        // updatedOn comes from the thread itself, not from its threadStart, so it can differ from
        // createdOn.
        dao.setUpdatedOn(new Date(thread.getUpdatedOn()));
        dao.setReplyCount(thread.getReplyCount());
        dao.setFavoriteCount(thread.getFavoriteCount());
        dao.setPollOptions(thread.getPollOptions());
        dao.setPollResult(thread.getPollResult());
        dao.setIconUrl(thread.getIconUrl());
        dao.setScore(thread.getScore());
        // sendStatus is stored as given; this method never chooses it.
        dao.setSendStatus(sendStatus);
        return dao;
    }

    /**
     * As above, with one subscription of the given type and batch id (which may be null).
     */
    public static ThreadDao transform(ChatThread thread, String subscriptionType, String batchId, SendStatus sendStatus) {
        ThreadDao dao = transform(thread, sendStatus);
        ThreadSubscription subscription = new ThreadSubscription();
        subscription.setThreadId(thread.getThreadId());
        subscription.setSubscriptionType(subscriptionType);
        subscription.setBatchId(batchId);
        // Adds to the list that getSubscriptions returns, so a ThreadDao must start with a mutable
        // subscriptions list; the subscription repeats the thread id.
        dao.getSubscriptions().add(subscription);
        return dao;
    }

    public static ThreadReplyDao transform(ChatThreadReply reply, SendStatus sendStatus) {
        ThreadReplyDao dao = new ThreadReplyDao();
        // A reply keeps its own threadId and replyId, so it can be matched back to its thread.
        dao.setThreadId(reply.getThreadId());
        dao.setReplyId(reply.getReplyId());
        dao.setMsgText(reply.getMsgText());
        dao.setFromUserId(reply.getFromUserId());
        dao.setFromUser(reply.getFromUser());
        dao.setCreatedOn(new Date(reply.getTimestamp()));
        dao.setSendStatus(sendStatus);
        return dao;
    }

    /**
     * messageMarker and postMessageMarker become the text markers; the result is unread.
     */
    public static NotificationDao transform(Notification notification) {
        NotificationDao dao = new NotificationDao();
        dao.setNotifId(notification.getNotifId());
        dao.setThreadId(notification.getThreadId());
        dao.setNotifTextMarker(notification.getMessageMarker());
        dao.setNotifText(notification.getMessage());
        dao.setPostNotifTextMarker(notification.getPostMessageMarker());
        dao.setFromUser(notification.getFromUser());
        dao.setCreatedOn(new Date(notification.getTimestamp()));
        // 0 marks the notification unread; every transformed notification starts that way.
        dao.setIsRead(0);
        return dao;
    }

    /**
     * Copies the fields the two share; timetoken is left at 0, as when the event is read from
     * storage.
     */
    public static ClientEvent transform(OutMessageDao outMessage) {
        // The token stored with the out message is reused, so the event is sent under the identity
        // it was queued with, not the current user's.
        ClientEvent clientEvent = new ClientEvent();
        clientEvent.setEvent(outMessage.getEventType());
        clientEvent.setEventUniqueId(outMessage.getEventUniqueId());
        clientEvent.setSerializedEvent(outMessage.getSerializedEvent());
        clientEvent.setAuthToken(outMessage.getAuthToken());
        return clientEvent;
    }

    /**
     * The vote status is the event name, "upvoteThread".
     */
    public static ThreadVoteStatusDao transform(UpvoteThreadEvent event) {
        // The same string that ThreadVotesMappingSyncEvent maps to, so a live vote and a synced
        // vote store the same status.
        return voteStatus(event.getThreadId(), "upvoteThread");
    }

    /**
     * The vote status is the event name, "downvoteThread".
     */
    public static ThreadVoteStatusDao transform(DownvoteThreadEvent event) {
        return voteStatus(event.getThreadId(), "downvoteThread");
    }

    public static List<ThreadVoteStatusDao> transform(ThreadVotesMappingSyncEvent event) {
        List<ThreadVoteStatusDao> daos = new ArrayList<ThreadVoteStatusDao>();
        // One dao per map entry, in the HashMap's iteration order, and an empty map gives an empty
        // list. Example: {"t1": "upvoteThread"} gives one dao with threadId t1 and that status.
        for (Map.Entry<String, String> vote : event.getVotes().entrySet()) {
            daos.add(voteStatus(vote.getKey(), vote.getValue()));
        }
        return daos;
    }

    public static List<ReplyMappingDao> transform(ReplyMappingSyncEvent event) {
        List<ReplyMappingDao> daos = new ArrayList<ReplyMappingDao>();
        // Each thread id becomes one ReplyMappingDao; a repeated id gives repeated daos, and the
        // list follows the order of getReplies.
        for (String threadId : event.getReplies()) {
            daos.add(ReplyMappingDao.create(threadId));
        }
        return daos;
    }

    public static List<MuteMappingDao> transform(MuteMappingSyncEvent event) {
        List<MuteMappingDao> daos = new ArrayList<MuteMappingDao>();
        // Same shape as the reply mappings: one MuteMappingDao per thread id, with duplicates
        // kept.
        for (String threadId : event.getMutes()) {
            daos.add(MuteMappingDao.create(threadId));
        }
        return daos;
    }

    /**
     * One dao per thread id to voted option entry.
     */
    public static List<PollResponseDao> transform(PollResponseMappingSyncEvent event) {
        List<PollResponseDao> daos = new ArrayList<PollResponseDao>();
        // The key is the thread id and the value the voted option, so {"t1": "a"} gives
        // PollResponseDao.create("t1", "a").
        for (Map.Entry<String, String> poll : event.getPolls().entrySet()) {
            daos.add(PollResponseDao.create(poll.getKey(), poll.getValue()));
        }
        return daos;
    }

    /**
     * Shared by the single-vote and sync paths, so both build their daos the same way.
     */
    private static ThreadVoteStatusDao voteStatus(String threadId, String voteStatus) {
        ThreadVoteStatusDao dao = new ThreadVoteStatusDao();
        dao.setThreadId(threadId);
        dao.setVoteStatus(voteStatus);
        return dao;
    }
}
