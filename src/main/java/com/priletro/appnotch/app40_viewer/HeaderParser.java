/*
 * Turns a page's header element into a bar height, colours, a title, two icon paths and an
 * optional slider id, then applies them to the header bar's views in updateView. Parsing happens
 * once in the constructor; icons are loaded from the cache folder only in updateView, so
 * getBackIcon and getHomeIcon give null until then and again after release. Any parse error is
 * logged, and the fields not yet reached keep their defaults.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import appnotch.sec.qqm9384.R;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads a page's header element, in the style of the footer's:
 * &lt;header size="44" defaultcolor="#336699" slider="panelId"&gt;
 *   &lt;text size="18" defaultcolor="#FFFFFF"&gt;Title&lt;/text&gt;
 *   &lt;img backurl="icons/back.png" homeurl="icons/home.png"/&gt;
 * &lt;/header&gt;
 * Image paths are relative to the cache folder; empty or "NULL" attributes count as absent.
 */
public class HeaderParser {
	private static final String LOGTAG = "HeaderParser";

	/**
	 * Height in dp; updateView multiplies it by the screen density, so 44 at density 2.0 becomes
	 * 88 pixels.
	 */
	float size = 44;
	/**
	 * Null leaves the view's own colour in place.
	 */
	Integer bkgColor = null, titleColor = null;
	float titleSize = 18;
	String title = "";
	String backPath = null, homePath = null;
	/** Id of the page's slide panel, null without one */
	public String sliderId = null;

	/**
	 * Filled only by updateView and cleared by release.
	 */
	private Drawable backIcon = null, homeIcon = null;

	public HeaderParser(Element root) {
		Logger.i(LOGTAG, "Parsing header");
		// One catch covers the whole parse, so a bad number such as size="abc" stops it there:
		// defaultcolor, slider and the children are then never read.
		try {
			String r = root.getAttribute("size");
			if (!isAbsent(r))
				size = Float.parseFloat(r);

			bkgColor = color(root.getAttribute("defaultcolor"));

			r = root.getAttribute("slider");
			if (!isAbsent(r))
				sliderId = r;

			// Only direct children are scanned; whitespace text nodes are named "#text" and match
			// neither branch, and a later text or img element overrides an earlier one.
			NodeList nodes = root.getChildNodes();
			for (int i = 0; i < nodes.getLength(); i++) {
				Node n = nodes.item(i);
				if (n.getNodeName().equals("text")) {
					Element e = (Element) n;
					title = e.getTextContent().trim();
					r = e.getAttribute("size");
					if (!isAbsent(r))
						titleSize = Float.parseFloat(r);
					titleColor = color(e.getAttribute("defaultcolor"));
				} else if (n.getNodeName().equals("img")) {
					Element e = (Element) n;
					r = e.getAttribute("backurl");
					if (!isAbsent(r))
						backPath = r;
					r = e.getAttribute("homeurl");
					if (!isAbsent(r))
						homePath = r;
				}
			}
		} catch (Exception e) {
			Logger.e(LOGTAG, "Error using XML parser for header: " + e.getMessage(), e);
		}
	}

	/**
	 * getAttribute gives "" for a missing attribute, so missing and empty are one case; only the
	 * exact upper-case "NULL" is also treated as absent.
	 */
	private static boolean isAbsent(String r) {
		return r.equals("") || r.equals("NULL");
	}

	/** An unparsable colour is logged and counts as absent */
	private static Integer color(String r) {
		if (isAbsent(r))
			return null;
		try {
			return Utils.parseColor(r.trim());
		} catch (Exception e) {
			Logger.w(LOGTAG, "Error parsing header color: " + r.trim());
			return null;
		}
	}

	private Drawable loadIcon(LinearLayout linHeader, String path) {
		if (path == null)
			return null;
		// Paths resolve under the app's private "cache" folder; a missing file gives null, which
		// clears the ImageView.
		File f = new File(linHeader.getContext().getDir("cache", Context.MODE_PRIVATE), path);
		if (!f.exists()) {
			Logger.w(LOGTAG, "Icon does not exist: " + path);
			return null;
		}
		return FooterButton.getDrawable(f);
	}

	public void updateView(LinearLayout linHeader) {
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linHeader.getLayoutParams();
		// The cast requires the bar to sit inside a LinearLayout. The params object is changed in
		// place, which is why requestLayout is called at the end.
		params.height = (int) (size * linHeader.getContext().getResources().getDisplayMetrics().density);
		linHeader.setVisibility(View.VISIBLE);
		if (bkgColor != null)
			linHeader.setBackgroundColor(bkgColor);

		TextView tv = (TextView) linHeader.findViewById(R.id.txtHdrTitle);
		tv.setText(title);
		tv.setTextSize(titleSize);
		if (titleColor != null)
			tv.setTextColor(titleColor);

		// Each call loads fresh drawables, replacing those from the previous call.
		backIcon = loadIcon(linHeader, backPath);
		homeIcon = loadIcon(linHeader, homePath);
		((ImageView) linHeader.findViewById(R.id.imgHdrBack)).setImageDrawable(backIcon);
		((ImageView) linHeader.findViewById(R.id.imgHdrHome)).setImageDrawable(homeIcon);

		// The slider button is shown only when the header named a slider.
		linHeader.findViewById(R.id.btnHdrSlider).setVisibility(sliderId == null ? View.GONE : View.VISIBLE);
		linHeader.requestLayout();
	}

	public Drawable getBackIcon() {
		return backIcon;
	}

	public Drawable getHomeIcon() {
		return homeIcon;
	}

	public void release() {
		backIcon = null;
		homeIcon = null;
	}
}
