/*
 * Fetches the app list XML and, when it contains "<apps>", parses it with AppsXMLHandler. Server
 * apps whose package is already installed on the device are dropped. If none remain, the settings
 * banners are set to an empty list here. Otherwise a FetchBannerImagesTask is queued through the
 * application, and that task stores the banners once the images are saved. Parse and filter errors
 * are logged rather than rethrown, so they cause no retry.
 */
package com.galtalix.game.http;

import android.util.Log;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.GaltaLixConstants;
import com.galtalix.game.data.AppData;
import com.galtalix.game.engine.GaltaLixSettings;
import com.galtalix.game.engine.PackageExtractor;

import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class GetAppsTask extends BaseTask {

	private static final String TAG = GetAdvParamsTask.class.getSimpleName();

	@Override
	public void onRun() throws Throwable {
		HttpClient httpclient = getHttpClient();
	    HttpGet httpget = new HttpGet(GaltaLixConstants.Http.GET_APPS_URL);
	    HttpResponse response = httpclient.execute(httpget);
	    HttpEntity entity = response.getEntity();
	    
	    InputStreamReader stream = new InputStreamReader(entity.getContent(), "UTF-8");
	    StringBuilder builder = new StringBuilder();
	    char[] buffer = new char[1024];
	    int len = 0;
        // Reads the body in 1024-char chunks until end of stream, so the whole response is in
        // memory before parsing.
        while((len=stream.read(buffer, 0, buffer.length)) != -1){
        	builder.append(buffer, 0, len);
        }
        String responseXML = builder.toString();
        // A body without the tag is only logged, and onRun still completes normally.
        if(!responseXML.contains("<apps>")){
        	Log.e(TAG, responseXML);
        } else {
		    parseResponse(responseXML);
        }
        entity.consumeContent();
	}
	

	protected void parseResponse(String xml) {
		try {
	        AppsXMLHandler handler = new AppsXMLHandler();
	        XMLReader reader = XMLReaderFactory.createXMLReader();
	        // do not resolve external entities; ignored if the parser does not support it
	        try {
	        	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (Exception e) {
	        }
	        reader.setContentHandler(handler);
	        reader.parse(new InputSource(new StringReader(xml)));
	        // Capacity uses the server list size as an upper bound, since filtering only removes
	        // entries.
	        ArrayList<AppData> apps = new ArrayList<AppData>(handler.getApps().size());
	        List<AppData> serverAps = handler.getApps(); 
	        // app is the application object set through setApp, so it must be set before the task
	        // runs.
	        ArrayList<String> packegeList = PackageExtractor.getInstalledApps(app, false);
	        int end = serverAps.size();
	        for (int i = 0; i < end; i++) {
				AppData serverApp = serverAps.get(i);
				// List.contains compares with equals, so package names must match exactly; each
				// server app scans the whole installed list.
				if(!packegeList.contains(serverApp.appPackage)){
					apps.add(serverApp);
				}
			}
	        // With nothing to download, banners are cleared at once; for example, if all three
	        // server apps are installed, the banners become an empty list.
	        if(apps.isEmpty()){
			    GaltaLixSettings settings = ((GaltaLixApplication) GaltaLixApplication.getBaseCtx().getApplicationContext()).getSettings();
		        settings.setBanners(apps);
	        } else {
	        	FetchBannerImagesTask task = new FetchBannerImagesTask(apps);
	        	// Image downloads and the final setBanners call happen in that separate task, not
	        	// in this one.
	        	app.addTask(task);
	        }
	        if(GaltaLixApplication.isDBG()){
	        	Log.v(TAG, "Package list: " + packegeList);
	        }
		} catch (Throwable t) {
            Log.e(TAG, "Error parsing response", t);
        }
	}
	
}
