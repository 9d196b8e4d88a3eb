/*
 * PairItem with the same fields that reports TYPE_EXTENDED_PAIR instead.
 */
package com.fennenex.lib.items;

public class ExtendedPairItem extends PairItem
{
    @Override
    public int getType()
    {
       return TYPE_EXTENDED_PAIR; 
    }
}
