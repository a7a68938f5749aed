/*
 * Drains the stored queue of outgoing client events on the IntentService worker thread. Each run
 * reads every stored event through the provider and hands it to a sender that blocks until the
 * broker answers. On success the row is deleted, and new-thread and reply events also mark the
 * matching local thread or reply as sent. A run stops at the first event that fails all retries,
 * so later events are not tried in that run. The dataPresent flag is set at the end of each intent
 * and read in onDestroy to schedule another start five minutes later; removing the app's task arms
 * an alarm to restart the service after ten seconds.
 */
package com.dc.donut.app.outmessage;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.util.Log;

import com.dc.donut.app.data.common.Providers;
import com.dc.donut.app.data.outmessage.OutMessageProvider;
import com.dc.donut.app.data.outmessage.SqliteOutMessageManager;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.global.GlobalInitializer;
import com.dc.donut.client.external.serialization.JsonFactory;
import com.dc.donut.client.inmessage.db.SubscribedThreadManager;
import com.dc.donut.client.inmessage.db.ThreadReplyManager;
import com.dc.donut.model.ChatThread;
import com.dc.donut.model.ChatThreadReply;
import com.dc.donut.model.ClientEvent;
import com.dc.donut.model.NewThreadEvent;
import com.dc.donut.model.ReplyEvent;

import java.util.Timer;
import java.util.TimerTask;

public class OutMessageService extends IntentService {

    private static final String TAG;

    static {
        // Runs once when the class loads, before TAG is assigned and before any instance exists.
        GlobalInitializer.initialize();
        TAG = OutMessageService.class.getSimpleName();
    }

    private OutMessageProvider messageProvider;
    private SubscribedThreadManager threadManager;
    private ThreadReplyManager replyManager;
    private IMessageSender messageSender;
    /**
     * Written by onHandleIntent and read by onDestroy; it is true whenever the last run's cursor
     * held any rows, even if every one of them was sent.
     */
    private boolean dataPresent;

    public OutMessageService() {
        super("OutMessageService");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "Creating service");
        final Context context = getApplicationContext();
        messageProvider = Providers.getOutMessageManager(context);
        threadManager = Providers.getSubscribedThreadManager(context);
        replyManager = Providers.getThreadReplyManager(context);
        // Every event is published to the single master channel through the shared client
        // instance.
        messageSender = new PubnubPublisher(PubnubClient.getInstance(context), PubnubClient.getMasterchannel());
        Log.i(TAG, "Created service");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Try-with-resources closes the cursor even if publishing or transforming a row throws.
        try (final Cursor cursor = messageProvider.getAll()) {
            while (cursor.moveToNext()) {
                final ClientEvent event = SqliteOutMessageManager.transform(cursor);
                final boolean success = publishWithRetry(event);
                if (!success) {
                    // Later rows are not attempted once one fails, so they wait for the next run
                    // instead of being sent ahead of it.
                    break;
                }
            }
            // The count is taken from the query, not from what was sent: 4 rows with all 4 sent
            // still gives true and schedules another run.
            dataPresent = cursor.getCount() > 0;
        }
    }

    /**
     * Publishes the event through the message sender with retries and removes it
     * from the {@link OutMessageProvider} once sent.
     *
     * @param eventToPublish
     * @return {@code true} if published successfully, {@code false}
     * otherwise
     */
    private boolean publishWithRetry(ClientEvent eventToPublish) {
        // Three attempts with a 5000 ms sleep after each failure, including the last, so a failing
        // event holds the worker for about 15 seconds before false is returned.
        final int MAX_RETRIES = 3;
        for (int i = 0; i < MAX_RETRIES; i++) {
            final boolean ok = messageSender.sendSync(eventToPublish);
            if (ok) {
                // The row is deleted only after the sender confirms delivery, by the event's
                // unique id.
                messageProvider.delete(eventToPublish.getEventUniqueId());
                specialHandleEvents(eventToPublish);
                return true;
            } else {
                try {
                    Thread.sleep(5000);
                } catch (InterruptedException e) {
                    // An interrupted sleep is logged and the loop moves straight on to the next
                    // attempt.
                    Log.w(TAG, e);
                }
            }
        }
        return false;
    }

    private void specialHandleEvents(ClientEvent eventToPublish) {
        // Only "newThread" and "reply" events update local state; the serialized payload is parsed
        // again into the concrete event type to recover the ids to mark.
        switch (eventToPublish.getEvent()) {
            case "newThread": {
                final NewThreadEvent newThreadEvent = JsonFactory.deserialize(eventToPublish.getSerializedEvent(), NewThreadEvent.class);
                final ChatThread thread = newThreadEvent.getThread();
                threadManager.markSent(thread.getThreadId());
                break;
            }
            case "reply": {
                final ReplyEvent replyEvent = JsonFactory.deserialize(eventToPublish.getSerializedEvent(), ReplyEvent.class);
                final ChatThreadReply reply = replyEvent.getReply();
                replyManager.markSent(reply.getThreadId(), reply.getReplyId());
                break;
            }
            default:
                // Do nothing
        }
    }

    @Override
    public void onDestroy() {
        if (dataPresent) {
            // A daemon timer fires once after 300000 ms (5 × 60 × 1000) and starts a fresh run,
            // which reads the queue from the start again.
            new Timer(true).schedule(new TimerTask() {
                @Override
                public void run() {
                    getApplicationContext().startService(new Intent(getApplicationContext(),
                            OutMessageService.class));
                }
            }, 5 * 60 * 1000);
            Log.i(TAG, "Scheduled another execution");
        }
        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Explicit intent limited to this app's package, so only this service can be started by
        // the alarm.
        final Intent restartService = new Intent(getApplicationContext(), this.getClass());
        restartService.setPackage(getPackageName());
        final int RESTART_REQUEST_CODE = 1;
        // FLAG_ONE_SHOT makes the pending intent usable only once.
        final PendingIntent restartServicePI = PendingIntent.getService(
                getApplicationContext(), RESTART_REQUEST_CODE, restartService,
                PendingIntent.FLAG_ONE_SHOT);
        final AlarmManager alarmService = (AlarmManager) getApplicationContext().
                getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake the device, so the restart fires
        // 10000 ms later or at the next wake after that.
        alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime()
                + 10000, restartServicePI);
    }
}
