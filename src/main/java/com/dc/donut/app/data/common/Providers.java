/*
 * Builds one shared graph of the app's data managers, message processors and service singletons on
 * first use and hands them out through static getters. Every getter first calls initialize, which
 * builds everything once under a class lock using the application context. The SQLite-backed
 * managers all share one DatabaseHelper, and the in-message processor and history poller are wired
 * from those managers. getOutMessageProcessor is the exception: it builds a new processor on each
 * call around the shared managers. The first getter call, on whatever thread makes it, pays for
 * building the whole graph.
 */
package com.dc.donut.app.data.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;

import com.dc.donut.app.DonutSessionManager;
import com.dc.donut.app.data.mutemapping.SqliteMuteMappingManager;
import com.dc.donut.app.data.notif.NotificationProvider;
import com.dc.donut.app.data.notif.SqliteNotificationManager;
import com.dc.donut.app.data.openedthreads.SqliteOpenedThreadManager;
import com.dc.donut.app.data.outmessage.OutMessageProvider;
import com.dc.donut.app.data.outmessage.SqliteOutMessageManager;
import com.dc.donut.app.data.poll.SqlitePollResponseManager;
import com.dc.donut.app.data.replies.SqliteThreadReplyManager;
import com.dc.donut.app.data.replies.ThreadReplyProvider;
import com.dc.donut.app.data.replymapping.SqliteReplyMappingManager;
import com.dc.donut.app.data.thread.FeedOrderConstantsUpdateEventHandler;
import com.dc.donut.app.data.thread.SqliteSubscribedThreadManager;
import com.dc.donut.app.data.thread.SubscribedThreadProvider;
import com.dc.donut.app.data.threadpoll.SqliteThreadPollHistoryManager;
import com.dc.donut.app.data.threadvote.SqliteThreadVoteStatusManager;
import com.dc.donut.app.external.PubnubClient;
import com.dc.donut.app.global.DonutAuthManager;
import com.dc.donut.app.global.DonutServicesManager;
import com.dc.donut.app.images.CustomUrlConnectionDownloader;
import com.dc.donut.app.images.SqliteUserInfoManager;
import com.dc.donut.app.images.UserInfoManager;
import com.dc.donut.app.inmessage.IMessagePoller;
import com.dc.donut.app.inmessage.InMemorySyncStateManager;
import com.dc.donut.app.inmessage.PubnubHistoryPoller;
import com.dc.donut.app.inmessage.StaticSyncStateManager;
import com.dc.donut.app.location.LocationPollingManager;
import com.dc.donut.app.notifs.NotifBuilder;
import com.dc.donut.app.outmessage.OutMessageService;
import com.dc.donut.client.inmessage.IServerEventHandler;
import com.dc.donut.client.inmessage.InMessageProcessor;
import com.dc.donut.client.inmessage.SystemNotificationBuilder;
import com.dc.donut.client.inmessage.db.MuteMappingManager;
import com.dc.donut.client.inmessage.db.OpenedThreadManager;
import com.dc.donut.client.inmessage.db.PollResponseManager;
import com.dc.donut.client.inmessage.db.ReplyMappingManager;
import com.dc.donut.client.inmessage.db.ThreadPollHistoryManager;
import com.dc.donut.client.inmessage.db.ThreadVoteStatusManager;
import com.dc.donut.client.outmessage.IOutMessageProcessor;
import com.dc.donut.client.outmessage.OutMessageProcessor;
import com.dc.donut.client.outmessage.OutMessageSender;
import com.dc.donut.model.FeedOrderConstantsUpdateEvent;
import com.dc.donut.model.SimpleNotificationEvent;
import com.localytics.android.LocalyticsSession;
import com.squareup.picasso.Picasso;

/**
 * Provides access to the common providers.
 */
public class Providers {
    /**
     * Volatile, so the unlocked first check in initialize sees true only after every field write
     * that comes before it; once the flag is true, getters skip the lock.
     */
    private static volatile boolean initialized = false;

    /**
     * The one open helper behind every Sqlite manager built here, so they all work on the same
     * database handle that the helper opens.
     */
    private static DatabaseHelper sqLiteOpenHelper;

    /**
     * These fields are assigned only inside initialize and read only through getters that call
     * initialize first.
     */
    private static InMessageProcessor inMessageProcessor;

