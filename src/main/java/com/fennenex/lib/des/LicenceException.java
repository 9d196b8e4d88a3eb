/*
 * Checked exception carrying a message, thrown when a licence number cannot be decoded.
 */
package com.fennenex.lib.des;

public class LicenceException extends Exception
{
	public LicenceException(String why)
	{
		super(why);
	}
}
