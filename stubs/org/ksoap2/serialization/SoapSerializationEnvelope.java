/*
 * Stand-in for ksoap2-android's SoapSerializationEnvelope: writes the SOAP 1.1 request for a
 * SoapObject and reads the reply's result value with XmlPullParser.
 */
package org.ksoap2.serialization;

import java.io.IOException;
import java.io.Reader;
import java.util.Map;

import org.ksoap2.SoapEnvelope;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

/**
 * Writes the SOAP 1.1 request for the SoapObject given to setOutputSoapObject, and parseResponse
 * keeps the text of the first element two levels below Body. Unlike ksoap2, whose getResponse
 * throws SoapFault, a Fault throws IOException while parsing here, and results are only
 * SoapPrimitive text.
 */
public class SoapSerializationEnvelope extends SoapEnvelope {
	/** .NET services take the method's properties in the method's own namespace */
	public boolean dotNet = false;

	private SoapObject request;
	private Object response;

	public SoapSerializationEnvelope(int version) {
		super(version);
	}

	public void setOutputSoapObject(SoapObject request) {
		this.request = request;
	}

	public Object getResponse() {
		return response;
	}

	static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public String writeRequest() {
		StringBuilder b = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>");
		b.append("<soap:Envelope xmlns:soap=\"").append(ENV).append("\"><soap:Body>");
		b.append("<").append(request.name).append(" xmlns=\"").append(escape(request.namespace)).append("\">");
		for (Map.Entry<String, Object> p : request.properties.entrySet()) {
			String child = dotNet ? p.getKey() : p.getKey() + " xmlns=\"\"";
			b.append("<").append(child).append(">").append(escape(String.valueOf(p.getValue())))
				.append("</").append(p.getKey()).append(">");
		}
		b.append("</").append(request.name).append("></soap:Body></soap:Envelope>");
		return b.toString();
	}

	/** Reads the first element inside the Body's response element as the result; a Fault throws */
	public void parseResponse(Reader in) throws IOException, XmlPullParserException {
		XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
		factory.setNamespaceAware(true);
		XmlPullParser xpp = factory.newPullParser();
		xpp.setInput(in);
		response = null;
		int depth = -1;
		for (int ev = xpp.getEventType(); ev != XmlPullParser.END_DOCUMENT; ev = xpp.next()) {
			if (ev != XmlPullParser.START_TAG)
				continue;
			if (depth < 0 && ENV.equals(xpp.getNamespace()) && xpp.getName().equals("Body")) {
				depth = xpp.getDepth();
			} else if (depth > 0 && xpp.getDepth() == depth + 1 && xpp.getName().equals("Fault")) {
				throw new IOException("SOAP fault: " + readText(xpp));
			} else if (depth > 0 && xpp.getDepth() == depth + 2) {
				response = new SoapPrimitive(readText(xpp));
				return;
			}
		}
		throw new IOException("No result in the SOAP reply");
	}

	private static String readText(XmlPullParser xpp) throws IOException, XmlPullParserException {
		StringBuilder b = new StringBuilder();
		int depth = xpp.getDepth();
		for (int ev = xpp.next(); !(ev == XmlPullParser.END_TAG && xpp.getDepth() == depth); ev = xpp.next()) {
			if (ev == XmlPullParser.TEXT)
				b.append(xpp.getText());
			else if (ev == XmlPullParser.END_DOCUMENT)
				throw new IOException("SOAP reply ended early");
		}
		return b.toString();
	}
}
