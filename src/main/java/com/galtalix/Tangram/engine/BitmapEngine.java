/*
 * Recycles each non-null bitmap in the list, then empties it, so the list never hands out a
 * recycled bitmap.
 */
package com.galtalix.Tangram.engine;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class BitmapEngine {
	public static void clearBitmapArray (ArrayList<Bitmap> ar)
	{
		int i=0, count=ar.size();
		Bitmap bitmap;
		while (i<count)
		{
			bitmap=ar.get(i);
			if (bitmap!=null)
				bitmap.recycle();
			i++;
		}
		ar.clear();
	}	
}
