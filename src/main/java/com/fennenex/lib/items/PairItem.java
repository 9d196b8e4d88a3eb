/*
 * Item of kind TYPE_PAIR that holds two strings, first and second, both starting empty.
 * ExtendedPairItem reuses them and reports a different type.
 */
package com.fennenex.lib.items;

public class PairItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_PAIR; 
    }
    
    // fields
    private String first = "";
    private String second = "";
    
    // getters
    public String getSecond()
    {
        return second;
    }
    
    public String getFirst()
    {
        return first;
    }
    
    // setters
    public void setSecond(String second)
    {
        this.second = second;
    }

    public void setFirst(String first)
    {
        this.first = first;
    }
}
