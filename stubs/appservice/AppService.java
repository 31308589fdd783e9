/*
 * Stand-in for the app maker's SOAP web service (appCacheDataURL), which can't be had here.
 * It serves the apps kept under a data folder (stubs/service-data/<aid>/: info.json, account.properties
 * and the content/ files), answers SOAP 1.1 as .NET does, serves the content files themselves,
 * records feedback and error logs in a file, and prints each request it answers.
 *
 * Alone: java stubs/appservice/AppService.java   (port from src/main/res/values/strings.xml)
 */
package appservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Binds an HttpServer to the loopback address on the given port, where /content/ paths are
 * answered from files under an app's content folder (404 unless the file resolves inside that
 * folder) and every other path is taken as a SOAP call. For a call, the first element inside Body
 * names the operation and its child elements become name-to-text parameters; answer() builds the
 * result text, which is escaped into an operation Response/Result envelope, while any exception
 * becomes a status-500 Fault. Content, info and update lookups first check the account file
 * through app(). Feedback and error-log lines are appended to the records file under a lock, and
 * start() must come before requests are served.
 */
public class AppService {
	public static final String NAMESPACE = "http://www.appnotch.com/";

	private final File dataDir, records;
	private final HttpServer server;
	private final String base;

	public AppService(int port, File dataDir, File records) throws IOException {
		this.dataDir = dataDir;
		this.records = records;
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		base = "http://localhost:" + port;
		server.createContext("/content/", this::serveFile);
		server.createContext("/", this::serveSoap);
	}

	public void start() {
		server.start();
	}

	public void stop() {
		server.stop(0);
	}

	/** The port of appCacheDataURL in the app's strings */
	public static int portFromStrings(File stringsXml) throws IOException {
		Matcher m = Pattern.compile("name=\"appCacheDataURL\">([^<]*)<").matcher(Files.readString(stringsXml.toPath()));
		if (!m.find())
			throw new IOException("No appCacheDataURL in " + stringsXml);
		return URI.create(m.group(1).trim()).getPort();
	}

	public static void main(String[] args) throws IOException {
		int port = portFromStrings(new File("src/main/res/values/strings.xml"));
		new AppService(port, new File("stubs/service-data"), new File("target/service-records.txt")).start();
		System.out.println("App service listening on http://localhost:" + port + "/");
	}

