package com.dalrino.android.xml;

import com.dalrino.android.model.MobileServiceResponseStatus;
import com.dalrino.android.model.JobStatus;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that fills a MobileServiceResponseStatus from a service reply. The result is read
 * afterwards through the static getStatus, so it is shared by every instance of this handler.
 */
public final class MobileServiceResponseHandler extends DefaultHandler {
	
	private static MobileServiceResponseStatus status = null;
	private Boolean readingText;
	private String text;

	public final void characters(char[] ch, int start, int length) {
		// Only text that follows a start tag is stored. The parser may deliver it in several chunks,
		// which are appended.
		if (readingText) {
			text += new String(ch, start, length);
		}
	}
	
	public final void endElement(String uri, String localName, String qName) {
		// Cleared so that whitespace between this end tag and the next start tag does not
		// overwrite text.
		readingText = false;
		
		// Element names are compared ignoring case, so "JobId" and "jobid" both match. Each
		// element takes the text stored since the last start tag.
		if (localName.equalsIgnoreCase("autenticated")) {
			status.setAuthenticated(new Boolean(text));
		} else if (localName.equalsIgnoreCase("status")) {				
			status.setStatus(new Boolean(text));
		} else if (localName.equalsIgnoreCase("jobid")) {
			status.setJobId(text);
		} else if (localName.equalsIgnoreCase("processstatus")) {
			status.setProcessStatus(JobStatus.valueOf(text));
		} else if (localName.equalsIgnoreCase("containerid")) {
			status.setContainerId(text);
		} else if (localName.equalsIgnoreCase("error")) {
			status.setError(text);
		}	
	}

	public final void startElement(String uri, String localName, String qName, Attributes attributes) {
		readingText = true;
		// An empty element takes the empty text, not the previous element's.
		text = "";
		
		// A new status object is made only for the root element. Every later end tag writes into
		// it.
		if (localName.equalsIgnoreCase("mobileserviceresponsestatus")) {
			status = new MobileServiceResponseStatus();
		} 
	}

	/**
	 * Parses a service reply with a new handler through javax.xml.parsers, namespace aware as
	 * android.util.Xml.parse is (whose native expat parser is missing off the device); the result is
	 * then read through getStatus.
	 */
	public static void parse(InputSource reply) throws IOException, SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			factory.newSAXParser().parse(reply, new MobileServiceResponseHandler());
		} catch (ParserConfigurationException e) {
			throw new SAXException(e);
		}
	}

	/**
	 * Returns the object from the latest parse, or null if no root element has been seen yet.
	 */
	public static MobileServiceResponseStatus getStatus() {
		return status;
	}		
}
