/*
 * Holds one shared cache of Android string resources keyed by id; loadResources must run with an
 * Activity before get finds anything, and later loadResources calls are ignored.
 */
package com.galtalix.Tangram;

import android.app.Activity;
import android.content.res.Resources;
import android.util.SparseArray;

public class ResourceCache  {
	private static ResourceCache factory = new ResourceCache();
	private Object syncObj = new Object();
	private boolean isInitialized = false;
	private Resources res;
	private SparseArray<String> resources = new SparseArray<String>();
	
	private ResourceCache() {}
	
	public static ResourceCache getInstance() {
		return factory;
	}
	
	public void loadResources(Activity context) {
		synchronized(syncObj) {
			if (!isInitialized)
			{
				res = context.getResources();
				isInitialized = true;
			}
		}
	}
	
	
	public String get(int key)
	{
		String value = null;
		synchronized(syncObj) {
			value = resources.get(key);
			// Until loadResources runs, res is null and every lookup returns null.
			if (value == null && res != null)
			{
				try {
					value = res.getString(key);
				} catch(Exception ex) {
					// a missing resource leaves value as null
				}
				// Missing ids are not cached, so each call retries them.
				if (value != null)
				  resources.put(key, value);
			}
		}
		return value;
	}
}
