/*
 * Extends LightReading with a string id, a code and a prefix, and gives records a fixed binary
 * layout that FileHeader and SensorSlots use. generate builds the id from a random UUID. read and
 * write follow the layout: a 22-byte id, a 12-byte code, a 4-byte little-endian type, a 3-byte
 * prefix, one frequency byte, a 4-byte little-endian byte length, then the value bytes.
 */
package com.fennenex.lib.measurement;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

public class SensorRecord extends LightReading
{
  private String id;
  private String prefix;
  private String      code;

  private SensorRecord()
  {
  }

  public static SensorRecord create()
  {
    return new SensorRecord();
  }

  // Encodes a random UUID as 22 characters of 6 bits each
  public static SensorRecord generate()
  {
    SensorRecord dest=new SensorRecord();
    UUID uuid=UUID.randomUUID();
    long l1=uuid.getLeastSignificantBits();
    long l2=uuid.getMostSignificantBits();
    byte suffix=(byte)(Math.random()%256);
    byte[] buf=new byte[21];
    // Each entry takes the next six bits of the least significant half, starting from bit 0, so
    // every entry is an index from 0 to 63.
    buf[0]=(byte)(l1&63L);
    buf[1]=(byte)((l1>>6)&63L);
    buf[2]=(byte)((l1>>12)&63L);
    buf[3]=(byte)((l1>>18)&63L);
    buf[4]=(byte)((l1>>24)&63L);
    buf[5]=(byte)((l1>>30)&63L);
    buf[6]=(byte)((l1>>36)&63L);
    buf[7]=(byte)((l1>>42)&63L);
    buf[8]=(byte)((l1>>48)&63L);
    buf[9]=(byte)((l1>>54)&63L);
    // Bits 60 to 63 of the low half give only four bits, so the two lowest bits of the high half
    // complete this index.
    buf[10]=(byte)((((l1>>60)&0xf)+((l2&0x3)<<4)));
    buf[11]=(byte)((l2>>2)&63L);
    buf[12]=(byte)((l2>>8)&63L);
    buf[13]=(byte)((l2>>14)&63L);
    buf[14]=(byte)((l2>>20)&63L);
    buf[15]=(byte)((l2>>26)&63L);
    buf[16]=(byte)((l2>>32)&63L);
    buf[17]=(byte)((l2>>38)&63L);
    buf[18]=(byte)((l2>>44)&63L);
    buf[19]=(byte)((l2>>50)&63L);
    buf[20]=(byte)((l2>>56)&63L);
    char[] cbuff=new char[22];
    cbuff[0]=IdAlphabet.CHARS[buf[0]];
    cbuff[1]=IdAlphabet.CHARS[buf[1]];
    cbuff[2]=IdAlphabet.CHARS[buf[2]];
    cbuff[3]=IdAlphabet.CHARS[buf[3]];
    cbuff[4]=IdAlphabet.CHARS[buf[4]];
    cbuff[5]=IdAlphabet.CHARS[buf[5]];
    cbuff[6]=IdAlphabet.CHARS[buf[6]];
    cbuff[7]=IdAlphabet.CHARS[buf[7]];
    cbuff[8]=IdAlphabet.CHARS[buf[8]];
    cbuff[9]=IdAlphabet.CHARS[buf[9]];
    cbuff[10]=IdAlphabet.CHARS[buf[10]];
    cbuff[11]=IdAlphabet.CHARS[buf[11]];
    cbuff[12]=IdAlphabet.CHARS[buf[12]];
    cbuff[13]=IdAlphabet.CHARS[buf[13]];
    cbuff[14]=IdAlphabet.CHARS[buf[14]];
    cbuff[15]=IdAlphabet.CHARS[buf[15]];
    cbuff[16]=IdAlphabet.CHARS[buf[16]];
    cbuff[17]=IdAlphabet.CHARS[buf[17]];
    cbuff[18]=IdAlphabet.CHARS[buf[18]];
    cbuff[19]=IdAlphabet.CHARS[buf[19]];
    cbuff[20]=IdAlphabet.CHARS[buf[20]];
    // The last index has the top two bits of the high half as its low bits, with suffix shifted
    // left by two above them.
    cbuff[21]=IdAlphabet.CHARS[(byte)(((l2>>62)&3L)+((byte)suffix<<2))];
    dest.id=new String(cbuff);
    return dest;
  }

