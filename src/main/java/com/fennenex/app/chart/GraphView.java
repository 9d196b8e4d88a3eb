package com.fennenex.app.chart;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

import java.util.Calendar;
import java.util.Vector;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.readings.ReadingsSummary;

/**
 * Line chart drawn over a scaled backdrop bitmap. Nothing is drawn until data is set; xPositions,
 * spanDays and maxValue must be set before the first draw with data.
 */
public class GraphView
extends View 
{
	public static final int BAR_WIDTH    = (int)(BleUtils.getDisplayMetrics().density* 30f); // chart y-axis label width in pixels
	public static final int BOTTOM_PAD   = (int)(BleUtils.getDisplayMetrics().density* 18f); // container y bottom padding to leave space for the chart x-axis labels
	
	protected static final float TOP_PAD = BleUtils.getDisplayMetrics().density*  2f;		 // container y top padding in pixels
	
	/**
	 * Source rectangle of the backdrop bitmap. It is fixed at class load, so the bitmap size must
	 * not change afterwards.
	 */
	protected static final Rect  SCREEN_RECT = new Rect(0, 0, (int)(DrawableCache.getStatGraph().getWidth()), (int)(DrawableCache.getStatGraph().getHeight()));
	/**
	 * Shared by every instance and overwritten on each draw, so it holds only the size of the view
	 * last drawn.
	 */
	protected static final Rect  VIEW_RECT   = new Rect(0, 0, 0, 0);
	
	private Context context;					 // context used to read the profile settings
	
	protected ReadingsSummary data;	
	
	protected Vector xPositions;				 // x positions of the vertical grid lines
	
	protected int    spanDays;					 // The time in days spanned by the chart's x-axis 
	protected float  maxValue, minValue;		 // The number range spanned by the chart's y-axis
	
	protected Paint gridPaint = new Paint();	  
	protected Paint guidePaint = new Paint();	  
	protected Paint linePaint = new Paint();	 
	protected Path  	fillPath  = new Path();
	
	protected LinearGradient gradient;				 	
	protected Paint 			 fillPaint  = new Paint();	 
	
	protected Vector pointsX = new Vector(); // rendering values
	protected Vector pointsY = new Vector();
	
	/**
	 * Starts at -1, which never equals a real chart height, so the first draw always builds the
	 * gradient.
	 */
	protected float lastHeight = -1;
	
	public GraphView(Context context) 
	{
		super(context);
		
		this.context = context;
		gridPaint.setColor(0xFF3C3C3C);
		
		linePaint.setColor(0xCCFFFFFF);
		linePaint.setStrokeWidth(2);
		
		guidePaint.setColor(0x4000FF80);
		guidePaint.setStrokeWidth(1);
		
		this.setBackgroundColor(0xFF333333);
	}
	
	/**
	 * Gradient runs from the top to the given height and mirrors beyond it. Callers pass the chart
	 * bottom, not the view height.
	 */
	protected void updateGradient(float height) 
	{
		lastHeight = height;
		gradient   = new LinearGradient(0, 0, 0, height, 0xFF003380, 0x33000A19, Shader.TileMode.MIRROR);
	}
	
	@Override
	public void onDraw(Canvas c)
	{
		if(null == data) 
			return;
		
		final Bitmap src = DrawableCache.getStatGraph();
		    
		VIEW_RECT.right  = this.getWidth();		
		VIEW_RECT.bottom = this.getHeight();
		
		c.drawBitmap(src, SCREEN_RECT, VIEW_RECT, null);
		
		// Ratio between view size and bitmap size, used to scale the pad and label widths. For
		// example, a 600 px view over a 300 px bitmap gives 2.
		final float scY     		  = this.getHeight() / (float) SCREEN_RECT.bottom;
		final float scX     		  = this.getWidth() / (float) SCREEN_RECT.right;
    
		final float baseline 		  = this.getHeight() - BOTTOM_PAD * scY;
    
		final float leftMarker 		  = BAR_WIDTH * scX;
    
		// draw the vertical grid lines for the chart backdrop
		for(int i = 1; i < xPositions.size(); i++) 
 		{
			float value = ((Float) xPositions.elementAt(i)).floatValue();
			c.drawLine(value, baseline, value, TOP_PAD, gridPaint);
		}
    
		if(null != data && data.getValues().size() > 0) 
		{
			final float bottom = this.getHeight() - BOTTOM_PAD * scY;
        
			// rebuild the fill gradient when the chart height changes
			if(bottom != lastHeight) 
				updateGradient(bottom);
        
			// Pixels per second across the plot width. Truncating integer math in spanDays * 86400
			// gives, for 7 days, 604800 seconds. A spanDays of 0 divides by zero and yields
			// infinity.
			final float pxPerX = (this.getWidth()  - leftMarker) / (spanDays  * 86400);
			// The y-axis starts at 0 here and ignores minValue. A value equal to maxValue reaches
			// the top of the view.
			final float pxPerY = (bottom          ) / maxValue;
			
			// draw the lower Blood Glucose Target line 
			final float glucoseMin = (float)(ProfileSettings.getInstance(context).getBloodGlucoseTargetMin());
			// Larger glucose values give smaller y values, because canvas y grows downward.
			final float guideToLevel = (bottom - pxPerY * glucoseMin);
			c.drawLine(leftMarker, guideToLevel, this.getWidth(), guideToLevel, guidePaint);
			
			// draw the upper Blood Glucose Target line 
			final float glucoseMax = (float)(ProfileSettings.getInstance(context).getBloodGlucoseTargetMax());
			final float guideFromLevel = (bottom - pxPerY * glucoseMax);
			c.drawLine(leftMarker, guideFromLevel, this.getWidth(), guideFromLevel, guidePaint);
			
			// calculate the chart's x-Axis dimensions
			final Calendar entryCal   = AppHelpers.midnightOf(AppHelpers.dateOf(data.getStartDate()));
        
			// Timestamps are read at the same index as values, so the two lists must have the same
			// length.
			long    timestamp = ((Long)data.getTimestamps().elementAt(0)).longValue();
			
			float marker = leftMarker + pxPerX * AppHelpers.wallSecondsBetween(AppHelpers.calendarOfStamp(timestamp), entryCal);
			float height = bottom     - pxPerY * ((Float) (data.getValues().elementAt(0))).floatValue();

			pointsX.clear();
			pointsY.clear();

			pointsX.add(new Float(marker));
			pointsY.add(new Float(height));

			for(int i = 1; i < data.getValues().size(); i++) 
			{
				timestamp = ((Long)data.getTimestamps().elementAt(i)).longValue();
          
				final float nextMarker = leftMarker + pxPerX * AppHelpers.wallSecondsBetween(AppHelpers.calendarOfStamp(timestamp), entryCal);
    
				final float nextHeight = bottom - pxPerY * ((Float) (data.getValues().elementAt(i))).floatValue();
    
				//draw the transition line between one measurement and its next value 
				c.drawLine(marker, height, nextMarker, nextHeight, linePaint);

				pointsX.add(new Float(nextMarker));
				pointsY.add(new Float(nextHeight));
        				
				marker = nextMarker;
				height = nextHeight;
			}
      		
			// draw the Path fill below the line
			fillPath.reset();
			// The fill starts on the baseline under the first point, follows the line, and returns
			// to the baseline under the last point.
			fillPath.moveTo(((Float)pointsX.elementAt( 0              )).floatValue(), bottom);

			for(int i = 0; i < pointsX.size(); i++) {
				// Shifts the fill 1 px down so it does not paint over the 2 px line.
				fillPath.lineTo(((Float)pointsX.elementAt( i              )).floatValue(), 
								((Float)pointsY.elementAt( i              )).floatValue() + 1f);
			}        
			fillPath.lineTo(((Float)pointsX.elementAt( pointsX.size() - 1 )).floatValue(), bottom);
			fillPath.close();
      
			fillPaint.setShader(gradient);
			
			c.drawPath(fillPath, fillPaint);
		}
	}
}
