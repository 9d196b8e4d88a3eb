/*
 * Shows one device's image, name, info text and caption on a black background inside a scroll view
 * with no scrollbar or fading edges. setDevice looks up the profile by type in DeviceRegistry and
 * fills the single DeviceDetailRow, while setDetail and setCaption update its info and caption
 * text.
 */
package com.fennenex.app.gui.devices;

import android.content.Context;
import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.device.DeviceHandler;
import com.fennenex.lib.device.DeviceRegistry;

import com.fennenex.lib.BleUtils;

public class DeviceDetailView extends ViewGroup {

	// Basis-Höhe des Gerät-Elements
	final static int ITEM_HEIGHT = (int)(BleUtils.getDisplayMetrics().density*80);
	final static int LABEL_HEIGHT = (int)(BleUtils.getDisplayMetrics().density*30);
	
	// Content
	private ScrollView scrollView;
	private DeviceDetailRow content;
	
	// sonstiges
	Context context;
	
	/**
	 * The context is kept in a field because DeviceDetailItem reaches the Localizer through
	 * owner.context.
	 */
	public DeviceDetailView(Context context) {
		super(context);
		
		// Referenzen sichern
		this.context = context;
		
		// Hintergrundfarbe festsetzen
		this.setBackgroundColor(Color.BLACK);
		
		// Content erstellen
		scrollView = new ScrollView(context);
		scrollView.setVerticalScrollBarEnabled(false);
		scrollView.setHorizontalFadingEdgeEnabled(false);
		scrollView.setVerticalFadingEdgeEnabled(false);
		scrollView.setSmoothScrollingEnabled(true);
		scrollView.setAlwaysDrawnWithCacheEnabled(true);
		scrollView.setDrawingCacheEnabled(true);
		content = new DeviceDetailRow(this, context);
		scrollView.addView(content);
		
		// Content hinzufügen
		this.addView(scrollView);
	}
	
	public void setDevice(int type){
		
		// Geräte-Infos holen
		DeviceHandler handler = DeviceRegistry.findDevice(type);
		this.content.item.setName(handler.getName());
		this.content.item.setImage(handler.getIcon(context));
		// Shrinks the name from size 20 to the label's current width, which is 0 before the first
		// layout.
		UnitFormatter.shrinkTextSize(this.content.item.nameText, this.content.item.nameText.getWidth(), 20);
	}
	
	public void setDetail(String info){
		this.content.item.setInfo(info);
		UnitFormatter.shrinkTextSize(this.content.item.infoText, this.content.item.infoText.getWidth(), 20);
	}
	
	public void setCaption(String caption){this.content.setCaption(caption);}

	@Override
	public void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// ScrollView
		scrollView.layout(0, 0, right-left, bottom-top);
		// The row is laid out at the full size of the view, the same as the scroll view, so it
		// fills the visible area.
		content.layout(0, 0, right-left, bottom-top);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Dimensionen holen
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// ScrollView
		scrollView.measure(width, height);
		
		// Content
		content.measure(width, height);
		
		// Maße setzen
		this.setMeasuredDimension(width, height);
	}
}
