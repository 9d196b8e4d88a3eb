/*
 * Holds one string key and one string value and moves them to and from a stream through the
 * AppHelpers string helpers, key first.
 */
package com.fennenex.lib.measurement;

import androidx.core.app.AppHelpers;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class KeyValue
{
  private String key;
  private String value;

  public KeyValue()
  {
  }

  public static KeyValue read(InputStream is,int version) throws IOException
  {
    KeyValue dest=new KeyValue();
    // Streams of version 2 or later carry no pair here, so nothing is consumed and both fields
    // stay null; write still always emits both strings.
    if (version<2)
    {
      dest.key=AppHelpers.readString(is);
      dest.value=AppHelpers.readString(is);
    }
    return dest;
  }

  public static void write(OutputStream os,KeyValue src) throws IOException
  {
    AppHelpers.writeString(os,src.key);
    AppHelpers.writeString(os,src.value);
  }

  public String getValue()
  {
    return value;
  }

  public String getKey()
  {
    return key;
  }

  public void setValue(String value)
  {
    this.value=value;
  }

  public void setKey(String key)
  {
    this.key=key;
  }
}
