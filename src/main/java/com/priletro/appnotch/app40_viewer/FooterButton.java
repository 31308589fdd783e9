/*
 * Configures a footer button from an XML element. parseXML reads colours, link, target, title and
 * icon paths into fields, then updateDrawables turns them into state-dependent background and icon
 * drawables. onLayout later sizes those drawables to the laid-out bounds and attaches them, so
 * parseXML must run before layout for its styling to appear. An attribute that is empty or the
 * literal "NULL" is treated as absent throughout.
 */
package com.priletro.appnotch.app40_viewer;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.widget.Button;

import java.io.File;
import java.util.LinkedList;
import java.util.Locale;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

@SuppressWarnings("deprecation")
public class FooterButton extends Button
{
	private static final String LOGTAG = "FooterButton";
	
	public static final Integer defTitleColor = Color.BLACK;
	public static final Integer defBkgColor = Color.LTGRAY;
	public static final ColorDrawable defTitleColorDrawable = new ColorDrawable(FooterButton.defTitleColor);
	public static final ColorDrawable defBkgColorDrawable = new ColorDrawable(FooterButton.defBkgColor);
	
	public static final int imgPad = 3;		//Padding between image and text
	
	/**
	 * These hold the largest intrinsic width and height seen across the default and clicked icons.
	 * They are -1 until an icon loads and are never reset, so they can only grow across repeated
	 * updateDrawables calls.
	 */
	private int maxWidth = -1, maxHeight = -1;
	
	Integer bkgColor = null, bkgClickColor = null, titleColor = null, titleClickColor = null;
	float size = 12.0f;		//Default size
	String text = null;
	String imgPath = null, imgClickPath = null;
	String urlPath = null;
	boolean newWindow = false;	
	
	protected StateListDrawable bkgDrawable = null, iconDrawables = null;
	
	public String getXMLText()
	{
		return text;
	}
	public float getSize()
	{
		return size;
	}	
	public String getImgPath()
	{
		return imgPath;
	}
	public String getImgClickPath()
	{
		return imgClickPath;
	}
	public String getUrlPath()
	{
		return urlPath;
	}
	public boolean isNewWindow()
	{
		return newWindow;
	}

