/*
 * Fetches advertising settings XML, optionally for one app guid, and reads the whole body as
 * UTF-8. If the body contains "<adv>", it is parsed with AdvParamsXMLHandler and stored as the
 * rhythm settings when there is no guid, or as this app's settings otherwise. Parse errors are
 * caught and logged inside parseResponse, so only network or read errors reach BaseTask's retry
 * loop.
 */
package com.galtalix.game.http;

import android.util.Log;

import com.galtalix.game.GaltaLixApplication;
import com.galtalix.game.engine.GaltaLixSettings;

import java.io.InputStreamReader;
import java.io.StringReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

public class GetAdvParamsTask extends BaseTask {
	
	static final String TAG = GetAdvParamsTask.class.getSimpleName();

	/**
	 * appGuid picks the settings slot here and also built the request URL, so both must refer to
	 * the same value.
	 */
	protected void parseResponse(String xml) { 
		try {
	        AdvParamsXMLHandler handler = new AdvParamsXMLHandler();
	        XMLReader reader = XMLReaderFactory.createXMLReader();
	        // do not resolve external entities; ignored if the parser does not support it
	        try {
	        	reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
	        	reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	        } catch (Exception e) {
	        }
	        reader.setContentHandler(handler);
	        reader.parse(new InputSource(new StringReader(xml)));
	        GaltaLixSettings settings = ((GaltaLixApplication) GaltaLixApplication.getBaseCtx().getApplicationContext()).getSettings();
	        if(appGuid == null){
	        	settings.setRhythmAdv(handler.getAdvParams());
	        } else {
	        	settings.setMyAdv(handler.getAdvParams());
	        }
		} catch (Throwable t) {
            Log.e(TAG, "error parseResponse", t);
        }
	}
	
	@Override
	public void onRun() throws Throwable {
		HttpClient httpclient = getHttpClient();
		String url = "http://adsettings.example/get_adv_settings";
		if(appGuid != null){
			// The guid is appended without URL encoding, so it must contain only characters valid
			// in a query string.
			url += "?appGuid=" + appGuid;
		}
	    HttpGet httpget = new HttpGet(url);
	    HttpResponse response = httpclient.execute(httpget);
	    HttpEntity entity = response.getEntity();
	    
	    InputStreamReader stream = new InputStreamReader(response.getEntity().getContent(), "UTF-8");
	    StringBuilder builder = new StringBuilder();
	    char[] buffer = new char[1024];
	    int len = 0;
        // Reads 1024-char chunks until end of stream (-1), buffering the entire body in memory
        // before any parsing.
        while((len=stream.read(buffer, 0, buffer.length)) != -1){
        	builder.append(buffer, 0, len);
        }
        String responseXML = builder.toString();
        // This is a plain substring test on the raw text. A body without the tag is only logged,
        // and onRun still returns normally, so BaseTask reports LOAD_COMPLETE_EVENT.
        if(!responseXML.contains("<adv>")){
        	Log.e(TAG, responseXML);
        } else {
		    parseResponse(responseXML);
        }
	    entity.consumeContent();
	}

}
