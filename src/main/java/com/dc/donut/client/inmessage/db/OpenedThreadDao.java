/*
 * Records when a thread was opened and whether it should be shown bold, with column-name constants
 * for its three fields. Both create factories set openedOn to the current time, so a record
 * carries the moment it was built, not a time passed in.
 */
package com.dc.donut.client.inmessage.db;

import java.util.Date;

public class OpenedThreadDao {

    public static final String THREAD_ID = "THREAD_ID";
    public static final String OPENED_ON = "OPENED_ON";
    public static final String SHOULD_BOLD = "SHOULD_BOLD";

    private String threadId;
    private Date openedOn;
    private boolean shouldBold;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public Date getOpenedOn() {
        return openedOn;
    }

    public void setOpenedOn(Date openedOn) {
        this.openedOn = openedOn;
    }

    public boolean isShouldBold() {
        return shouldBold;
    }

    public void setShouldBold(boolean shouldBold) {
        this.shouldBold = shouldBold;
    }

    /**
     * The string is parsed with Boolean.valueOf, so "true" in any letter case gives true, and null
     * or any other text gives false.
     */
    public static OpenedThreadDao create(String threadId, String shouldBold) {
        return create(threadId, Boolean.valueOf(shouldBold));
    }

    public static OpenedThreadDao create(String threadId, boolean shouldBold) {
        OpenedThreadDao openedThreadDao = new OpenedThreadDao();
        openedThreadDao.setThreadId(threadId);
        openedThreadDao.setShouldBold(shouldBold);
        openedThreadDao.setOpenedOn(new Date());

        return openedThreadDao;
    }
}
