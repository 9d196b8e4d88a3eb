/*
 * Mutable start and end ints that are not an Item; both are -1 until set, and nothing checks that
 * start <= end.
 */
package com.fennenex.lib.items;

public class IndexPair
{
    private int start = -1;
    private int end = -1;
    
    // getters
    public int getEnd()
    {
        return end;
    }

    public int getStart()
    {
        return start;
    }
    
    // setters
    public void setEnd(int end)
    {
        this.end = end;
    }

    public void setStart(int start)
    {
        this.start = start;
    }
}