	private void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	/** GET /content/<aid>/<path>: one of an app's content files */
	private void serveFile(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath().substring("/content/".length());
		int slash = path.indexOf('/');
		File root = new File(dataDir, (slash < 0 ? path : path.substring(0, slash)) + "/content");
		File f = new File(root, slash < 0 ? "" : path.substring(slash + 1));
		boolean ok = f.isFile() && f.getCanonicalPath().startsWith(root.getCanonicalPath() + File.separator);
		System.out.println("GET " + ex.getRequestURI() + (ok ? "" : " -> 404"));
		if (ok)
			send(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		else
			send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
	}

	private void serveSoap(HttpExchange ex) throws IOException {
		String op = "?";
		try {
			DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
			f.setNamespaceAware(true);
			f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			Element body = (Element) f.newDocumentBuilder().parse(new ByteArrayInputStream(ex.getRequestBody().readAllBytes()))
					.getDocumentElement().getElementsByTagNameNS("*", "Body").item(0);
			Element call = firstElement(body.getFirstChild());
			op = call.getLocalName();
			Map<String, String> p = new HashMap<String, String>();
			for (Element e = firstElement(call.getFirstChild()); e != null; e = firstElement(e.getNextSibling()))
				p.put(e.getLocalName(), e.getTextContent());
			String result = answer(op, p);
			System.out.println("SOAP " + op + " " + p.get("aid") + " -> " + (result.length() > 80 ? result.substring(0, 80) + "…" : result));
			send(ex, 200, "text/xml; charset=utf-8", envelope("<" + op + "Response xmlns=\"" + NAMESPACE + "\"><" + op + "Result>"
					+ escape(result) + "</" + op + "Result></" + op + "Response>"));
		} catch (Exception e) {
			System.out.println("SOAP " + op + " -> fault: " + e);
			send(ex, 500, "text/xml; charset=utf-8", envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
					+ escape(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>"));
		}
	}

	private static byte[] envelope(String body) {
		return ("<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
				+ "<soap:Body>" + body + "</soap:Body></soap:Envelope>").getBytes(StandardCharsets.UTF_8);
	}

	private static Element firstElement(Node n) {
		while (n != null && n.getNodeType() != Node.ELEMENT_NODE)
			n = n.getNextSibling();
		return (Element) n;
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static String date(long ms) {
		return "/Date(" + ms + ")/";
	}

	private static String json(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private String answer(String op, Map<String, String> p) throws IOException {
		switch (op) {
			case "GetAppLastUpdate": {
				File app = app(p.get("aid"), p);
				long newest = 0;
				for (File f : contentFiles(new File(app, "content"), new ArrayList<File>()))
					newest = Math.max(newest, f.lastModified());
				return "{\"ContentUpdateDate\":" + json(date(newest)) + ",\"InfoUpdateDate\":"
						+ json(date(new File(app, "info.json").lastModified())) + "}";
			}
			case "GetAppInfo":
				return Files.readString(new File(app(p.get("aid"), p), "info.json").toPath());
			case "GetAppData": {
				File content = new File(app(p.get("aid"), p), "content");
				StringBuilder b = new StringBuilder("[");
				for (File f : contentFiles(content, new ArrayList<File>())) {
					String rel = content.toURI().relativize(f.toURI()).getPath();
					b.append(b.length() > 1 ? "," : "").append("{\"Url\":").append(json(base + "/content/" + p.get("aid") + "/" + rel))
						.append(",\"CreateDate\":").append(json(date(f.lastModified()))).append(",\"UrlLocation\":").append(json(rel)).append("}");
				}
				return b.append("]").toString();
			}
			case "ProcessFeedBack":
				if (!known(p.get("sAppid")))
					return "false";
				record("Feedback for " + p.get("sAppid") + " (" + p.get("sAppOwnerEmail") + ") from " + p.get("sCustomerName")
						+ " <" + p.get("sCustomerEmail") + ">, " + p.get("sSubject") + ": " + p.get("sComments"));
				return "true";
			case "SendErrorLog":
				record("Error log for " + p.get("sAppId") + " (" + p.get("sAppName") + ", " + p.get("sDevice") + "): " + p.get("sMessage"));
				return "true";
			case "CheckNativeApp": {
				boolean known = known(p.get("sAppId"));
				String owner = known ? infoValue(p.get("sAppId"), "Email") : null;
				return known + ", " + (owner != null && owner.equalsIgnoreCase(String.valueOf(p.get("userid")).trim()));
			}
			default:
				throw new IOException("Unknown operation " + op);
		}
	}

	private boolean known(String aid) {
		return aid != null && aid.matches("[A-Za-z0-9_-]+") && new File(dataDir, aid + "/info.json").isFile();
	}

	/** The app's folder, once its user and password match its account.properties */
	private File app(String aid, Map<String, String> p) throws IOException {
		if (!known(aid))
			throw new IOException("Unknown app " + aid);
		Properties account = new Properties();
		try (FileReader r = new FileReader(new File(dataDir, aid + "/account.properties"))) {
			account.load(r);
		}
		if (!account.getProperty("user").equals(p.get("userid")) || !account.getProperty("pass").equals(p.get("pass")))
			throw new IOException("Wrong user or password for app " + aid);
		return new File(dataDir, aid);
	}

	private String infoValue(String aid, String key) throws IOException {
		Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\"([^\"]*)\"").matcher(Files.readString(new File(dataDir, aid + "/info.json").toPath()));
		return m.find() ? m.group(1) : null;
	}

	private static List<File> contentFiles(File dir, List<File> res) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files) {
				if (f.isDirectory())
					contentFiles(f, res);
				else
					res.add(f);
			}
		return res;
	}

	private synchronized void record(String line) throws IOException {
		records.getAbsoluteFile().getParentFile().mkdirs();
		try (FileWriter w = new FileWriter(records, true)) {
			w.write(line + "\n");
		}
	}
}