    private static IMessagePoller messagePoller;

    private static SubscribedThreadProvider subscribedThreadManager;

    private static ThreadReplyProvider threadReplyManager;

    private static OutMessageProvider outMessageManager;

    private static ThreadVoteStatusManager threadVoteStatusManager;

    private static ReplyMappingManager replyMappingManager;

    private static MuteMappingManager muteMappingManager;

    private static UserInfoManager userInfoManager;

    private static OutMessageSender outMessageSender;

    private static NotificationProvider notificationProvider;

    private static Picasso picasso;

    private static ThreadPollHistoryManager threadPollHistoryManager;

    private static PollResponseManager pollResponseManager;

    private static SystemNotificationBuilder systemNotificationBuilder;

    private static LocationPollingManager locationPollingManager;

    private static DonutServicesManager servicesManager;

    private static DonutSessionManager sessionManager;

    private static OpenedThreadManager openedThreadManager;

    private static LocalyticsSession localyticsSession;

    /**
     * Every getter follows this pattern: initialize, then return the shared field, so each call
     * hands back the same instance.
     */
    public static DatabaseHelper getSqLiteOpenHelper(Context context) {
        initialize(context);
        return sqLiteOpenHelper;
    }

    public static InMessageProcessor getInMessageProcessor(Context context) {
        initialize(context);
        return inMessageProcessor;
    }

    /**
     * Unlike the other getters, this builds a new OutMessageProcessor on each call, fetching the
     * auth provider again while reusing the shared managers and sender; DatabaseHelper's sync path
     * calls it while its own handle is parked.
     */
    public static IOutMessageProcessor getOutMessageProcessor(Context context) {
        initialize(context);
        return new OutMessageProcessor(outMessageManager, DonutAuthManager.getAuthProvider(context),
                outMessageSender, threadReplyManager, subscribedThreadManager,
                replyMappingManager, threadVoteStatusManager,
                muteMappingManager, pollResponseManager);
    }

    public static ThreadPollHistoryManager getThreadPollHistoryManager(Context context) {
        initialize(context);
        return threadPollHistoryManager;
    }

    public static IMessagePoller getMessagePoller(Context context) {
        initialize(context);
        return messagePoller;
    }

    public static SubscribedThreadProvider getSubscribedThreadManager(Context context) {
        initialize(context);
        return subscribedThreadManager;
    }

    public static ThreadVoteStatusManager getThreadVoteStatusManager(Context context) {
        initialize(context);
        return threadVoteStatusManager;
    }

    public static ReplyMappingManager getReplyMappingManager(Context context) {
    	initialize(context);
    	return replyMappingManager;
    }

    public static PollResponseManager getPollResponseManager(Context context) {
        initialize(context);
        return pollResponseManager;
    }

    public static MuteMappingManager getMuteMappingManager(Context context) {
    	initialize(context);
    	return muteMappingManager;
    }

    public static ThreadReplyProvider getThreadReplyManager(Context context) {
        initialize(context);
        return threadReplyManager;
    }

    public static OutMessageProvider getOutMessageManager(Context context) {
        initialize(context);
        return outMessageManager;
    }

    public static UserInfoManager getUserInfoManager(Context context) {
        initialize(context);
        return userInfoManager;
    }

    public static NotificationProvider getNotificationProvider(Context context) {
        initialize(context);
        return notificationProvider;
    }

    public static Picasso getPicasso(Context context) {
        initialize(context);
        return picasso;
    }

    public static SystemNotificationBuilder getSystemNotificationBuilder(Context context) {
        initialize(context);
        return systemNotificationBuilder;
    }

    public static LocationPollingManager getLocationPollingManager(Context context) {
        initialize(context);
        return locationPollingManager;
    }

    public static DonutServicesManager getServicesManager(Context context) {
        initialize(context);
        return servicesManager;
    }

    public static DonutSessionManager getSessionManager(Context context) {
        initialize(context);
        return sessionManager;
    }

    public static OpenedThreadManager getOpenedThreadManager(Context context) {
        initialize(context);
        return openedThreadManager;
    }

    public static LocalyticsSession getLocalyticsSession(Context context) {
        initialize(context);
        return localyticsSession;
    }

