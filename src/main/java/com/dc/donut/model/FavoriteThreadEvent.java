/*
 * Names one thread by id along with a triggerSubscribe flag; the no-argument constructor leaves
 * them null and false until set, the same shape as RelevantThreadEvent.
 */
package com.dc.donut.model;

public class FavoriteThreadEvent {

	private String threadId;
	private boolean triggerSubscribe;
	
	public FavoriteThreadEvent() {
		
	}

	public String getThreadId() {
		return threadId;
	}

	public void setThreadId(String threadId) {
		this.threadId = threadId;
	}

	public boolean isTriggerSubscribe() {
		return triggerSubscribe;
	}

	public void setTriggerSubscribe(boolean triggerSubscribe) {
		this.triggerSubscribe = triggerSubscribe;
	}
	
}
