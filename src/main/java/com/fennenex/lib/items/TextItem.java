/*
 * Item of kind TYPE_TEXT that holds one text string, which starts empty and is replaced by
 * setText.
 */
package com.fennenex.lib.items;

public class TextItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_TEXT;
    }
    
    // fields
    private String text = "";
    
    // getters
    public String getText()
    {
        return text;
    }
    
    // setters
    public void setText(String text)
    {
        this.text = text;
    }
}
