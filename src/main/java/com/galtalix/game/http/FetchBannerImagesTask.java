/*
 * Downloads the banner image for each given app that BannerImagesStore does not already hold, then
 * saves it. It then passes the apps that have stored images, in input order, to
 * store.reconcileApps and settings.setBanners. Apps whose request fails or returns a non-200
 * status are left out of that list.
 */
package com.galtalix.game.http;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.data.AppData;
import com.galtalix.game.data.BannerImagesStore;
import com.galtalix.game.engine.GaltaLixSettings;
import com.galtalix.game.util.IOUtils;

import java.io.InputStream;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;

public class FetchBannerImagesTask extends BaseTask {
	
	private ArrayList<AppData> apps;
	
	public FetchBannerImagesTask(ArrayList<AppData> apps) {
		this.apps = apps;
	}
	
	@Override
	protected void onRun() throws Throwable {
		HttpClient client = getHttpClient();
		BannerImagesStore store = BannerImagesStore.getInstance();
		ArrayList<AppData> applications = new ArrayList<AppData>();
		int end = apps.size();
		for (int i = 0; i < end; i++) {
			AppData application = apps.get(i);
			// Apps already in the store are kept without a request.
			if(!store.contains(application)){
				HttpEntity entity = null;
				InputStream in = null;
				try {
					HttpGet get = new HttpGet(application.bannerUrl);
					HttpResponse response = client.execute(get);
					entity = response.getEntity();
					if(response.getStatusLine().getStatusCode() == 200){
						in = entity.getContent();
					}else{
						if(entity != null){
							entity.consumeContent();
						}
						// Skips this app, leaving it out of the result; the finally block still
						// runs before the next iteration.
						continue;
					}
					store.saveImage(application, in);
					applications.add(application);
				} catch (Throwable e) {
				} finally {
					IOUtils.closeQuietly(in);
					if(entity != null){
						entity.consumeContent();
					}
				}
			} else {
				applications.add(application);
			}
		}
		store.reconcileApps(applications);
		GaltaLixSettings settings = ((GaltaLixApplication) GaltaLixApplication.getBaseCtx()
				.getApplicationContext()).getSettings();
		settings.setBanners(applications);
	}

}