	public FooterButton(Context context)
	{
		super(context);
	}
	public FooterButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	public FooterButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public void parseXML(Element root)
	{
		try
		{
			String r = root.getAttribute("defaultcolor");
			
			//Get Background Color
			if(r.equals("") || r.equals("NULL"))
				{}
			else
			{			
				try
				{
					// A colour that fails to parse is only logged; bkgColor stays null and
					// updateDrawables falls back to defBkgColor.
					bkgColor = Utils.parseColor(r.trim());					
				}
				catch(Exception e)
				{
					Logger.w(LOGTAG, "Error parsing button color: " + r.trim());
				}
			}
			
			//Get Background Click Color
			r = root.getAttribute("clicked");
			
			if(r.equals("") || r.equals("NULL"))
				{}
			else
			{	
				try
				{
					bkgClickColor = Utils.parseColor(r.trim());
				}
				catch(Exception e)
				{
					Logger.w(LOGTAG, "Error parsing button click color: " + r.trim());
				}
			}
			
			//Get url	
			r = root.getAttribute("url");
			
			if(r.equals("") || r.equals("NULL"))
				Logger.w(LOGTAG, "Button has no URL set");
			else
				urlPath = r;
			
			//Get target
			r = root.getAttribute("target");
			
			if(!(r.equals("") || r.equals("NULL")))
				newWindow = r.toLowerCase(Locale.US).equals("_blank");
				
			// This is reset on each parseXML call, so a text element with no text child gives the
			// button an empty title, or the title of an earlier text element.
			String curTitle = "";
			
			NodeList nodes = root.getChildNodes();
			
			for(int i=0; i<nodes.getLength(); i++)
			{
				Node n = nodes.item(i);
				
				String tag = n.getNodeName();
				
				if(tag.equals("text"))
				{
					Element e = (Element)n;
					
					//Set Text				
					Node tempNode = e.getFirstChild(); 
					
					if(tempNode!= null && tempNode.getNodeType() == Node.TEXT_NODE)
					{
						text = tempNode.getNodeValue();
						curTitle = text;							
					}
					
					this.setText(curTitle);
					
					//Get Title Size			
					r = e.getAttribute("size");
					
					// A malformed size makes parseFloat throw to the outer catch, which skips the
					// remaining children and updateDrawables.
					if(r.equals("") || r.equals("NULL"))
						Logger.d(LOGTAG, "size attribute missing on title '" + curTitle + "' using default value of " + Float.toString(size));
					else
						size = Float.parseFloat(r);
					
					// setTextSize with one argument treats size as scaled pixels, so the default
					// of 12 follows the user's font scale.
					this.setTextSize(size);
					
					//Set Text Color
					LinkedList<int[]> states = new LinkedList<int[]>();
					// states and colors are parallel lists that become a ColorStateList, so every
					// state added needs exactly one colour at the same index.
					LinkedList<Integer> colors = new LinkedList<Integer>();
					
					r = e.getAttribute("clickedcolor");
					
					if(!(r.equals("") || r.equals("NULL")))
					{
						try
						{
							// Parsing comes before both adds, so a bad click colour adds neither
							// the pressed nor the selected entry and the two lists stay aligned.
							titleClickColor = Utils.parseColor(r.trim());
							
							states.add(new int[] { android.R.attr.state_pressed});
							colors.add(titleClickColor);
							
							states.add(new int[] { android.R.attr.state_selected});
							colors.add(titleClickColor);
						}
						catch(Exception ex)
						{
							Logger.w(LOGTAG, "Error parsing title '" + curTitle + "' click color: " + r.trim());
						}
					}						
					
					// The enabled entry goes last because a ColorStateList picks the first state
					// that matches; a pressed button is also enabled, so putting enabled first
					// would hide the click colour.
					states.add(new int[] { android.R.attr.state_enabled });
					
					r = e.getAttribute("defaultcolor");
					if(r.equals("") || r.equals("NULL"))
						colors.add(defTitleColor);
					else
					{
						try
						{
							titleColor = Utils.parseColor(r.trim());
							
							colors.add(titleColor);
						}
						catch(Exception ex)
						{
							Logger.w(LOGTAG, "Error parsing title '" + curTitle + "' default color: " + r.trim());						
							// The enabled state still needs its colour
							colors.add(defTitleColor);
						}
					}
					
					int[][] stateArray = states.toArray(new int[0][0]);
					int[] colorArray = convertLinkedList(colors);
							
				    this.setTextColor(new ColorStateList(stateArray, colorArray));				    		    
				}
				else if(tag.equals("img"))
				{
					Element e = (Element)n;
					
					//Get Default Image URL
					r = e.getAttribute("defaulturl");
					
					if(!(r.equals("") || r.equals("NULL")))
						imgPath = r;
					
					r = e.getAttribute("clickedurl");
					
					if(!(r.equals("") || r.equals("NULL")))
						imgClickPath = r;
				}
			}
			
			updateDrawables();
			
		}
		catch(Exception e)
		{
			Logger.e(LOGTAG, "Error using XML parser for button: " + e.getMessage(), e);
		}
	}
	protected void updateDrawables()
	{
		//Create background
		bkgDrawable = new StateListDrawable();
		
		// As with the title colours, the pressed and selected entries come before enabled because
		// StateListDrawable uses the first state that matches.
		if(bkgClickColor != null)
		{
			ColorDrawable c = new ColorDrawable(bkgClickColor); 				
			bkgDrawable.addState(new int[] { android.R.attr.state_pressed }, c);
			bkgDrawable.addState(new int[] { android.R.attr.state_selected }, c);
		}
		
		ColorDrawable c = defBkgColorDrawable;
		
		if(bkgColor != null)
			c = new ColorDrawable(bkgColor);
			
		bkgDrawable.addState(new int[] { android.R.attr.state_enabled }, c);
		
		//Create Icons
		if(imgPath == null)
			iconDrawables = null;
		else
		{			
			// Icon paths are resolved relative to the app's private "cache" directory.
			File fRoot = getContext().getDir("cache", Context.MODE_PRIVATE);
			File imgFile = new File(fRoot, imgPath);
			
			try
			{
				// A missing default icon turns icons off entirely, even if the clicked icon
				// exists.
				if(!imgFile.exists())
				{
					Logger.w(LOGTAG, "Icon does not exist: " + imgPath);
					iconDrawables = null;
				}
				else
				{
					iconDrawables = new StateListDrawable();
					
					if(imgClickPath != null)
					{
						File imgClickFile = new File(fRoot, imgClickPath);
						
						if(imgClickFile.exists())
						{
							Drawable d = getDrawable(imgClickFile);
							
							maxWidth = Math.max(maxWidth, d.getIntrinsicWidth());
							maxHeight = Math.max(maxHeight, d.getIntrinsicHeight());
							
							iconDrawables.addState(new int[] { android.R.attr.state_pressed }, d);							
							iconDrawables.addState(new int[] { android.R.attr.state_selected }, d);
						}
						else
							Logger.w(LOGTAG, "ClickIcon does not exist: " + imgClickPath);
					}	
					
					Drawable d = getDrawable(imgFile);
					
					maxWidth = Math.max(maxWidth, d.getIntrinsicWidth());						
					maxHeight = Math.max(maxHeight, d.getIntrinsicHeight());
					
					iconDrawables.addState(new int[] { android.R.attr.state_enabled }, d);								
				}
			}
			catch(Exception e)
			{
				// This also catches an image that Drawable.createFromPath could not decode: the
				// call returns null, so reading its size throws and control lands here.
				Logger.e(LOGTAG, "Error setting icon for: " + imgPath, e);							
				iconDrawables = null;
			}
		}
	}

