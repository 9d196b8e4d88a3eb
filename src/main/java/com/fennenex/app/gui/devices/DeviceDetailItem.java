/*
 * Shows one device as a white row, with an image on the left scaled to the row height at its own
 * aspect ratio, and a name label above an info label to its right. The image width is cached in
 * imageWidth: -1 means "recompute", setImage resets it, and onMeasure or onLayout compute it from
 * the current height. Both labels are shrunk to fit their measured width, starting from size 20.
 */
package com.fennenex.app.gui.devices;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;

class DeviceDetailItem extends ViewGroup {
	
	// größe des Device-Bilds
	private int imageWidth = -1;
	
	// sonstiges
	private Bitmap image;
	final DeviceDetailView owner;
	private ImageView imageView;
	TextView infoText, nameText;
	
	public DeviceDetailItem(DeviceDetailView owner, Context context) {
		super(context);
		
		// globale Referenzen
		this.owner = owner;
		
		// Eigenschaften
		this.setBackgroundColor(Color.WHITE);
		
		// Elemente
		this.imageView = new ImageView(context);
		this.imageView.setImageBitmap(this.image);
		this.imageView.setBackgroundColor(Color.WHITE);
		this.infoText = new TextView(context);
		this.nameText = new TextView(context);
		this.infoText.setTextColor(AppSettings2.getInstance(context).getFontColor());
		this.infoText.setTextSize(20);
		this.infoText.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
		this.nameText.setTextColor(AppSettings2.getInstance(context).getFontColor());
		this.nameText.setTextSize(20);
		this.nameText.setGravity(Gravity.CENTER);
		
		// View hinzufügen
		this.addView(this.imageView);
		this.addView(this.infoText);
		this.addView(this.nameText);
	}
	
	private void updateImageWidth(int height){
		
		// Cancel, wenn kein Bild vorhanden
		if(this.image == null) return;
		
		// Width follows the bitmap's aspect ratio: a 200×100 bitmap in an 80 px row gives 80*2.0 =
		// 160 px.
		this.imageWidth = (int)Math.round(height*(((double)this.image.getWidth())/((double)this.image.getHeight())));
	}
	
	public void setName (String name){this.nameText.setText(name);}
	
	public void setImage (Bitmap image) {
		this.image = image;
		this.imageView.setImageBitmap(image);
		// Resetting to -1 makes the next measure or layout recompute the width for the new bitmap.
		this.imageWidth = -1;
	}
	
	/**
	 * Prefixes the info with a localized caption and a colon, looked up through the owner's
	 * context.
	 */
	public void setInfo (String info){this.infoText.setText(Localizer.getInstance(this.owner.context).getText(this.owner.context, "685") + ":" + info);}

	/**
	 * Labels start 10 px right of the image and end 10 px before the right edge; the name takes
	 * the top half and the info the bottom half, so an 80 px row splits at 40.
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		
		// Bildgröße aktualisieren, wenn das Element im Aufbau ist
		if(this.imageWidth < 0) this.updateImageWidth(bottom-top);
		
		// Bild einsetzen
		this.imageView.layout(0, 0, this.imageWidth, bottom - top);
		
		// Labels einfügen
		this.nameText.layout(this.imageWidth+10, 0, right-left-10, (bottom-top)/2);
		this.infoText.layout(this.imageWidth+10, (bottom-top)/2, right-left-10, bottom-top);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		
		// Dimensionen holen
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);
		
		// Bildgröße aktualisieren, wenn das Element im Aufbau ist
		if(this.imageWidth < 0) this.updateImageWidth(height);
		
		// Labels-Parameter
		this.infoText.setWidth(width-this.imageWidth-20);
		this.infoText.setHeight(DeviceDetailView.LABEL_HEIGHT);
		this.infoText.measure(width-this.imageWidth-20, DeviceDetailView.LABEL_HEIGHT);
		this.nameText.setWidth(width-this.imageWidth-20);
		this.nameText.setHeight(DeviceDetailView.LABEL_HEIGHT);
		this.nameText.measure(width-this.imageWidth-20, DeviceDetailView.LABEL_HEIGHT);
		
		// Bild-Parameter
		this.imageView.measure(this.imageWidth, height);
		
		// Schriftgröße der Labels anpassen
		UnitFormatter.shrinkTextSize(this.nameText, this.nameText.getWidth(), 20);
		UnitFormatter.shrinkTextSize(this.infoText, this.infoText.getWidth(), 20);
		this.setMeasuredDimension(width, height);
	} 
}
