package com.priletro.appnotch.app40_viewer;

import android.view.View;
import android.widget.LinearLayout;

import appnotch.sec.qqm9384.R;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Holds the header and footer parsed from one page's XML file and applies them to the activity
 * layout.
 */
public class PageInfo {
	private static final String LOGTAG = "PageInfo";
	/**
	 * One factory is shared by all instances, while each instance builds its own DocumentBuilder
	 * from it.
	 */
	static DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
	private DocumentBuilder docBuilder;
	
	private HeaderParser header = null;
	private FooterNav footer = null;
	private File file = null;

	public PageInfo() throws ParserConfigurationException {
		try {
			docBuilder = factory.newDocumentBuilder();
			// Never resolve external entities
			docBuilder.setEntityResolver(new EntityResolver() {
				@Override
				public InputSource resolveEntity(String publicId, String systemId) {
					// The replacement source has no content, so an entity reference expands to
					// nothing instead of reading the systemId location.
					return new InputSource(new StringReader(""));
				}
			});
		} catch (ParserConfigurationException e) {
			Logger.e(LOGTAG, "Parser Configuration error: " + e.getLocalizedMessage(), e);
			throw e;
		}
	}
	
	/**
	 * Parses the xml file given
	 * @param act Activity used to contain the footer nav.
	 * @param f File to parse for header and footer data
	 */
	public void parseFile(WebShellActivity act, File f){
		// The file is set before release() because release clears only the header and footer. If
		// parsing fails, both stay null and updateLayout hides both bars.
		file = f;
		release(); // Release any existing data
		try {
			parseXML(act, docBuilder.parse(f));
		} catch (SAXException e) {
			Logger.e(LOGTAG, "SAXException parsing: " + f.getName(), e);
		} catch (IOException e) {
			Logger.e(LOGTAG, "IOException parsing: " + f.getName(), e);
		}
	}
	
	/**
	 * Parses the parsed xml file
	 * @param doc Document to parse
	 */
	private void parseXML(WebShellActivity act, Document doc) {
		Element root = doc.getDocumentElement();
		// getElementsByTagName searches all descendants, not only direct children. Only the first
		// match in document order is used.
		NodeList childNodes = root.getElementsByTagName("header");
		if(childNodes.getLength() > 0)	// Create a header parser
			header = new HeaderParser((Element) childNodes.item(0));
		if(childNodes.getLength() > 1)
			Logger.w(LOGTAG, "More than 1 header node specified in: " + file.getName());
		
		childNodes = root.getElementsByTagName("footer");
		if(childNodes.getLength() > 0)
			footer = new FooterNav(act, (Element) childNodes.item(0));
		if(childNodes.getLength() > 1)
			Logger.w(LOGTAG, "More than 1 footer node specified in: " + file.getName());
	}

	/**
	 * Called after the xml has been parsed.  Updates the layout to represent the
	 * information found from parsing the xml
	 * @param root Layout to update
	 * @param url Url of main webview
	 */
	public void updateLayout(LinearLayout root, String url) {
		LinearLayout linHeader = (LinearLayout) root.findViewById(R.id.linHeader);
		LinearLayout linFooter = (LinearLayout) root.findViewById(R.id.linFooter);
		
		// A missing node, or a parse that never succeeded, hides the matching bar.
		if(header != null) {
			header.updateView(linHeader);
		} else {
			linHeader.setVisibility(View.GONE);
		}
		
		if(footer != null) {
			footer.updateView(linFooter, url);
		} else {
			linFooter.setVisibility(View.GONE);
		}
		root.invalidate();
	}
	
	/**
	 * Releases the resources used for this file
	 */
	public void release(){
		// After the first call both fields are null, so a repeated call does nothing.
		if(header != null)
			header.release();
		header = null;
		
		if(footer != null)
			footer.release();
		footer = null;
	}
	
	public FooterNav getFooter() {
		return footer;
	}	

	public HeaderParser getHeader() {
		return header;
	}
	
	public File getFile() {
		return file;
	}
}
