/*
 * Carries a set of strings filled in place through its getter; duplicates are kept once.
 */
package com.dc.donut.model;

import java.util.HashSet;
import java.util.Set;

public class ReplyMappingSyncEvent {
    private final Set<String> replies = new HashSet<String>();

    public Set<String> getReplies() {
        return replies;
    }

}
