/*
 * Converts between 60-bit licence values and strings of twelve five-bit characters in four groups
 * of three, separated by dashes. decodeLicence drops the dashes, turns each character into five
 * bits with decodeChar and packs them with the first character highest. encodeLicence works the
 * other way, starting from the lowest bits. Any decoding error is reported as LicenceException.
 */
package com.fennenex.lib.des;

public class LicenceDecoder
{
	// A licence number carries 60 bits, five bits per character, in groups separated by '-'.
	public long decodeLicence(String p) throws LicenceException
	{
		try
		{
			// Dashes are dropped wherever they appear, so the grouping is not checked; k counts
			// the characters kept.
			char[] r=new char[p.length()];
			int k=0;
			for(int i=0;i<p.length();i++)
			{
				if(p.charAt(i)!='-')
					r[k++]=p.charAt(i);
			}
			p=new String(r, 0, k);
			r=p.toCharArray();
			
			// Characters outside the alphabet are replaced in the first twelve positions.
			for(int i=0;i<12;i++)
			{
				// With fewer than twelve characters kept, r[i] goes out of bounds here and the
				// catch turns this into LicenceException.
				if(r[i]=='0')
					r[i]='G';
				else if(r[i]=='8')
					r[i]='K';
				else if(r[i]=='O')
					r[i]='N';
				else if(r[i]=='B')
					r[i]='R';
			}

			// Exactly twelve characters fill the 60 slots; a thirteenth overruns b and is also
			// reported as an invalid licence.
			char[] b=new char[60];
			for(int i=0,j=0;i<p.length();i++)
			{
				char[] q=decodeChar(r[i]);
				b[j++]=q[0];
				b[j++]=q[1];
				b[j++]=q[2];
				b[j++]=q[3];
				b[j++]=q[4];
			}

			long f=0;
			for(int i=0;i<60;i++)
			{
				f<<=1; 
				if(b[i]=='1')
					f|=1;
			}
			return f;
		}
		catch(Exception e)
		{
			// Null input, a bad length and an unknown character all end here, with the cause's
			// message put before the fixed text.
			throw new LicenceException(e.getMessage()+"\r\nInvalid licence number!");
		}
	}
	private char[] decodeChar(char p) throws LicenceException
	{
		switch(p)
		{
			case 'A':return "01000".toCharArray();
			case 'C':return "01001".toCharArray();
			case 'D':return "01010".toCharArray();
			case 'E':return "01011".toCharArray();
			case 'F':return "01100".toCharArray();
			case 'G':return "01101".toCharArray();
			case 'H':return "01110".toCharArray();
			case 'I':return "01111".toCharArray();
			case 'J':return "10000".toCharArray();
			case 'K':return "10001".toCharArray();
			case 'L':return "10010".toCharArray();
			case 'M':return "10011".toCharArray();
			case 'N':return "10100".toCharArray();
			case 'P':return "10101".toCharArray();
			case 'Q':return "10110".toCharArray();
			case 'R':return "10111".toCharArray();
			case 'S':return "11000".toCharArray();
			case 'T':return "11001".toCharArray();
			case 'U':return "11010".toCharArray();
			case 'V':return "11011".toCharArray();
			case 'W':return "11100".toCharArray();
			case 'X':return "11101".toCharArray();
			case 'Y':return "11110".toCharArray();
			case 'Z':return "11111".toCharArray();
			case '1':return "00000".toCharArray();
			case '2':return "00001".toCharArray();
			case '3':return "00010".toCharArray();
			case '4':return "00011".toCharArray();
			case '5':return "00100".toCharArray();
			case '6':return "00101".toCharArray();
			case '7':return "00110".toCharArray();
			case '9':return "00111".toCharArray();
			default:throw new LicenceException("Invalid character!");
		}
	}
	/**
	 * The first 60 entries are read as bits, the first one highest; any entry other than '1'
	 * counts as 0.
	 */
	public long bitsToLong(char[] v)
	{
		long f=0;
		for(int i=0;i<60;i++)
		{
			f<<=1; 
			if(v[i]=='1')
				f|=1;
		}
		return f;
	}
	public String encodeLicence(long k)
	{
		// Twelve characters plus three dashes use the lowest 60 bits of k; its top four bits are
		// ignored.
		char[] z=new char[15];
		for(int i=14;i>-1;i--)
		{
			// The lowest five bits give the next character, filled in from the right
			int f=(int)(k&0x1F);
			k>>>=5;

			// The value 31 has no case and keeps this default 'Z', matching decodeChar.
			char c='Z';
			switch(f)
			{
				case 0:c='1';break;
				case 1:c='2';break;
				case 2:c='3';break;
				case 3:c='4';break;
				case 4:c='5';break;
				case 5:c='6';break;
				case 6:c='7';break;
				case 7:c='9';break;
				case 8:c='A';break;
				case 9:c='C';break;
				case 10:c='D';break;
				case 11:c='E';break;
				case 12:c='F';break;
				case 13:c='G';break;
				case 14:c='H';break;
				case 15:c='I';break;
				case 16:c='J';break;
				case 17:c='K';break;
				case 18:c='L';break;
				case 19:c='M';break;
				case 20:c='N';break;
				case 21:c='P';break;
				case 22:c='Q';break;
				case 23:c='R';break;
				case 24:c='S';break;
				case 25:c='T';break;
				case 26:c='U';break;
				case 27:c='V';break;
				case 28:c='W';break;
				case 29:c='X';break;
				case 30:c='Y';break;
			}
			z[i]=c;
			// After positions 12, 8 and 4 are written, a dash goes just to their left and i steps
			// past it, so the groups are 0-2, 4-6, 8-10 and 12-14.
			if(i==4||i==8||i==12)
				z[--i]='-';
		}
		
		return new String(z);
	}
}