  public static SensorRecord read(InputStream is,int version) throws IOException
  {
    SensorRecord dest=new SensorRecord();
    // Version 0 streams hold no record data; nothing is consumed and every field stays null or
    // zero.
    if (version>0)
    {
      byte[] buf=new byte[22];
      int r=0;
      int length=22;
      // read may return fewer bytes than asked, so the loop repeats until all 22 are in; end of
      // stream throws EOFException.
      while (r<length)
      {
        int n=is.read(buf,r,length-r);
        if (n<0)
        {
          throw new EOFException();
        }
        r+=n;
      }
      dest.id=new String(buf);
      length=12;
      r=0;
      while (r<length)
      {
        int n=is.read(buf,r,length-r);
        if (n<0)
        {
          throw new EOFException();
        }
        r+=n;
      }
      // Only the first 12 bytes are decoded, because buf still has the 22-byte capacity it was
      // given for the id.
      dest.code=new String(buf,0,length);
      dest.type=is.read() & 0xFF;
      dest.type=dest.type | (((is.read() & 0xFF) << 8));
      dest.type=dest.type | (((is.read() & 0xFF) << 16));
      dest.type=dest.type | (((is.read() & 0xFF) << 24));
      buf[0]=(byte)is.read();
      buf[1]=(byte)is.read();
      buf[2]=(byte)is.read();
      dest.prefix=new String(buf,0,3);
      dest.frequency=(byte)is.read();
      length=is.read() & 0xFF;
      length=length | ((is.read() & 0xFF)<<8);
      length=length | ((is.read() & 0xFF)<<16);
      length=length | ((is.read() & 0xFF)<<24);
      if (length<0)
      {
        throw new IOException("Invalid value length: "+length);
      }
      // Copying in chunks of at most 4096 bytes, with the initial buffer capped at 4096, avoids
      // allocating a large declared length before the data arrives.
      ByteArrayOutputStream out=new ByteArrayOutputStream(Math.min(length,4096));
      byte[] chunk=new byte[4096];
      r=0;
      while (r<length)
      {
        int n=is.read(chunk,0,Math.min(chunk.length,length-r));
        if (n<0)
        {
          throw new EOFException();
        }
        out.write(chunk,0,n);
        r+=n;
      }
      dest.value=new String(out.toByteArray());
    }
    return dest;
  }

  public static void write(OutputStream os,SensorRecord rec) throws IOException
  {
    // read expects exactly 22, 12 and 3 bytes for id, code and prefix, so these strings must
    // encode to those lengths for the output to read back.
    os.write(rec.id.toString().getBytes());
    os.write(rec.code.getBytes());
    os.write((byte)rec.type);
    os.write((byte)(rec.type>>8));
    os.write((byte)(rec.type>>16));
    os.write((byte)(rec.type>>24));
    os.write((rec.prefix).getBytes());
    os.write(rec.frequency);
    // The length prefix counts encoded bytes, not characters, because read uses it as a byte
    // count.
    int size=rec.value.getBytes().length;
    os.write((byte)size);
    os.write((byte)(size>>8));
    os.write((byte)(size>>16));
    os.write((byte)(size>>24));
    os.write((rec.value).getBytes());
  }

  public String getPrefix()
  {
    return this.prefix;
  }

  public String getId()
  {
    return id;
  }

  public String getCode()
  {
    return code;
  }

  public void setPrefix(String prefix)
  {
    this.prefix=prefix;
  }

  public void setId(String id)
  {
    this.id=id;
  }

  public void setCode(String code)
  {
    this.code=code;
  }
}
