/*
 * Item of kind TYPE_BUTTON that carries caption, subtitle and description strings plus a click
 * listener. The listener is fixed at construction and has no setter, while the three texts start
 * empty and can be replaced at any time.
 */
package com.fennenex.lib.items;

import android.view.View;

public class ButtonItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_BUTTON; 
    }
    
    // fields
    private String caption = "";
    private String subtitle = "";
    private String description = "";
    private View.OnClickListener clickListener;
    
    /**
     * The listener is stored as given, so passing null makes getClickListener return null.
     */
    public ButtonItem(View.OnClickListener clickListener)
    {
        this.clickListener = clickListener;
    }
    
    // getters
    public String getSubtitle()
    {
        return subtitle;
    }
    
    public String getDescription()
    {
        return description;
    }
    
    public View.OnClickListener getClickListener()
    {
        return clickListener;
    }
    
    public String getCaption()
    {
        return caption;
    }
    
    // setters
    public void setSubtitle(String subtitle)
    {
        this.subtitle = subtitle;
    }
    
    public void setDescription(String description)
    {
        this.description = description;
    }
    
    public void setCaption(String caption)
    {
        this.caption = caption;
    }
}
