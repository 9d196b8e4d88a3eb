/*
 * Item of kind TYPE_LABEL that holds one label string, which starts empty and is replaced by
 * setLabel.
 */
package com.fennenex.lib.items;

public class LabelItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_LABEL; 
    }
    
    // fields
    private String label = "";
    
    // getters
    public String getLabel()
    {
        return label;
    }
    
    // setters
    public void setLabel(String label)
    {
        this.label = label;
    }
}
