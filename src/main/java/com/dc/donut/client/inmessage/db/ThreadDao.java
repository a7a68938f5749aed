/*
 * Stored form of a chat thread: message, counters, sender, timestamps, location, send status, poll
 * data, icon and score, with a column-name constant for each. It also holds a subscription list
 * that is created with the object and is never replaced. isPoll and getPollCount derive poll facts
 * from the option map and the result map.
 */
package com.dc.donut.client.inmessage.db;

import com.dc.donut.model.ChatUser;
import com.dc.donut.model.Location;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ThreadDao {

    /**
     * The row key "_id" and THREAD_ID are separate columns here, while ThreadSubscription uses
     * "_id" as its thread id column.
     */
    public static final String _ID = "_id";
    public static final String THREAD_ID = "THREAD_ID";
    public static final String MSG_TEXT = "MSG_TEXT";
    public static final String REPLY_COUNT = "REPLY_COUNT";
    public static final String VOTE_COUNT = "VOTE_COUNT";
    public static final String FAVORITE_COUNT = "FAVORITE_COUNT";
    public static final String FROM_USER_ID = "FROM_USER_ID";
    public static final String FROM_USER = "FROM_USER";
    public static final String CREATED_ON = "CREATED_ON";
    public static final String UPDATED_ON = "UPDATED_ON";
    public static final String LOCATION = "LOCATION";
    public static final String SEND_STATUS = "SEND_STATUS";
    public static final String POLL_OPTIONS = "POLL_OPTIONS";
    public static final String POLL_RESULT = "POLL_RESULT";
    public static final String ICON_URL = "ICON_URL";
    public static final String SCORE = "SCORE";

    private String threadId;
    private String msgText;
    private int replyCount;
    private int voteCount;
    private int favoriteCount;

    private String fromUserId;
    private ChatUser fromUser;

    private Date createdOn;
    private Date updatedOn;

    private Location location;

    private SendStatus sendStatus;

    /**
     * Both poll maps go from a string key to an integer. The setters accept null, but isPoll and
     * getPollCount read the maps directly, so those calls need non-null maps.
     */
    private Map<String, Integer> pollOptions;
    private Map<String, Integer> pollResult;

    private String iconUrl;

    private int score;

    /**
     * Final and created empty. getSubscriptions returns this same list, so callers add or remove
     * subscriptions through it.
     */
    private final List<ThreadSubscription> subscriptions = new ArrayList<ThreadSubscription>();

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getMsgText() {
        return msgText;
    }

    public void setMsgText(String msgText) {
        this.msgText = msgText;
    }

    public String getFromUserId() {
        return fromUserId;
    }

    public void setFromUserId(String fromUserId) {
        this.fromUserId = fromUserId;
    }

    public ChatUser getFromUser() {
        return fromUser;
    }

    public void setFromUser(ChatUser fromUser) {
        this.fromUser = fromUser;
    }

    public Date getCreatedOn() {
        return createdOn;
    }

    public void setCreatedOn(Date createdOn) {
        this.createdOn = createdOn;
    }

    public Date getUpdatedOn() {
        return updatedOn;
    }

    public void setUpdatedOn(Date updatedOn) {
        this.updatedOn = updatedOn;
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getVoteCount() {
        return voteCount;
    }

    public void setVoteCount(int voteCount) {
        this.voteCount = voteCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoCount) {
        this.favoriteCount = favoCount;
    }

    public List<ThreadSubscription> getSubscriptions() {
        return subscriptions;
    }

    /**
     * Scans the subscriptions in order and returns true at the first one whose type equals the
     * argument. An empty list gives false.
     */
    public boolean contains(String subscriptionType) {
        for (ThreadSubscription subscription : getSubscriptions())
            if (subscription.getSubscriptionType().equals(subscriptionType))
                return true;

        return false;
    }

    /**
     * A thread counts as a poll when it has at least one poll option. pollOptions must be non-null
     * here.
     */
    public boolean isPoll() {
        return !pollOptions.isEmpty();
    }

    /**
     * Adds up every count in the poll result. For example, {a=3, b=5} gives 8, and an empty map
     * gives 0. A null value in the map would fail when unboxed.
     */
    public int getPollCount() {
        int count = 0;
        for (int value : pollResult.values()) count += value;
        return count;
    }

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }

    public Map<String, Integer> getPollOptions() {
        return pollOptions;
    }

    public void setPollOptions(Map<String, Integer> pollOptions) {
        this.pollOptions = pollOptions;
    }

    public Map<String, Integer> getPollResult() {
        return pollResult;
    }

    public void setPollResult(Map<String, Integer> pollResult) {
        this.pollResult = pollResult;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
