/*
 * Loads a Cursor off the main thread: loadInBackground asks the subclass for it, deliverResult
 * caches it and hands it on, and the start, stop and reset callbacks drive the loads. The cached
 * cursor belongs to this loader, which closes it when it is replaced or reset.
 */
package com.dc.donut.app.data.common;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.content.AsyncTaskLoader;

/**
 * A cursor loader whose subclasses give the cursor. Like CursorLoader, it loads off the main
 * thread, closes the cursors it replaces and reloads when the cursor's notification URI changes.
 */
public abstract class CustomCursorLoader extends AsyncTaskLoader<Cursor> {

	private final ForceLoadContentObserver observer = new ForceLoadContentObserver();

	private Cursor cursor;

	public CustomCursorLoader(Context context) {
		super(context);
	}

	protected abstract Cursor createCursor(Context context);

	@Override
	public Cursor loadInBackground() {
		Cursor cursor = createCursor(getContext());
		if (cursor != null) {
			// Runs the query now, on the background thread, rather than on first use in the UI.
			cursor.getCount();
			// The observer marks the content changed, which starts a fresh load.
			cursor.registerContentObserver(observer);
		}
		return cursor;
	}

	@Override
	public void deliverResult(Cursor cursor) {
		if (isReset()) {
			if (cursor != null) {
				cursor.close();
			}
			return;
		}
		Cursor oldCursor = this.cursor;
		this.cursor = cursor;
		if (isStarted()) {
			super.deliverResult(cursor);
		}
		// The old cursor is closed only after the new one is delivered, and a redelivery of the
		// same cursor leaves it open.
		if (oldCursor != null && oldCursor != cursor && !oldCursor.isClosed()) {
			oldCursor.close();
		}
	}

	@Override
	protected void onStartLoading() {
		if (cursor != null) {
			deliverResult(cursor);
		}
		if (takeContentChanged() || cursor == null) {
			forceLoad();
		}
	}

	@Override
	protected void onStopLoading() {
		cancelLoad();
	}

	@Override
	public void onCanceled(Cursor cursor) {
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		if (cursor != null && !cursor.isClosed()) {
			cursor.close();
		}
		cursor = null;
	}
}
