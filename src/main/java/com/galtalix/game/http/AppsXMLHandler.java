package com.galtalix.game.http;

import com.galtalix.game.data.AppData;

import java.util.ArrayList;
import java.util.List;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Reads the <apps> answer: one AppData per <app> element, its fields taken from the child
 * elements named as AppData's constants.
 */
public class AppsXMLHandler extends DefaultHandler {

	private List<AppData> apps = new ArrayList<AppData>();

	private AppData current;

	private StringBuilder text = new StringBuilder();

	public List<AppData> getApps() {
		return apps;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		if (qName.equalsIgnoreCase("app")) {
			current = new AppData();
		}
		text.setLength(0);
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException {
		text.append(ch, start, length);
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		if (current == null) {
			return;
		}
		// the SAX driver may leave qName empty at an element's end
		String name = qName.length() > 0 ? qName : localName;
		String value = text.toString().trim();
		if (name.equalsIgnoreCase("app")) {
			apps.add(current);
			current = null;
		} else if (name.equals(AppData.APP_NAME)) {
			current.appName = value;
		} else if (name.equals(AppData.APP_GUID)) {
			current.appGuid = value;
		} else if (name.equals(AppData.APP_PACKAGE)) {
			current.appPackage = value;
		} else if (name.equals(AppData.BANNER_URL)) {
			current.bannerUrl = value;
		}
	}
}
