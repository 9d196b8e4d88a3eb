/*
 * Counts occurrences per int index in a Hashtable keyed by boxed Integers, and also stores a
 * Measurement callback and a level that this class only holds. An index never incremented reads as
 * 0, and getTotal sums every stored count.
 */
package com.fennenex.lib.obj;

import com.fennenex.lib.measurement.Measurement;

import java.util.Enumeration;
import java.util.Hashtable;

public class CountingTracker {
	private Hashtable counts;
    private Measurement callback;
	private int level;

    public CountingTracker() {
        counts = new Hashtable();
    }
    
    public int getCount(int index) {
        Integer count = (Integer)counts.get(index);
        if (count == null) return 0;
        
        return count.intValue();
    }
    
    public Measurement getCallback() { return callback; }
    public int getLevel() { return level; }
    
    public int getTotal() {
        // An empty table yields 0.
        Enumeration all = counts.elements();
        int total = 0;
        while (all.hasMoreElements()) total += ((Integer)all.nextElement()).intValue();
        
        return total;
    }
    
    public void increment(int index) {
        // The first increment of index 5 stores 1 and the second stores 2.
        Integer count = (Integer)counts.get(index);
        Integer newCount = null;
        
        if (count == null) {
            newCount = Integer.valueOf(1);
        }
        else {
            // A count already at Integer.MAX_VALUE wraps to Integer.MIN_VALUE here.
            newCount = Integer.valueOf(count.intValue()+1);
        }
        counts.put(index, newCount);
    }
    
    public void setCallback(Measurement callback) {
        this.callback = callback;
    }
    
    public void setLevel(int level) {
        this.level = level;
    }
}
