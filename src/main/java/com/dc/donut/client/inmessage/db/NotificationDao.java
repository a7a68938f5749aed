/*
 * Plain record for one stored notification. It holds a string constant naming the storage column
 * for each of its eight fields. Getters and setters only store and return values, with no checks,
 * so nulls pass through unchanged.
 */
package com.dc.donut.client.inmessage.db;

import com.dc.donut.model.ChatUser;

import java.util.Date;

public class NotificationDao {

    /**
     * The id column is named "_id", while every other column name is an upper-case name of its own
     * field.
     */
    public static final String NOTIF_ID = "_id";
    public static final String THREAD_ID = "THREAD_ID";
    public static final String NOTIF_TEXT_MARKER = "NOTIF_TEXT_MARKER";
    public static final String POST_NOTIF_TEXT_MARKER = "POST_NOTIF_TEXT_MARKER";
    public static final String NOTIF_TEXT = "NOTIF_TEXT";
    public static final String FROM_USER = "FROM_USER";
    public static final String CREATED_ON = "CREATED_ON";
    public static final String IS_READ = "IS_READ";

    private String notifId;
    private String threadId;
    private String notifTextMarker;
    private String postNotifTextMarker;
    private String notifText;
    /**
     * The sender is held as a whole ChatUser object, not as a user id.
     */
    private ChatUser fromUser;
    private Date createdOn;
    /**
     * Read state is an int rather than a boolean. This class only stores and returns the value, so
     * the meaning of each number is set by whatever code writes it.
     */
    private int isRead;

    public String getNotifId() {
        return notifId;
    }

    public void setNotifId(String notifId) {
        this.notifId = notifId;
    }

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getNotifTextMarker() {
        return notifTextMarker;
    }

    public void setNotifTextMarker(String notifTextMarker) {
        this.notifTextMarker = notifTextMarker;
    }

    public String getPostNotifTextMarker() {
        return postNotifTextMarker;
    }

    public void setPostNotifTextMarker(String postNotifTextMarker) {
        this.postNotifTextMarker = postNotifTextMarker;
    }

    public String getNotifText() {
        return notifText;
    }

    public void setNotifText(String notifText) {
        this.notifText = notifText;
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

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }
}
