/*
 * Stored form of one reply within a thread, with a column-name constant for each of its seven
 * fields. The reply id uses the "_id" column and the thread id sits in its own column.
 * ThreadReplyManager addresses a single reply by thread id together with reply id, and all replies
 * of a thread by thread id alone. Getters and setters only store and return values.
 */
package com.dc.donut.client.inmessage.db;

import com.dc.donut.model.ChatUser;

import java.util.Date;

public class ThreadReplyDao {

    public static final String THREAD_ID = "THREAD_ID";
    /**
     * Unlike in ThreadDao, the "_id" column here holds the reply id, not a row key beside it.
     */
    public static final String REPLY_ID = "_id";
    public static final String MSG_TEXT = "MSG_TEXT";
    public static final String FROM_USER_ID = "FROM_USER_ID";
    public static final String FROM_USER = "FROM_USER";
    public static final String CREATED_ON = "CREATED_ON";
    public static final String SEND_STATUS = "SEND_STATUS";

    private String threadId;
    private String replyId;
    private String msgText;
    private String fromUserId;
    /**
     * As in ThreadDao, both the sender id and the full ChatUser are kept.
     */
    private ChatUser fromUser;
    private Date createdOn;
    /**
     * Starts out as whatever the writer sets. ThreadReplyManager.markSent takes the thread id and
     * reply id of the reply to update.
     */
    private SendStatus sendStatus;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getReplyId() {
        return replyId;
    }

    public void setReplyId(String replyId) {
        this.replyId = replyId;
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

    public SendStatus getSendStatus() {
        return sendStatus;
    }

    public void setSendStatus(SendStatus sendStatus) {
        this.sendStatus = sendStatus;
    }
}
