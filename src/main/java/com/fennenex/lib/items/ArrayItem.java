/*
 * Item of kind TYPE_ARRAY that holds a string array. The array starts null, and it is stored and
 * returned by reference rather than copied.
 */
package com.fennenex.lib.items;

public class ArrayItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_ARRAY; 
    }
    
    // fields
    private String[] values = null;
    
    // getters
    public String[] getValues()
    {
        return values;
    }
    
    // setters
    public void setValues(String[] values)
    {
        this.values = values;
    }
}
