/*
 * Hook that publish calls after queuing a message to begin sending.
 */
package com.dc.donut.client.outmessage;

public interface OutMessageSender {
	void start();
}
