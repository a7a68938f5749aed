/*
 * Chains onboarding overlays so they appear one at a time, in the order their entries are built
 * against a shared list. The first entry in the list builds its overlay at once, subject to its
 * precondition. Each later entry installs a hide listener on the entry just before it, so its own
 * overlay is built only when that one is dismissed. Entries remove themselves from the list when
 * hidden. An entry whose overlay does not show, or whose precondition fails, hides right away and
 * lets the chain move on.
 */
package com.dc.donut.app.showcase;

import android.app.Activity;
import android.widget.RelativeLayout;

import com.dc.donut.app.R;
import com.github.amlcurran.showcaseview.OnShowcaseEventListener;
import com.github.amlcurran.showcaseview.ShowcaseView;
import com.github.amlcurran.showcaseview.targets.Target;
import com.github.amlcurran.showcaseview.targets.ViewTarget;

import java.util.Collection;
import java.util.List;

public class DonutShowcaseView {

    public interface PreCondition {

        boolean shouldShow();
    }

    /**
     * Default precondition that always allows the overlay to be shown.
     */
    private static final PreCondition NONE_PRE_CONDITION = new PreCondition() {
        @Override
        public boolean shouldShow() {
            return true;
        }
    };

    /**
     * Stays null until the overlay is built, and for good if the precondition refuses it, so every
     * use checks for null.
     */
    private ShowcaseView showcaseView = null;
    private final Collection<DonutShowcaseView> queue;
    /**
     * Set by the next entry in the chain; passed into the built overlay so hiding this one starts
     * the successor.
     */
    private OnShowcaseEventListener onShowcaseEventListener = null;

    public DonutShowcaseView(final List<DonutShowcaseView> queue, final Activity activity, final ShowcaseViewIds showcaseViewIds,
                             final Target target, final PreCondition preCondition) {
        this.queue = queue;
        queue.add(this);
        // Hidden entries leave the list, so a size of 1 after adding means nothing is pending and
        // this entry can start at once.
        if (queue.size() == 1) {
            if (preCondition.shouldShow()) {
                showcaseView = build(activity, showcaseViewIds, target, onShowcaseEventListener);
                if (!showcaseView.isShowing()) {
                    hide();
                }
            } else {
                hide();
                if (onShowcaseEventListener != null) {
                    onShowcaseEventListener.onShowcaseViewHide(null);
                }
            }
        } else {
            // After adding, the predecessor sits at size minus 2; with [A, B] that is index 0,
            // entry A.
            queue.get(queue.size() - 2).setShowcaseEventListener(new OnShowcaseEventListener() {
                @Override
                public void onShowcaseViewShow(ShowcaseView showcaseView) {

                }

                @Override
                public void onShowcaseViewHide(ShowcaseView showcaseView) {
                    if (preCondition.shouldShow()) {
                        // The outer field is read at hide time, so a successor registered after
                        // this entry was built is still handed on.
                        DonutShowcaseView.this.showcaseView = build(activity, showcaseViewIds, target, onShowcaseEventListener);
                        if (!DonutShowcaseView.this.showcaseView.isShowing()) {
                            DonutShowcaseView.this.hide();
                        }
                    } else {
                        // Skipping still reports a hide to this entry's own successor, with a null
                        // view, so the chain keeps going.
                        DonutShowcaseView.this.hide();
                        if (onShowcaseEventListener != null) {
                            onShowcaseEventListener.onShowcaseViewHide(null);
                        }
                    }
                }

                @Override
                public void onShowcaseViewDidHide(ShowcaseView showcaseView) {

                }
            });
        }
    }

    public static DonutShowcaseView create(List<DonutShowcaseView> queue, Activity activity, ShowcaseViewIds showcaseViewIds, int targetId) {
        return create(queue, activity, showcaseViewIds, new ViewTarget(targetId, activity));
    }

    public static DonutShowcaseView create(List<DonutShowcaseView> queue, Activity activity, ShowcaseViewIds showcaseViewIds, Target target) {
        return new DonutShowcaseView(queue, activity, showcaseViewIds, target, NONE_PRE_CONDITION);
    }

    public static DonutShowcaseView create(List<DonutShowcaseView> queue, Activity activity, ShowcaseViewIds showcaseViewIds, int targetId,
                                           PreCondition preCondition) {
        return create(queue, activity, showcaseViewIds, new ViewTarget(targetId, activity), preCondition);
    }

    public static DonutShowcaseView create(List<DonutShowcaseView> queue, Activity activity, ShowcaseViewIds showcaseViewIds, Target target,
                                           PreCondition preCondition) {
        return new DonutShowcaseView(queue, activity, showcaseViewIds, target, preCondition);
    }

    private static ShowcaseView build(Activity activity, ShowcaseViewIds showcaseViewIds, Target target,
                                      OnShowcaseEventListener onShowcaseEventListener) {
        final ShowcaseView.Builder builder = new ShowcaseView.Builder(activity, true);
        builder.setTarget(target);
        builder.setContentText(showcaseViewIds.getMessageId());
        // The shot id lets the library remember this overlay was shown and not show it again.
        builder.singleShot(showcaseViewIds.getShotId());
        builder.setStyle(R.style.CustomShowcaseStyle);
        builder.hideOnTouchOutside();
        builder.setShowcaseEventListener(onShowcaseEventListener);
        return builder.build();
    }

    /**
     * If the overlay is already built, the listener is also attached to it so its hide reaches the
     * successor.
     */
    private void setShowcaseEventListener(OnShowcaseEventListener onShowcaseEventListener) {
        this.onShowcaseEventListener = onShowcaseEventListener;
        if(showcaseView != null) {
            showcaseView.setOnShowcaseEventListener(onShowcaseEventListener);
        }
    }

    /**
     * Leaving the list lets a later entry whose list is otherwise empty start immediately.
     */
    public void hide() {
        queue.remove(this);
        if(showcaseView != null) {
            showcaseView.hide();
        }
    }

    /**
     * Does nothing while the overlay is not built.
     */
    public void setButtonPosition(RelativeLayout.LayoutParams layoutParams) {
        if(showcaseView != null) {
            showcaseView.setButtonPosition(layoutParams);
        }
    }
}
