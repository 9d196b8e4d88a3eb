/*
 * Item of kind TYPE_MIXED that holds a title and a subtitle, both starting empty, and two ints,
 * count and index, both starting at zero. ExtendedMixedItem inherits these fields and changes only
 * the reported type. The setters store values as given, with no range check.
 */
package com.fennenex.lib.items;

public class MixedItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_MIXED; 
    }
    
    // fields
    private String subtitle = "";
    private String title = "";
    private int count;
    private int index;
    
    // getters
    public String getSubtitle()
    {
        return subtitle;
    }
    
    public String getTitle()
    {
        return title;
    }
    
    public int getCount()
    {
        return count;
    }
    
    public int getIndex()
    {
        return index;
    }
    
    // setters
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }
    
    public void setCount(int count)
    {
        this.count = count;
    }
    
    public void setIndex(int index)
    {
        this.index = index;
    }
}
