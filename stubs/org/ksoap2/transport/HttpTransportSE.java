/*
 * Stand-in for ksoap2-android's HttpTransportSE: posts a SOAP 1.1 envelope over HttpURLConnection
 * and hands the reply to the envelope to read.
 */
package org.ksoap2.transport;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.ksoap2.SoapEnvelope;
import org.ksoap2.serialization.SoapSerializationEnvelope;
import org.xmlpull.v1.XmlPullParserException;

public class HttpTransportSE {
	/** Connect and read time-outs, as the app's own WebService uses */
	public static final int CONNECT_TIMEOUT = 5000, READ_TIMEOUT = 10000;

	private final String url;

	public HttpTransportSE(String url) {
		this.url = url;
	}

	public void call(String soapAction, SoapEnvelope envelope) throws IOException, XmlPullParserException {
		SoapSerializationEnvelope env = (SoapSerializationEnvelope) envelope;
		byte[] body = env.writeRequest().getBytes("UTF-8");
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		try {
			con.setConnectTimeout(CONNECT_TIMEOUT);
			con.setReadTimeout(READ_TIMEOUT);
			con.setDoOutput(true);
			con.setRequestMethod("POST");
			con.setRequestProperty("SOAPAction", "\"" + soapAction + "\"");
			con.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
			con.setFixedLengthStreamingMode(body.length);
			OutputStream out = con.getOutputStream();
			out.write(body);
			out.close();
			// A fault comes with status 500; its body is read all the same
			InputStream in = con.getResponseCode() >= 400 ? con.getErrorStream() : con.getInputStream();
			if (in == null)
				throw new IOException("HTTP " + con.getResponseCode() + " from " + url);
			try {
				env.parseResponse(new InputStreamReader(in, "UTF-8"));
			} finally {
				in.close();
			}
		} finally {
			con.disconnect();
		}
	}
}
