/*
 * Holds one chat thread as carried in the thread events: its id, the reply that opens it, reply
 * and favorite counts, an icon link, an update time, a score and its poll data. All fields are
 * plain values with no checks, and the two poll maps are created once and changed in place through
 * their getters.
 */
package com.dc.donut.model;

import java.util.HashMap;
import java.util.Map;

public class ChatThread {
    /**
     * Final and without a setter, so the map is never null and callers fill or read it through the
     * returned reference; each key maps to an Integer, which may be null.
     */
    private final Map<String, Integer> pollOptions = new HashMap<String, Integer>();
    private final Map<String, Integer> pollResult = new HashMap<String, Integer>();
    private String threadId;
    /**
     * The opening reply, null until set.
     */
    private ChatThreadReply threadStart;
    private int replyCount;
    private int favoriteCount;
    private String iconUrl;
    private long updatedOn;
    private int score;

    public Map<String, Integer> getPollOptions() {
        return pollOptions;
    }

    public Map<String, Integer> getPollResult() {
        return pollResult;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public ChatThreadReply getThreadStart() {
        return threadStart;
    }

    public void setThreadStart(ChatThreadReply threadStart) {
        this.threadStart = threadStart;
    }

    public int getReplyCount() {
        return replyCount;
    }

    public void setReplyCount(int replyCount) {
        this.replyCount = replyCount;
    }

    public int getFavoriteCount() {
        return favoriteCount;
    }

    public void setFavoriteCount(int favoriteCount) {
        this.favoriteCount = favoriteCount;
    }

    public String getIconUrl() {
        return iconUrl;
    }

    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    
    public long getUpdatedOn() {
        return updatedOn;
    }

    
    public void setUpdatedOn(long updatedOn) {
        this.updatedOn = updatedOn;
    }

    public int getScore() {
        return score;
    }

    public void setScore(int score) {
        this.score = score;
    }
}
