/*
 * Contract for delivering one client event synchronously, returning whether delivery succeeded.
 */
package com.dc.donut.app.outmessage;

import com.dc.donut.model.ClientEvent;

public interface IMessageSender {

    boolean sendSync(ClientEvent event);
}
