/*
 * Item of kind TYPE_THREE_VALUE that holds three strings, first, second and third, each starting
 * empty. It has the same shape as ThreeFieldItem; only getType differs, so that code is the only
 * way to tell the two apart.
 */
package com.fennenex.lib.items;

public class ThreeValueItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_THREE_VALUE; 
    }
    
    // fields
    private String first = "";
    private String second = "";
    private String third = "";
    
    // getters
    public String getThird()
    {
        return third;
    }
    
    public String getFirst()
    {
        return first;
    }
    
    public String getSecond()
    {
        return second;
    }
    
    // setters
    public void setThird(String third)
    {
        this.third = third;
    }

    public void setFirst(String first)
    {
        this.first = first;
    }
    
    public void setSecond(String second)
    {
        this.second = second;
    }
}
