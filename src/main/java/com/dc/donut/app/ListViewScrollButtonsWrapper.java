/*
 * Wires a ListView to a pair of floating arrow buttons. It sets the optional empty view, the
 * item-click listener and a non-selectable header, then sets the adapter and scrolls to the top.
 * The same arrow drawable is loaded into both buttons, with the second copy rotated 180°. A scroll
 * listener shows the "to start" button while the list moves toward the top and the "to end" button
 * while it moves down. Both buttons are hidden half a second after scrolling stops. The direction
 * is tracked in two fields shared across onScroll calls; the buttons' own click behaviour is not
 * set here.
 */
package com.dc.donut.app;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.dc.donut.app.data.common.Providers;
import com.squareup.picasso.Picasso;

import java.util.Timer;
import java.util.TimerTask;

public class ListViewScrollButtonsWrapper {

    /**
     * Direction of the last position change. It keeps its value across onScroll calls in which the
     * first visible row does not move, and it starts as false, meaning downward.
     */
    private boolean scrollingUp;
    private int lastFirstVisibleItem;

    public ListViewScrollButtonsWrapper(final Context context,
                                        final Activity activity,
                                        final ListView listView,
                                        final ImageButton scrollToStartButton,
                                        final ImageButton scrollToEndButton,
                                        ListAdapter adapter,
                                        View emptyView,
                                        AdapterView.OnItemClickListener onItemClickListener,
                                        View headerView) {

        if (emptyView != null)
            listView.setEmptyView(emptyView);
        if (onItemClickListener != null)
            listView.setOnItemClickListener(onItemClickListener);
        // The header is added before setAdapter, which older Android versions require. Passing
        // false keeps the header from being selectable.
        if (headerView != null)
            listView.addHeaderView(headerView, null, false);

        listView.setAdapter(adapter);
        // Transcript mode is disabled so data changes do not auto-scroll the list to the bottom,
        // and the list starts at the top.
        listView.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
        listView.smoothScrollToPosition(0);

        Picasso picasso = Providers.getPicasso(context);
        picasso.load(R.drawable.donut_list_scroll_up)
                .resizeDimen(R.dimen.scroll_arrows_size, R.dimen.scroll_arrows_size)
                .into(scrollToStartButton);
        // Rotating the same up-arrow image by 180° gives the down arrow for the end button.
        picasso.load(R.drawable.donut_list_scroll_up)
                .resizeDimen(R.dimen.scroll_arrows_size, R.dimen.scroll_arrows_size)
                .rotate(180f)
                .into(scrollToEndButton);

        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView scrollView, int scrollState) {
                // When scrolling becomes idle, each visible button is hidden after 500 ms.
                // TimerTask runs on the Timer's own thread, so the visibility change is posted
                // back with runOnUiThread.
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    if (scrollToStartButton.getVisibility() != View.GONE) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollToStartButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, 500);
                    }
                    if (scrollToEndButton.getVisibility() != View.GONE) {
                        new Timer().schedule(new TimerTask() {
                            @Override
                            public void run() {
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollToEndButton.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }, 500);
                    }
                }
            }

            @Override
            public void onScroll(AbsListView absListView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // Compares the list's first visible position with the previous one. For example,
                // going from 4 to 7 counts as downward: the end button is shown if getCount, which
                // includes header rows, is above 5, and the start button is hidden.
                final int currentFirstVisibleItem = listView.getFirstVisiblePosition();
                if (currentFirstVisibleItem > lastFirstVisibleItem) {
                    scrollingUp = false;
                } else if (currentFirstVisibleItem < lastFirstVisibleItem) {
                    scrollingUp = true;
                }
                // Buttons change only when the first visible row moves, so a scroll within a
                // single row leaves them as they are.
                if (currentFirstVisibleItem != lastFirstVisibleItem) {
                    if (scrollingUp) {
                        if (scrollToStartButton.getVisibility() != View.VISIBLE) {
                            if (listView.getCount() > 5) {
                                scrollToStartButton.setVisibility(View.VISIBLE);
                            }
                        }
                        if (scrollToEndButton.getVisibility() != View.GONE) {
                            scrollToEndButton.setVisibility(View.GONE);
                        }
                    } else {
                        if (scrollToEndButton.getVisibility() != View.VISIBLE) {
                            if (listView.getCount() > 5) {
                                scrollToEndButton.setVisibility(View.VISIBLE);
                            }
                        }
                        if (scrollToStartButton.getVisibility() != View.GONE) {
                            scrollToStartButton.setVisibility(View.GONE);
                        }
                    }
                }
                lastFirstVisibleItem = currentFirstVisibleItem;
            }
        });

    }

}
