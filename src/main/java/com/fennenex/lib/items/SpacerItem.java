/*
 * Item that carries no data and only reports TYPE_SPACER.
 */
package com.fennenex.lib.items;

public class SpacerItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_SPACER;
    }
}
