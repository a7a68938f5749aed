/*
 * Links a thread id to a subscription type and a batch id. ThreadDao.contains matches records
 * against the subscription type with equals.
 */
package com.dc.donut.client.inmessage.db;

public class ThreadSubscription {

    /**
     * Here the thread id itself is stored in the "_id" column.
     */
    public static final String THREAD_ID = "_id";
    public static final String SUBS_TYPE = "SUBS_TYPE";
    public static final String BATCH_ID = "BATCH_ID";

    private String threadId;
    private String subscriptionType;
    /**
     * SubscribedThreadManager.getAll accepts a batch id alongside the type.
     */
    private String batchId;

    public String getThreadId() {
        return threadId;
    }

    public void setThreadId(String threadId) {
        this.threadId = threadId;
    }

    public String getSubscriptionType() {
        return subscriptionType;
    }

    public void setSubscriptionType(String subscriptionType) {
        this.subscriptionType = subscriptionType;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }
}
