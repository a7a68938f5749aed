/*
 * Pairs each onboarding overlay with a numeric single-shot id, which the showcase builder uses to
 * remember that the overlay was seen, and with the string resource shown as its text.
 */
package com.dc.donut.app.showcase;

import com.dc.donut.app.R;

public enum ShowcaseViewIds {
    /**
     * Shot ids are distinct across constants; two constants sharing one would share a single
     * shown-once record.
     */
    COMPOSE_BUTTON_ID(101L, R.string.showcase_compose_button_message),
    NOTIFICATION_ICON_ID(102L, R.string.showcase_notification_icon_message),
    POLL_SPIN_ID(201L, R.string.showcase_poll_spin_message),
    FAVORITE_BUTTON_ID(202L, R.string.showcase_favorite_button_message),
    AUTO_FAVORITE_BUTTON_ID(203L, R.string.showcase_auto_favorite_button_message),
    MUTE_ICON_ID(204L, R.string.showcase_mute_icon_message),
    MAKE_POLL_BUTTON_ID(301L, R.string.showcase_make_poll_button_message);

    private final long shotId;
    private final int messageId;

    ShowcaseViewIds(long shotId, int messageId) {
        this.shotId = shotId;
        this.messageId = messageId;
    }

    public long getShotId() {
        return shotId;
    }

    public int getMessageId() {
        return messageId;
    }
}
