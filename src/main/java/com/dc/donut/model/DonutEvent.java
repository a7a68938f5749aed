/*
 * Names every event type as a string constant whose value equals its own field name, so a stored
 * name can be matched against a constant with equals. Several come as paired names, such as
 * upvoteThread and downvoteThread, favorite and unfavorite, muteThread and unmuteThread, relevant
 * and unrelevant. Since these are compile-time constants, other classes get their values copied in
 * when compiled, so changing a value means recompiling every user.
 */
package com.dc.donut.model;

public class DonutEvent {
    /**
     * Values are case-sensitive, so a name differing only in case does not match.
     */
    public final static String fullSync = "fullSync";
    public final static String channelSetup = "channelSetup";
    public final static String muteMappingSync = "muteMappingSync";
    public final static String pollResponseMappingSync = "pollResponseMappingSync";
    public final static String replyMappingSync = "replyMappingSync";
    public final static String threadVotesMappingSync = "threadVotesMappingSync";
    public final static String upvoteThread = "upvoteThread";
    public final static String downvoteThread = "downvoteThread";
    public final static String deleteThread = "deleteThread";
    public final static String deleteReply = "deleteReply";
    public final static String favorite = "favorite";
    public final static String unfavorite = "unfavorite";
    public final static String muteThread = "muteThread";
    public final static String unmuteThread = "unmuteThread";
    public final static String removeThreadVote = "removeThreadVote";
    public final static String subscribe = "subscribe";
    public final static String notification = "notification";
    public final static String simpleNotification = "simpleNotification";
    public final static String newThread = "newThread";
    public final static String flagThread = "flagThread";
    public final static String flagReply = "flagReply";
    public final static String threadUpdate = "threadUpdate";
    public final static String reply = "reply";
    public final static String pollResponse = "pollResponse";
    public final static String locationUpdate = "locationUpdate";
    public final static String syncThreads = "syncThreads";
    public final static String syncEventFromServer = "syncEventFromServer";
    public final static String gcmRegister = "gcmRegister";
    public final static String signUp = "signUp";
    public final static String signOut = "signOut";
    public final static String feedOrderConstantsUpdate = "feedOrderConstantsUpdate";
    public final static String relevant = "relevant";
    public final static String unrelevant = "unrelevant";
}
