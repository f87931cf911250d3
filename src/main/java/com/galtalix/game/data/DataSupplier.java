package com.galtalix.game.data;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.util.ArrayList;

/**
 * Basic data supplier implementation.
 */
public abstract class DataSupplier {

	/**
	 * Command ID which used in callbacks in order to notify data UI about data changes.
	 */
	public static final int DATA_LOADED_CMD = 1000;

	protected Handler handler;
	protected Activity ctx;
	protected ArrayList<BaseDataItem> data = new ArrayList<BaseDataItem>();

	/**
	 * Constructor with specified activity and handler to send callback.
	 */
	public DataSupplier(Activity ctx, Handler handler) {
		super();
		this.handler = handler;
		this.ctx = ctx;
	}

	/**
	 * Reload data asynchronously.
	 */
	public void asyncReload() {

		// Runs reload on a minimum-priority thread. The result reaches the caller only through
		// handler as DATA_LOADED_CMD.
		Thread t = new Thread(new Runnable() {
			@Override
			public void run() {
				reload();
			}
		});
		t.setPriority(Thread.MIN_PRIORITY);
		t.start();
	}

	/**
	 * Reload data in synchronous mode.
	 */
	public void reload() {
		// The data lock is held for the whole reload, so getItem and getItemCount never see a
		// half-filled list.
		synchronized (data) {
			dirty = true;
			data.clear();
			Cursor cursor = null;
			try {

				cursor = loadData();
				cursor.moveToFirst();
				for (int i = 0; i < cursor.getCount(); i++) {
					if (cursor.moveToPosition(i)) {
						data.add(getDataItem(cursor));
					}
				}
			} catch (Exception e) {
				// On failure, the list keeps the rows added before the error, and DATA_LOADED_CMD
				// is still sent.
				Log.e("Error during retrieving classics, msg: ",
						e.getMessage(), e);
			} finally {

				if (cursor != null) {
					cursor.close();
				}
			}

			// Sent even when handler is on another thread, so receivers should read through
			// getItem or getItemCount.
			sendEvent(DATA_LOADED_CMD);
		}

	}

	/**
	 * Method which should be overridden and should load data.
	 */
	protected abstract Cursor loadData();

	/**
	 * Method that should instantiate each item of data.
	 */
	protected abstract BaseDataItem getDataItem(Cursor cursor);

	/**
	 * Send operation with specified command id.
	 */
	private void sendEvent(int cmd) {
		if (handler != null) {
			Message msg = handler.obtainMessage(cmd, null);
			handler.sendMessage(msg);
		}
	}

	/**
	 * If specified element(index) exists in data.
	 */
	public boolean hasItem(int index) {
		synchronized (data) {
			return index >= 0 && index < data.size();
		}
	}

	/**
	 * Get count of elements.
	 */
	public int getItemCount() {
		synchronized (data) {
			return data.size();
		}
	}

	/**
	 * Get element with specified index.
	 */
	public BaseDataItem getItem(int index) {
		BaseDataItem item = null;
		synchronized (data) {
			if (index >= 0 && index < data.size()) {
				item = data.get(index);
			} else {
				item = null;
			}
		}

		return item;
	}

	private boolean dirty;

	/**
	 * @return if dataset is dirty, i.e. changed since last call of this method
	 * */
	public boolean isDirty() {
		// Reading clears the flag, so only the first caller after a reload sees true.
		boolean retval = dirty;
		dirty = false;
		return retval;
	}
}