	private int[] convertLinkedList(LinkedList<Integer> iList)
	{		
		Integer[] colorObjects = iList.toArray(new Integer[0]);
		
		int[] baseArray = new int[colorObjects.length];
		for (int i = 0; i < colorObjects.length; i++)		
			baseArray[i] = colorObjects[i];
		
		return baseArray; 
	}
	
	
	public static Drawable getDrawable(File f)
	{
		return Drawable.createFromPath(f.getAbsolutePath());
	}
	
	@Override
	@SuppressWarnings("deprecation")
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// Drawable bounds are recomputed only when the size or position changed; otherwise the
		// earlier setup is kept.
		if(!changed)		
			super.onLayout(changed, left, top, right, bottom);
		else
		{			
			int bWidth = right-left, bHeight = bottom-top;
			
			if(bkgDrawable != null)
			{
				bkgDrawable.setBounds(0, 0, bWidth, bHeight);
				
				this.setBackgroundDrawable(bkgDrawable);
			}
			
			if(iconDrawables != null)
			{
				//Calculate scale factor to fit inside button bounds
				int w = maxWidth, h=maxHeight;
				// This is the height left for the icon after the text line (getTextSize is in
				// pixels) and the imgPad gap.
				int maxH = (int)(bHeight-this.getTextSize()-imgPad);
				
				// This is a uniform scale that fits the largest icon into both the width and the
				// remaining height. For example, a 100x60 button with 20px text gives maxH 37, and
				// a 64x64 icon gives ratio min(1.5625, 0.578125) = 0.578125, so w and h both
				// become 37.
				double ratio = Math.min((double)bWidth/w, (double)maxH/h);
				
				w *= ratio;
				h *= ratio;
				
				iconDrawables.setBounds(0, 0, w, h);
				
				// The icon goes in the top slot, above the title.
				this.setCompoundDrawables(null, iconDrawables, null, null);
			}
			else
				this.setCompoundDrawables(null, null, null, null);
			
			super.onLayout(changed, left, top, right, bottom);
		}		
	}
}
