/*
 * Loads rows from a Cursor supplied by a subclass into a list of items, then notifies a Handler.
 * loadData provides the cursor and getDataItem turns the current row into one item. reload
 * rebuilds the list while holding a lock on that list, and the readers take the same lock, so they
 * never see a half-filled list. asyncReload runs the same reload on a background thread.
 */
package com.galtalix.Tangram.data;

import android.app.Activity;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.galtalix.game.data.BaseDataItem;

import java.util.ArrayList;

public abstract class DataSupplier {
    /**
     * Sent as the message's what code after every reload, whether loading succeeded or failed.
     */
    public static final int DATA_LOADED_CMD = 1000;

    protected ArrayList<BaseDataItem> data = new ArrayList<BaseDataItem>();

    protected Handler handler;
    protected Activity ctx;

    private boolean dirty;

    public DataSupplier(Activity ctx, final Handler handler) {
        this.handler = handler;
        this.ctx = ctx;
    }

    public void asyncReload() {
        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                reload();   // actually, run on another thread (not UI)
            }
        });
        t.setPriority(Thread.MIN_PRIORITY);
        t.start();
    }

    public void reload() {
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
                Log.e("Error during retrieving classics, msg: ",
                        e.getMessage(), e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
            sendEvent(DATA_LOADED_CMD);
        }
    }

    abstract Cursor loadData();

    protected abstract BaseDataItem getDataItem(Cursor cursor);

    private void sendEvent(int id) {
        if (handler!=null)	{
            Message msg = handler.obtainMessage(id, null);
            handler.sendMessage(msg);
        }
    }

    public boolean hasItem(int index)
    {
        synchronized (data) {
            return (index>=0 && index < data.size());
        }
    }

    public int getItemCount()	{
        synchronized (data) {
            return data.size();
        }
    }

    public BaseDataItem getItem(int index){
        synchronized (data) {
            return  (index>=0 && index < data.size()) ? data.get(index) : null;
        }
    }

    /**
     * Read-and-reset: returns true once after each reload, then false until the next reload.
     */
    public boolean isDirty()	{
        boolean retval = dirty;
        dirty = false;
        return retval;
    }
}
