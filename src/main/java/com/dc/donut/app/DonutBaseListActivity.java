/*
 * Base for screens backed by a cursor list. Subclasses supply the cursor, adapter, list and
 * empty-text view. This class loads the cursor through a loader, swaps it into the adapter and
 * shows the empty text when no rows come back. Saved scroll state is restored once, on the next
 * finished load, when rows exist to scroll to. After a load, transcript mode switches to normal
 * half a second later.
 */
package com.dc.donut.app;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.SimpleCursorAdapter;
import android.widget.AbsListView;
import android.widget.TextView;

import com.dc.donut.app.data.common.CustomCursorLoader;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Base class for showing list views with common actions.
 * 
 */
public abstract class DonutBaseListActivity extends DonutBaseActivity implements LoaderManager.LoaderCallbacks<Cursor> {

	/**
	 * Scroll state waiting for the next load. It is cleared once applied, so later reloads keep
	 * the user's position.
	 */
	private Parcelable listViewState;
	private final String listViewStateString = "listViewState";

	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		// Blanks the empty text until the first load decides whether to show emptyViewText.
		if (emptyView() != null) {
			emptyView().setText("");
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		listViewState = savedInstanceState.getParcelable(listViewStateString);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (listView() != null) {
			Parcelable listState = listView().onSaveInstanceState();
			if (listState != null) {
				outState.putParcelable(listViewStateString, listState);
			}
		}
	}

	/**************************************************
	 * 
	 * Methods implementing DB interaction for the screen
	 * 
	 **************************************************/

	protected abstract Cursor cursor();

	protected abstract SimpleCursorAdapter cursorAdapter();

	protected abstract TextView emptyView();

	protected abstract int emptyViewText();

	protected abstract AbsListView listView();

	/**
	 * Override this if switching the list to normal transcript mode after the
	 * first load does not match your requirement.
	 * 
	 * @return true by default
	 */
	protected boolean shouldSetScrollToNormal() {
		return true;
	}

	/**************************************************
	 * 
	 * Loader callbacks. Override when required.
	 * 
	 **************************************************/

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The loader calls cursor() whenever it builds a cursor, so subclasses define their query
		// there.
		Loader<Cursor> loader = new CustomCursorLoader(getApplicationContext()) {
			@Override
			protected Cursor createCursor(Context context) {
				return cursor();
			}
		};
		return loader;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		if (data.getCount() > 0) {
			emptyView().setText("");
		} else {
			emptyView().setText(emptyViewText());
		}
		cursorAdapter().swapCursor(data);
		if (listViewState != null) {
			listView().onRestoreInstanceState(listViewState);
			listViewState = null;
		}
		// Timer runs its task on a background thread, so the mode change is posted back to the UI
		// thread after the 500 ms delay.
		if (shouldSetScrollToNormal() && listView().getTranscriptMode() != AbsListView.TRANSCRIPT_MODE_NORMAL) {
			new Timer().schedule(new TimerTask() {// switch transcript mode only after the first load
						@Override
						public void run() {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									listView().setTranscriptMode(AbsListView.TRANSCRIPT_MODE_NORMAL);
								}
							});
						}
					}, 500);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		// Removes the old cursor from the adapter when the loader resets.
		cursorAdapter().swapCursor(null);
	}
}
