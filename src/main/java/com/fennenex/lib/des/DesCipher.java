package com.fennenex.lib.des;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES over the 60-bit values of the licence code, handed on to the JDK's DES. Results are 60
 * '0'/'1' chars, most significant bit first. A block that leaves the 60 bits is enciphered
 * again until it fits, so decrypt undoes encrypt.
 */
public class DesCipher
{
	private static final long MASK=(1L<<60)-1;

	public char[] encrypt(long data, long key)
	{
		return run(Cipher.ENCRYPT_MODE, data, key);
	}

	public char[] decrypt(long data, long key)
	{
		return run(Cipher.DECRYPT_MODE, data, key);
	}

	private char[] run(int mode, long data, long key)
	{
		try
		{
			Cipher c=Cipher.getInstance("DES/ECB/NoPadding");
			c.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(toBytes(key))));
			// Bits above 60 are dropped, so only the low 60 bits of data take part.
			long v=data&MASK;
			// DES permutes 64-bit blocks, so enciphering again until the top 4 bits are zero
			// always lands back in the 60-bit range. Decrypt takes the same steps backwards.
			do
			{
				v=toLong(c.doFinal(toBytes(v)));
			}
			while((v&~MASK)!=0);
			char[] r=new char[60];
			for(int i=0;i<60;i++)
				r[i]=((v>>>(59-i))&1)==1?'1':'0';
			return r;
		}
		catch(Exception e)
		{
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Big-endian: v=0x0102 gives bytes 0,0,0,0,0,0,1,2.
	 */
	private static byte[] toBytes(long v)
	{
		byte[] b=new byte[8];
		for(int i=7;i>=0;i--)
		{
			b[i]=(byte)v;
			v>>>=8;
		}
		return b;
	}

	private static long toLong(byte[] b)
	{
		long v=0;
		for(int i=0;i<8;i++)
			v=(v<<8)|(b[i]&0xFF);
		return v;
	}
}
