/*
 * Converts each reply event's reply into a ThreadReplyDao marked as received and stores the batch
 * with one add call.
 */
package com.dc.donut.client.inmessage;

import com.dc.donut.client.inmessage.db.SendStatus;
import com.dc.donut.client.inmessage.db.ThreadReplyDao;
import com.dc.donut.client.inmessage.db.ThreadReplyManager;
import com.dc.donut.model.ReplyEvent;

public class ReplyEventHandler implements IServerEventHandler<ReplyEvent> {
    private final ThreadReplyManager replyManager;

    public ReplyEventHandler(ThreadReplyManager replyManager) {
        this.replyManager = replyManager;
    }

    @Override
    public void handle(ReplyEvent... replyEvents) throws Exception {
        // The record array has the same length and order as the events, so replies are stored in
        // arrival order.
        ThreadReplyDao[] replyDaos = new ThreadReplyDao[replyEvents.length];
        for (int i = 0; i < replyEvents.length; i++) {
            replyDaos[i] = DataTransformer.transform(replyEvents[i].getReply(), SendStatus.received);
        }
        replyManager.add(replyDaos);
    }
}
