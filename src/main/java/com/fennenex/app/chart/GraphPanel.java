/*
 * Prepares the axis labels and drawing inputs for the chart in this panel. refreshLabels derives
 * columns from the statistics date range in AppSettings2 and merges the primary and secondary
 * value ranges into one y range. It then lays out the value axis and labels and hands the data,
 * grid x positions, day span and y bounds to chartView.
 */
package com.fennenex.app.chart;

import android.content.Context;
import android.view.View;

import java.util.Calendar;
import java.util.Vector;

import androidx.core.app.AppHelpers;

import com.fennenex.lib.AppSettings2;

public class GraphPanel
extends GraphLayout 
{
	private Context context3;

	@Override
	public void refreshLabels()
	{
		if(this.data == null) 
			return;
		
		scaleView.refreshValues();
		
		// calculate the columns from the start / end date
		int[] numRows = new int[1], 
			  numCols = new int[1], 
			  dateOffset = new int[1];
		
		Calendar startDate_ = androidx.core.app.AppHelpers.midnightOf(AppSettings2.getInstance(context3).getStatistikDateVon());
		Calendar endDate_ = androidx.core.app.AppHelpers.midnightOf(AppSettings2.getInstance(context3).getStatistikDateBis());
		boolean[] cutOffFromDB = new boolean[1];
		
		this.computeColumns(numRows, numCols, dateOffset, startDate_, endDate_, cutOffFromDB);
 
 		Vector rowIStrs = new Vector();
 		Vector colValueFs = new Vector();
 		
 		int offset = dateOffset[0];
 		int rows   = numRows[0];
 		int cols   = numCols[0];
 		
 		boolean cutOff = cutOffFromDB[0];
 		      
 		int[] spanDays = new int[1];
 		
 		this.layoutColumns(offset, cols, rows, rowIStrs, colValueFs, spanDays);
 
 		//add bounds for the line rendering
 		int[] minValue = new int[1], maxValue = new int[1];
 
        
        // Each bound takes the wider of the primary and secondary range, truncated to int;
        // minimums 95.7 and 88.2 give 88.
        minValue[0] = (int)data.getMinValue(); 
        if((int)data.getMinSecondary() < minValue[0])
        	minValue[0] = (int)data.getMinSecondary();
       
        maxValue[0] = (int)data.getMaxValue();
        if((int)data.getMaxSecondary() > maxValue[0])
        	maxValue[0] = (int)data.getMaxSecondary();
 
 		// When both bounds are 0 the axis falls back to 80 to 160, matching the legend strings
 		// below.
 		if(minValue[0] == 0 && maxValue[0] == 0) 
 		{
 			minValue[0] = 80;
 			maxValue[0] = 160;
 		}					
 		
 		
 		Vector extrema = new Vector();
 		extrema.add(Float.valueOf((float)minValue[0]));
 		extrema.add(Float.valueOf((float)maxValue[0])); 		
 		
 		
 		final String[] legend =  new String[]{"80", "100", "120", "140", "160"};
 		
 		AppHelpers.layoutValueAxis(extrema, 1, minValue, maxValue, legend, this.valueLabels, -1, context3);
 		
 		this.placeLabels(rowIStrs, numCols[0], numRows[0]);

		// The chart reads these fields in onDraw, so they are assigned only after layoutValueAxis
		// has been given minValue and maxValue.
		this.chartView.data        = this.data;
 		this.chartView.xPositions  = colValueFs;
 		this.chartView.spanDays    = spanDays[0];
 		this.chartView.maxValue    = maxValue[0];
 		this.chartView.minValue    = minValue[0];
	}
	
	public GraphPanel(Context context, final View.OnClickListener onClick) 
	{
		super(context, onClick, 4);
		context3 = context;
	}
}
