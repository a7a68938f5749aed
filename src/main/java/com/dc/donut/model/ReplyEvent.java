/*
 * Wraps one ChatThreadReply, null until set, with no other data.
 */
package com.dc.donut.model;

public class ReplyEvent {
    private ChatThreadReply reply;

    public ChatThreadReply getReply() {
        return reply;
    }

    public void setReply(ChatThreadReply reply) {
        this.reply = reply;
    }
}
