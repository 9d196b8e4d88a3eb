/*
 * MixedItem with the same fields that reports TYPE_EXTENDED_MIXED instead.
 */
package com.fennenex.lib.items;

public class ExtendedMixedItem extends MixedItem
{
    @Override
    public int getType()
    {
       return TYPE_EXTENDED_MIXED; 
    }
}