    /**
     * Double-checked initialization: the outer check keeps later calls free of the lock, and the
     * inner check stops a thread that waited on the lock from building the graph a second time.
     */
    private static void initialize(Context ctxt) {
        if (!initialized) {
            synchronized (Providers.class) {
                if (!initialized) {

                    // The graph outlives any single caller, so it holds the application context
                    // rather than the context passed in.
                    final Context context = ctxt.getApplicationContext();

                    ContentResolver contentResolver = context.getContentResolver();

                    // This must come first, because every Sqlite manager below receives this
                    // helper in its constructor.
                    sqLiteOpenHelper = new DatabaseHelper(context);

                    outMessageManager = new SqliteOutMessageManager(sqLiteOpenHelper);
                    userInfoManager = new SqliteUserInfoManager(sqLiteOpenHelper, context);
                    subscribedThreadManager = new SqliteSubscribedThreadManager(sqLiteOpenHelper, contentResolver);
                    threadVoteStatusManager = new SqliteThreadVoteStatusManager(sqLiteOpenHelper);
                    replyMappingManager = new SqliteReplyMappingManager(sqLiteOpenHelper, contentResolver);
                    pollResponseManager = new SqlitePollResponseManager(sqLiteOpenHelper, contentResolver);
                    muteMappingManager = new SqliteMuteMappingManager(sqLiteOpenHelper, contentResolver);
                    threadReplyManager = new SqliteThreadReplyManager(sqLiteOpenHelper, contentResolver);
                    openedThreadManager = new SqliteOpenedThreadManager(sqLiteOpenHelper, contentResolver);
                    notificationProvider = new SqliteNotificationManager(context, sqLiteOpenHelper, contentResolver);

                    // Built before inMessageProcessor, which takes it both directly and through
                    // the anonymous handler below.
                    systemNotificationBuilder = new NotifBuilder(context);
                    IServerEventHandler<FeedOrderConstantsUpdateEvent> constantsHandler =
                            new FeedOrderConstantsUpdateEventHandler(context);
                    // Takes the managers assigned above, so they must already exist when this line
                    // runs.
                    inMessageProcessor = new InMessageProcessor(threadReplyManager, subscribedThreadManager,
                            threadVoteStatusManager, replyMappingManager, pollResponseManager,
                            muteMappingManager, notificationProvider, systemNotificationBuilder,
                            constantsHandler, new StaticSyncStateManager(context), new InMemorySyncStateManager(context),
                            openedThreadManager, new IServerEventHandler<SimpleNotificationEvent>(){
                        @Override
                        public void handle(SimpleNotificationEvent... events) throws Exception {
                            // Only the last event in a batch becomes a system notification, so
                            // several events delivered together produce a single notification, and
                            // an empty batch does nothing.
                            if (events.length > 0) {
                                systemNotificationBuilder.createNotification(events[events.length - 1].getSimpleNotification());
                            }
                        }
                    });

                    // Created before the poller because PubnubHistoryPoller takes it in its
                    // constructor.
                    threadPollHistoryManager = new SqliteThreadPollHistoryManager(sqLiteOpenHelper);

                    messagePoller = new PubnubHistoryPoller(PubnubClient.getInstance(context), inMessageProcessor,
                            threadPollHistoryManager);

                    // Assigned after inMessageProcessor, but it is read only by
                    // getOutMessageProcessor after initialize finishes; start just asks the
                    // platform to start OutMessageService, and a service that is already running
                    // receives the request instead of a second one being created.
                    outMessageSender = new OutMessageSender() {

                        @Override
                        public void start() {
                            context.startService(new Intent(context, OutMessageService.class));
                        }
                    };

                    // These three come from their own getInstance singletons, so Providers shares
                    // them rather than owning them.
                    locationPollingManager = LocationPollingManager.getInstance(context);

                    servicesManager = DonutServicesManager.getInstance(context);

                    sessionManager = DonutSessionManager.getInstance(context);

                    // Images load through CustomUrlConnectionDownloader, which receives
                    // userInfoManager, so that manager must already be assigned here.
                    picasso = new Picasso.Builder(context).downloader(
							new CustomUrlConnectionDownloader(context, userInfoManager)
							).build();

                    localyticsSession = new LocalyticsSession(context);

                    // Set last so the volatile write publishes every field above; if any
                    // constructor above throws, the flag stays false and the next getter call runs
                    // the whole build again.
                    initialized = true;
                }
            }
        }

    }
}
