/*
 * Stacks a DeviceDetailItem of fixed height ITEM_HEIGHT above a centered caption label that takes
 * the remaining height.
 */
package com.fennenex.app.gui.devices;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import com.fennenex.lib.AppSettings2;

class DeviceDetailRow extends ViewGroup {
	
	DeviceDetailItem item;
	private TextView label;
	
	public DeviceDetailRow(DeviceDetailView owner, Context context) {
		super(context);
		
		// Beschriftung
		this.label = new TextView(context);
		this.label.setTextColor(AppSettings2.getInstance(context).getFontColor());
		this.label.setTextSize(16);
		this.label.setGravity(Gravity.CENTER);
		
		// Gerät einfügen
		this.addView(this.item = new DeviceDetailItem(owner, context));
		this.addView(this.label);
	}
	
	public void setCaption(String caption){this.label.setText(caption);}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// Gerät positionieren
		this.item.layout(left, top, right, DeviceDetailView.ITEM_HEIGHT);
		
		// Label positionieren
		this.label.layout(left, DeviceDetailView.ITEM_HEIGHT, right, bottom);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Dimensionen holen
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Gerät messen
		this.item.measure(width, DeviceDetailView.ITEM_HEIGHT);
		
		// Label messen
		this.label.setWidth(width);
		// The caption gets whatever height is left; with height 300 and ITEM_HEIGHT 160 that is
		// 140, and it turns negative if the height is below ITEM_HEIGHT.
		this.label.setHeight(height-DeviceDetailView.ITEM_HEIGHT);
		this.label.measure(width, height-DeviceDetailView.ITEM_HEIGHT);
		this.setMeasuredDimension(width, height);
	}
}
