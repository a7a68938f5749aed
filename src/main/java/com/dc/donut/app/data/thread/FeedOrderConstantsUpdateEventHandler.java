/*
 * Applies feed-order-constants events from the server by handing each event's constants, together
 * with the stored context, to FeedOrderConstantsManager. The events are applied in array order, so
 * in a single call a later event is applied after an earlier one.
 */
package com.dc.donut.app.data.thread;

import android.content.Context;

import com.dc.donut.app.data.common.FeedOrderConstantsManager;
import com.dc.donut.client.inmessage.IServerEventHandler;
import com.dc.donut.model.FeedOrderConstantsUpdateEvent;

public class FeedOrderConstantsUpdateEventHandler implements IServerEventHandler<FeedOrderConstantsUpdateEvent> {
    private final Context context;

    public FeedOrderConstantsUpdateEventHandler(Context context) {
        this.context = context;
    }

    @Override
    public void handle(FeedOrderConstantsUpdateEvent... items) throws Exception {
        for (FeedOrderConstantsUpdateEvent item : items) {
            FeedOrderConstantsManager.updateConstants(context, item.getConstants());
        }
    }
}
