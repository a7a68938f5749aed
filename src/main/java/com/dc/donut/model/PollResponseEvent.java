/*
 * Wraps one PollResponse, null until set; the class adds no other fields.
 */
package com.dc.donut.model;

public class PollResponseEvent {
    private PollResponse pollResponse;

    public PollResponse getPollResponse() {
        return pollResponse;
    }

    public void setPollResponse(PollResponse pollResponse) {
        this.pollResponse = pollResponse;
    }

}
