package com.priletro.appnotch.app40_viewer;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * The file types, read from the cache's fileext.xml, that are opened in an outside application.
 * Each &lt;ext name="pdf" mime="application/pdf" type="PDF document"/&gt; element is one type.
 */
public class FileExtensions {
	private static final String LOGTAG = "FileExtensions";

	private DocumentBuilder docBuilder;
	private HashMap<String, ExtInfo> extensions = new HashMap<String, ExtInfo>();

	public class ExtInfo {
		/** Name of the type, shown to the user */
		public String typeName;
		public String mimeType;

		public ExtInfo(String typeName, String mimeType) {
			this.typeName = typeName;
			this.mimeType = mimeType;
		}

		public Intent makeViewIntent(Uri data) {
			Intent i = new Intent(Intent.ACTION_VIEW);
			i.setDataAndType(data, mimeType);
			return i;
		}
	}

	public FileExtensions() throws ParserConfigurationException {
		docBuilder = DocumentBuilderFactory.newInstance().newDocumentBuilder();
		// Never resolve external entities
		docBuilder.setEntityResolver(new EntityResolver() {
			@Override
			public InputSource resolveEntity(String publicId, String systemId) {
				return new InputSource(new StringReader(""));
			}
		});
	}

	public void parseFileInfo(File f) {
		HashMap<String, ExtInfo> res = new HashMap<String, ExtInfo>();
		try {
			NodeList nodes = docBuilder.parse(f).getDocumentElement().getElementsByTagName("ext");
			for (int i = 0; i < nodes.getLength(); i++) {
				Element e = (Element) nodes.item(i);
				res.put(e.getAttribute("name").toLowerCase(Locale.US),
						new ExtInfo(e.getAttribute("type"), e.getAttribute("mime")));
			}
		} catch (Exception e) {
			Logger.e(LOGTAG, "Unable to read file extensions from: " + f.getPath(), e);
		}
		extensions = res;
	}

	/**
	 * @return the type for the extension of the URI's path, or null when it is not listed
	 */
	public ExtInfo getExtInfo(Uri uri) {
		String path = uri.getPath();
		if (path == null)
			return null;
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/'))
			return null;
		return extensions.get(path.substring(dot + 1).toLowerCase(Locale.US));
	}
}
