package com.fennenex.app.chart;

import java.util.Calendar;

/**
 * Supplies dates.
 */
public interface DateSource {

	/**
	 * Returns date.
	 * 
	 * @return date.
	 */
	Calendar getDate();
	
	/**
	 * Returns the end date.
	 * 
	 * @return end date.
	 */
	Calendar getEndDate();
	
	/**
	 * Check if date source is enabled.
	 * 
	 * @return <code>true</code> if enabled, <code>false</code> otherwise.
	 */
	boolean isEnabled();
		
	/**
	 * Check if date is today.
	 * 
	 * @return <code>true</code> if date is today, <code>false</code> otherwise.
	 */
	boolean isToday();
	
	/**
	 * Check if date is pending.
	 *  
	 * @return <code>true</code> if date is pending, <code>false</code> otherwise.
	 */
	boolean isPending();
	
	/**
	 * Check if date is selected.
	 * 
	 * @return <code>true</code> if date is selected, <code>false</code> otherwise.
	 */
	boolean isSelected();
	
	/**
	 * Clear date.
	 */
	void clear();
}
