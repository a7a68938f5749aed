/*
 * Sync payload of the user's votes; DataTransformer turns each entry into one vote-status dao.
 */
package com.dc.donut.model;

import java.util.HashMap;
import java.util.Map;

public class ThreadVotesMappingSyncEvent {
    /**
     * Thread id to vote status ("upvoteThread" or "downvoteThread"). Final and starts empty; fill
     * it through the getter.
     */
    private final Map<String, String> votes = new HashMap<String, String>();

    /**
     * Returns the live map, not a copy.
     */
    public Map<String, String> getVotes() {
        return votes;
    }
}
