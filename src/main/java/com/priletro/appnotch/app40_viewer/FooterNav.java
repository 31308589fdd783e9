/*
 * Binds footer XML to a fixed row of five FooterButton views. The constructor reads the footer
 * size and hands each "button" child, in document order, to the next view. updateView later sizes
 * the row, shows only the configured buttons and marks the one whose page is loaded. release drops
 * the activity reference.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import appnotch.sec.qqm9384.R;

import java.io.File;

import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class FooterNav
{
	private static final String LOGTAG = "FooterNav";
	
	static final int[] btnIDs = {R.id.btnFooter1, R.id.btnFooter2, R.id.btnFooter3, R.id.btnFooter4, R.id.btnFooter5};
		
	float size = 40;
	
	int nButtons = 0;
	
	WebShellActivity act;
	
	public FooterNav(WebShellActivity activity, Element root)
	{
		Logger.i(LOGTAG, "Parsing footer");
		
		act = activity;
		
		String r = root.getAttribute("size");
		
		if(r.equals("") || r.equals("NULL"))
			Logger.w(LOGTAG, "No size set for footer, using default of " + Float.toString(size));
		else
			size = Float.parseFloat(r);
		
		NodeList nodes = root.getChildNodes();
		
		nButtons=0;
		
		for(int i=0; i<nodes.getLength(); i++)
		{
			String tag = nodes.item(i).getNodeName();
			
			if(tag.equals("button"))
			{
				FooterButton b = (FooterButton) act.findViewById(btnIDs[nButtons++]);
				b.parseXML((Element)nodes.item(i));
			}
		}
	}
	
	public void updateView(LinearLayout root, String url)
	{
		// size is in density-independent units; at density 2.0 the default of 40 gives an 80-pixel
		// row.
		int height = (int)(size*root.getContext().getResources().getDisplayMetrics().density);
		
		
		LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)root.getLayoutParams();
		// This edits the row's existing layout params in place; the requestLayout below makes the
		// new height take effect.
		params.height = height;
		
		if(nButtons == 0)
		{
			Logger.v(LOGTAG, "No footer buttons specified, not displaying footer nav");
			root.setVisibility(View.GONE);
		}
		else
		{
			root.setVisibility(View.VISIBLE);
			
			for(int i=0; i<btnIDs.length; i++)
			{
				FooterButton b = (FooterButton) root.findViewById(btnIDs[i]);					
				
				if(i<nButtons)
				{
					b.setVisibility(View.VISIBLE);
					b.setSelected(false);
					
					String btnUrl = b.getUrlPath();
					
					// A button URL containing ":" is never resolved as a cached file, so it never
					// marks its button selected. Any other URL is resolved under the private cache
					// directory, and its absolute path is compared with the current url, ignoring
					// case.
					if(url != null && btnUrl != null && !btnUrl.contains(":"))
					{										
						File f = new File(act.getDir("cache", Context.MODE_PRIVATE), btnUrl);
												
						if(url.equalsIgnoreCase(f.getAbsolutePath()))								
							b.setSelected(true);
					}
				}
				else
					b.setVisibility(View.GONE);				
			}
			
			root.invalidate();
			root.requestLayout();
		}		
	}

	public float getSize()
	{
		return size;
	}
	
	public void release()
	{
		act=null;
	}
}
