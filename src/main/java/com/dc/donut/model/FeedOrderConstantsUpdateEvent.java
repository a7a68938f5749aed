/*
 * Carries one FeedOrderConstants object, null until set; the declared type also accepts the
 * default subclass.
 */
package com.dc.donut.model;

public class FeedOrderConstantsUpdateEvent {
    private FeedOrderConstants constants;

    public FeedOrderConstants getConstants() {
        return constants;
    }
    
    public void setConstants(FeedOrderConstants constants) {
        this.constants = constants;
    }
}
