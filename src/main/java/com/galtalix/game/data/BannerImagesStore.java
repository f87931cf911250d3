/*
 * Caches banner bitmaps as files in the app's private files directory, each named by the decimal
 * String of bannerUrl.hashCode(). getImage, saveImage and contains each accept an AppData or the
 * file name directly, and reconcileApps deletes numeric-named files that match no app in the given
 * list. The single shared instance gets its Context from GaltaLixApplication.getBaseCtx() on every
 * call, so the application must be set up before use.
 */
package com.galtalix.game.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class BannerImagesStore {

	private static BannerImagesStore INSTANCE = new BannerImagesStore();
	
	private BannerImagesStore(){}
	
	public static BannerImagesStore getInstance(){
		return INSTANCE;
	}
	
	public Bitmap getImage(AppData app){
		// For example, a hash of -12345 reads the file "-12345". bannerUrl must be non-null, since
		// hashCode is called on it.
		return getImage(String.valueOf(app.bannerUrl.hashCode()));
	}
	
	public Bitmap getImage(String filename){
		
		Bitmap b = null;
		Context context = GaltaLixApplication.getBaseCtx();
		File imagedir = context.getFilesDir();
		// With no directory there can be no image, so it is created and null is returned straight
		// away.
		if (!imagedir.exists())	{
			imagedir.mkdirs();
			return b;
		}
		
		File image = new File(imagedir,filename);
		if (!image.exists())
			return b;
		

		InputStream in = null;
		try {
			in = new FileInputStream(image);
			// decodeStream yields null for data it cannot decode, and any Throwable is swallowed,
			// so callers get null both for a missing file and for an unreadable one.
			b = BitmapFactory.decodeStream(in); 
		}
		catch(Throwable t){
			
		}
		finally {
			IOUtils.closeQuietly(in);
		}
		return b;
	}
	
	public void saveImage(AppData app, InputStream in){
		saveImage(String.valueOf(app.bannerUrl.hashCode()),in);
	}
	
	public void saveImage(String filename, InputStream in){
	
		Context context = GaltaLixApplication.getBaseCtx();
		File imagedir = context.getFilesDir();
		if (!imagedir.exists())	
			imagedir.mkdirs();
		
		File image = new File(imagedir,filename);
		OutputStream out=null;
		try {
			if (!image.exists()) {
				image.createNewFile();
		    }
            // FileOutputStream truncates an existing file, so a save replaces the previous image.
            // Only out is closed here, so the caller still owns in.
            out = new FileOutputStream(image);
		    IOUtils.copyLarge (in, out);
		}
		catch (Throwable e){
			// drop the partially written file
			image.delete();
		}
		finally {
			IOUtils.closeQuietly(out);			
		}
	}
	
	public boolean contains(AppData app){
		return contains(String.valueOf(app.bannerUrl.hashCode()));
	}
	
	public boolean contains(String filename){
		Context context = GaltaLixApplication.getBaseCtx();
		File imagedir = context.getFilesDir();
		if (!imagedir.exists())	{
			return false;
		}
		File image = new File(imagedir,filename);
		return image.exists();
	}
	
	public void reconcileApps(ArrayList<AppData> apps){
		Context context = GaltaLixApplication.getBaseCtx();
		File imagedir = context.getFilesDir();
		if (!imagedir.exists())	{
			return;
		}
		
		File[] files = imagedir.listFiles();
		ArrayList<Integer> urls = new ArrayList<Integer>();
		for (int i=0,end=apps.size();i<end;i++)	{
			AppData app = apps.get(i);
			urls.add(app.bannerUrl.hashCode());
		}
		
		for (int i=0;i<files.length;i++)	{
			try {
				// A name that is not an integer throws NumberFormatException, and that file is
				// kept. A numeric name whose value is not among the app hashes is deleted, even if
				// saveImage did not write it.
				int hashcode = Integer.parseInt(files[i].getName());
				if (!urls.contains(hashcode))
					files[i].delete();
					
			}catch(NumberFormatException e){
				if (GaltaLixApplication.isDBG())
					Log.e(this.getClass().getSimpleName(), "error parsing filename", e);
			}
		}
	}
}
