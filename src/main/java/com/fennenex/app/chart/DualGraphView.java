/*
 * Draws two series of readings over a shared time axis, on top of a stretched background bitmap.
 * onDraw reuses the scaling, grid lines and paints of GraphView. It maps each entry of the data's
 * markers and extras to a point, joins the drawn points with linePaint, and fills the area below
 * each series with its own vertical gradient. Both series take their x positions from the same
 * timestamps vector and their y range from minValue and maxValue. Those fields, together with
 * xPositions, must be set before a draw with non-null data.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Shader;

import java.util.Calendar;
import java.util.Vector;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.DrawableCache;

public class DualGraphView
extends GraphView 
{
	/**
	 * Screen points of each series that feed its fill path; they are cleared and rebuilt on every
	 * draw, and hold the last drawn point again wherever a zero value is skipped.
	 */
	private Vector 		 	firstXs  = new Vector(), firstYs  = new Vector();
	private Vector 			secondXs = new Vector(), secondYs = new Vector();
	
	/**
	 * Gradient for the second series' fill, rebuilt together with the inherited gradient in
	 * updateGradient.
	 */
	private LinearGradient  secondGradient; 
	
	/**
	 * Chart height the gradients were last built for; the initial -1 makes the first draw with
	 * series data build them.
	 */
	private float  cachedHeight = -1;
	private Context context2;
	
	public DualGraphView(Context context) 
	{
		super(context);
		context2 = context;
	}
	
	/**
	 * Both gradients run from y 0 down to the given height and mirror beyond it; this override
	 * records the height in cachedHeight rather than the inherited lastHeight, so cachedHeight
	 * alone decides when onDraw rebuilds them.
	 */
	@Override
	protected void updateGradient(float height) 
	{
		cachedHeight = height;
		gradient   	   = new LinearGradient(0, 0, 0, height, 0xFF003380, 0x33000A19, Shader.TileMode.MIRROR);
		secondGradient = new LinearGradient(0, 0, 0, height, 0xFFFF3380, 0x33FF0A19, Shader.TileMode.MIRROR);
	}

	@Override
	public void onDraw(Canvas c) 
	{
	    if(null == this.data) 
	    	return;
	    
	    // VIEW_RECT is a static shared by every graph view, so it is resized to this view before
	    // each bitmap draw.
	    VIEW_RECT.right  = this.getWidth();		
		VIEW_RECT.bottom = this.getHeight();
	    
		final Bitmap src = DrawableCache.getStatGraph();		
	    c.drawBitmap(src, SCREEN_RECT, VIEW_RECT, null);
	    
	    // Ratios of view size to bitmap size, so the pixel paddings scale the same way the
	    // background bitmap is stretched.
	    final float scY     		  = this.getHeight() / (float) SCREEN_RECT.bottom;
		final float scX     		  = this.getWidth() / (float) SCREEN_RECT.right;
	    
	    final float baseline 		  = this.getHeight() - BOTTOM_PAD * scY;	    
	    final float leftMarker 		  = BAR_WIDTH * scX;
	    
	    // Grid lines start at index 1, so the first x position gets no line.
	    for(int i = 1; i < xPositions.size(); i++) 
	    {
			float value = ((Float) xPositions.elementAt(i)).floatValue();
			c.drawLine(value, baseline, value, TOP_PAD, gridPaint);
		}
	    
	    // Nothing beyond the grid is drawn unless both series have entries; each index i also
	    // reads timestamps.elementAt(i), so timestamps needs at least as many entries as markers
	    // and extras.
	    if(this.data != null && this.data.getMarkers().size() > 0 &&
			this.data.getExtras().size() > 0) 
		{
	    	final float bottom = this.getHeight() - BOTTOM_PAD * scY;
	    
	    	// spanDays * 86400 is the axis span in seconds; width 1000, leftMarker 60 and spanDays
	    	// 7 give 940 / 604800 px per second, placing a reading one day after zeroCal near x
	    	// 194.
	    	final float pxPerX = (this.getWidth()  - leftMarker) / (spanDays * 86400);
	    	// Y maps minValue to bottom and maxValue to 0; with bottom 400, min 80 and max 160,
	    	// pxPerY is 5 and a value of 120 lands at y 200.
	    	final float pxPerY = bottom / (maxValue - minValue);

	    	if(this.cachedHeight != bottom) 
	    		updateGradient(bottom);
	

	    	// The x origin is midnight of the start date read from AppSettings2, not the data's
	    	// own start date as in GraphView.
	    	final Calendar  	zeroCal = AppHelpers.midnightOf(AppSettings2.getInstance(this.context2).getStatistikDateVon());				
	    	
	    	final Vector markers    = this.data.getMarkers();
	    	final Vector extras     = this.data.getExtras();
	    	final Vector timestamps = this.data.getTimestamps();
	    	
	    	long timestamp = ((Long)timestamps.elementAt(0)).longValue();
																				
	    	float marker = leftMarker + pxPerX * AppHelpers.wallSecondsBetween(AppHelpers.calendarOfStamp(timestamp), zeroCal);
	    	// The first point is always kept, even when its value is zero.
	    	float height = bottom     - pxPerY * (((Float) (markers.elementAt(0))).floatValue() - minValue);
	
	    	float lastMarker = marker, lastHeight = height;
	    	
	    	this.firstXs.clear();
	    	this.firstYs.clear();
	    	
	    	this.secondXs.clear();
	    	this.secondYs.clear();
			
	    	this.firstXs.add(new Float(marker));
	    	this.firstYs.add(new Float(height));
	    	
	    	for(int i = 1; i < markers.size(); i++) 
	    	{
	    		timestamp = ((Long)timestamps.elementAt(i)).longValue();
    		
	    		marker = leftMarker + pxPerX * AppHelpers.wallSecondsBetween(AppHelpers.calendarOfStamp(timestamp), zeroCal);
    				    		
	    		height = bottom - pxPerY * (((Float) (markers.elementAt(i))).floatValue() - minValue);
	    		
	    		// zero values are skipped, the line continues from the last drawn point
	    		if(((Float) (markers.elementAt(i))).floatValue() != 0) 
	    		{
	    			// With values 100, 0, 110 no segment is drawn at the 0, and the next segment
	    			// runs straight from the 100 point to the 110 point.
	    			c.drawLine(lastMarker, lastHeight, marker, height, this.linePaint);
				
	    			lastMarker = marker;
	    			lastHeight = height;
	    		}
    		
	    		// Every index adds a point, so the fill path has one per entry; a skipped zero
	    		// repeats the last drawn point instead of dropping to the baseline.
	    		this.firstXs.add(new Float(lastMarker));
	    		this.firstYs.add(new Float(lastHeight));
    		}
	    	
	    	//draw the Path fill
	    	this.fillPath.reset();
	    	// The fill outline starts on the baseline under the first point, follows the points
	    	// shifted one pixel down, drops back to the baseline under the last point and closes.
	    	this.fillPath.moveTo(((Float)this.firstXs.elementAt( 0 )).floatValue(), bottom);

	    	for(int i = 0; i < this.firstXs.size(); i++) 
	    	{
	    		this.fillPath.lineTo(((Float)this.firstXs.elementAt( i )).floatValue(), 
	    							 ((Float)this.firstYs.elementAt( i )).floatValue() + 1f);
	    	}
	        
	    	this.fillPath.lineTo(((Float)this.firstXs.elementAt( this.firstXs.size() - 1 )).floatValue(), bottom);
	    	this.fillPath.close();
	      
	    	// Resetting clears earlier paint state before the shader is set; the second fill
	    	// reuses this paint with only its shader changed.
	    	this.fillPaint.reset();
	    	this.fillPaint.setShader(this.gradient);
	    	
	    	c.drawPath(this.fillPath, this.fillPaint);
	    	
	    	// The second series restarts at index 0 of the same timestamps, so each extras entry
	    	// sits at the x of the markers entry with the same index.
	    	timestamp = ((Long)timestamps.elementAt(0)).longValue();
	    	
	    	marker = leftMarker + pxPerX * AppHelpers.wallSecondsBetween(AppHelpers.calendarOfStamp(timestamp), zeroCal);
	    	height = bottom     - pxPerY * (((Float) (extras.elementAt(0))).floatValue() - minValue);
	
	    	lastMarker = marker;
	    	lastHeight = height;
    		
	    	this.secondXs.add(new Float(marker));
	    	this.secondYs.add(new Float(height));
	    	
	    	for(int i = 1; i < extras.size(); i++) 
	    	{
	    		timestamp = ((Long)timestamps.elementAt(i)).longValue();
    		
	    		marker = leftMarker + pxPerX * AppHelpers.wallSecondsBetween(AppHelpers.calendarOfStamp(timestamp), zeroCal);
    				    		
	    		height = bottom - pxPerY * (((Float) (extras.elementAt(i))).floatValue() - minValue);
	    		
	    		if(((Float) (extras.elementAt(i))).floatValue() != 0) 
	    		{
	    			// The extras line also uses linePaint, so both series' lines share one color
	    			// and width.
	    			c.drawLine(lastMarker, lastHeight, marker, height, this.linePaint);
				
	    			lastMarker = marker;
	    			lastHeight = height;
	    		}
    		
	    		this.secondXs.add(new Float(lastMarker));
	    		this.secondYs.add(new Float(lastHeight));
    		}
	    	
	    	//draw the Path fill
	    	this.fillPath.reset();
	    	this.fillPath.moveTo(((Float)this.secondXs.elementAt( 0 )).floatValue(), bottom);

	    	for(int i = 0; i < this.secondXs.size(); i++) 
	    	{
	    		this.fillPath.lineTo(((Float)this.secondXs.elementAt( i )).floatValue(), 
	    							 ((Float)this.secondYs.elementAt( i )).floatValue() + 1f);
	    	}
	        
	    	this.fillPath.lineTo(((Float)this.secondXs.elementAt( this.secondXs.size() - 1 )).floatValue(), bottom);
	    	this.fillPath.close();
	      
	    	// The extras fill is painted after the markers fill, so it lies over it where the two
	    	// overlap.
	    	this.fillPaint.setShader(this.secondGradient);
	    	
	    	c.drawPath(this.fillPath, this.fillPaint);
	    }
	}
}
