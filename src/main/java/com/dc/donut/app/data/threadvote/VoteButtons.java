/*
 * Sets the starting checked state of an upvote/downvote toggle pair from a stored vote status. It
 * also wires click handlers that keep the two toggles mutually exclusive and send the matching
 * vote, or a vote removal, for the thread through the out-message processor.
 */
package com.dc.donut.app.data.threadvote;

import android.view.View;
import android.widget.ToggleButton;

import com.dc.donut.client.inmessage.db.ThreadVoteStatusDao;
import com.dc.donut.client.outmessage.IOutMessageProcessor;

public class VoteButtons {

    public VoteButtons(final String threadId, final ToggleButton upvoteButton, final ToggleButton downvoteButton, final ThreadVoteStatusDao voteStatusDao, final IOutMessageProcessor outMessageProcessor) {

        // The status must match exactly; any other value leaves both toggles unchecked.
        if (voteStatusDao != null && voteStatusDao.getVoteStatus().equals("upvoteThread")) {
            upvoteButton.setChecked(true);
        }

        if (voteStatusDao != null && voteStatusDao.getVoteStatus().equals("downvoteThread")) {
            downvoteButton.setChecked(true);
        }

        // A thread with no stored vote has a null dao, so the clicks take the thread id given here.
        upvoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A ToggleButton flips its checked state before the click listener runs, so
                // `isChecked` here is the new state: checked means the user has just upvoted.
                if (upvoteButton.isChecked()) {
                    if (downvoteButton.isChecked()) {
                        // `setChecked` does not fire the click listener, so clearing the opposite
                        // toggle sends no removal; the upvote message alone replaces the earlier
                        // vote.
                        downvoteButton.setChecked(false);
                    }
                    outMessageProcessor.upvoteThread(threadId);
                } else {
                    // Unchecking the active toggle withdraws the vote entirely rather than
                    // switching it.
                    outMessageProcessor.removeThreadVote(threadId);
                }
            }
        });

        downvoteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (downvoteButton.isChecked()) {
                    if (upvoteButton.isChecked()) {
                        upvoteButton.setChecked(false);
                    }
                    outMessageProcessor.downvoteThread(threadId);
                } else {
                    outMessageProcessor.removeThreadVote(threadId);
                }
            }
        });
    }
}
