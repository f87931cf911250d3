/*
 * Builds an AdvParams object from an advertising-settings XML document fed through SAX callbacks.
 * Opening an "adv" element creates a fresh AdvParams. Opening any other element records its name,
 * and text that arrives while a name is recorded goes into the matching field. Closing any element
 * clears the recorded name. Numeric fields go through Integer.parseInt, flags are true only for
 * the value 1, and unparsable text leaves a field unchanged. The remaining ContentHandler
 * callbacks do nothing.
 */
package com.galtalix.game.http;

import com.galtalix.game.data.AdvParams;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;

public class AdvParamsXMLHandler implements ContentHandler {

	/**
	 * Stays null until an "adv" start tag is seen, so getAdvParams returns null for a document
	 * without one.
	 */
	private AdvParams advParams;
	
	/**
	 * Null between elements, so whitespace text after a closing tag is not written into any field.
	 */
	private String curQName = null;
	
	public AdvParams getAdvParams() {
		return advParams;
	}

	@Override
	public void startElement(String namespaceURI, String localName,
			String qName, Attributes atts) throws SAXException {
		// The "adv" match ignores case, while the child element names below are compared
		// case-sensitively.
		if(qName.toLowerCase().equals("adv")){
			advParams = new AdvParams(); 
		} else {
			this.curQName = qName;
		}
		
	}

	@Override
	public void characters(char[] text, int start, int length) throws SAXException {
		if(this.curQName!=null){
			if(this.curQName.equals("adtype")){
				advParams.adtype = new String(text, start, length);
			}else if(this.curQName.equals("backgroundColor")){
				try {
					advParams.backgroundColor = Integer.parseInt(new String(text, start, length));
				} catch (Exception e) {
				}
			}else if(this.curQName.equals("displayTime")){
				try {
					advParams.displayTime = Integer.parseInt(new String(text, start, length));
				} catch (Exception e) {
				}
			}else if(this.curQName.equals("refreshInterval")){
				try {
					advParams.refreshInterval = Integer.parseInt(new String(text, start, length));
				} catch (Exception e) {
				}
			}else if(this.curQName.equals("goneWithoutAd")){
				try {
					// For example "1" gives true, while "0" or "2" give false; non-numeric text
					// throws inside the try and keeps the previous value.
					advParams.goneWithoutAd = Integer.parseInt(new String(text, start, length)) == 1;
				} catch (Exception e) {
				}
			}else if(this.curQName.equals("testingMode")){
				try {
					advParams.testingMode = Integer.parseInt(new String(text, start, length)) == 1;
				} catch (Exception e) {
				}
			}else if(this.curQName.equals("adspacing")){
				try {
					advParams.adspacing = Integer.parseInt(new String(text, start, length));
				} catch (Exception e) {
				}
			}else if(this.curQName.equals("time_between_ad")){
				try {
					advParams.timeBetweenAd = Integer.parseInt(new String(text, start, length));
				} catch (Exception e) {
				}
			}
		}
		
	}
	
	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {
		// Cleared on every closing tag, including the closing "adv" tag.
		this.curQName = null;
	}

	@Override
	public void endDocument() throws SAXException {
		
	}

	@Override
	public void endPrefixMapping(String prefix) throws SAXException {
	}

	@Override
	public void ignorableWhitespace(char[] ch, int start, int length)
			throws SAXException {
	}

	@Override
	public void processingInstruction(String target, String data)
			throws SAXException {
	}

	@Override
	public void setDocumentLocator(Locator locator) {
	}

	@Override
	public void skippedEntity(String name) throws SAXException {
	}

	@Override
	public void startDocument() throws SAXException {
	}

	@Override
	public void startPrefixMapping(String prefix, String uri)
			throws SAXException {
	}

}
