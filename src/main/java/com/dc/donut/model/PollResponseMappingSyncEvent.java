/*
 * Carries a string-to-string map filled through its getter; a repeated key keeps only the last
 * value put.
 */
package com.dc.donut.model;

import java.util.HashMap;
import java.util.Map;

public class PollResponseMappingSyncEvent {
    private final Map<String, String> polls = new HashMap<String, String>();

    public Map<String, String> getPolls() {
        return polls;
    }
}
