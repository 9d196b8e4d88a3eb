package com.fennenex.lib.measurement;

import android.content.Context;

import androidx.core.app.l;

import com.fennenex.lib.storage.ColumnRepository;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Vector;

public class SensorInfo
{
  private float maxValue;
  private float minValue;
  private String format;
  private int id;
  private int dataType;
  private String description;
  private String unit;
  private int kind;
  private String name;
  private Vector tags;
  private float scale;
  private float offset;

  public SensorInfo()
  {
  }

  public static SensorInfo read(InputStream is,int version) throws IOException
  {
    SensorInfo dest=new SensorInfo();
    if (version<2)
    {
      dest.kind=l.T(is);
      dest.id=l.T(is);
      dest.name=l.U(is);
      dest.unit=l.U(is);
      dest.description=l.U(is);
      dest.dataType=l.T(is);
      dest.minValue=Float.intBitsToFloat(l.T(is));
      dest.maxValue=Float.intBitsToFloat(l.T(is));
      dest.scale=Float.intBitsToFloat(l.T(is));
      dest.offset=Float.intBitsToFloat(l.T(is));
      dest.format=l.U(is);
      int size=l.T(is);
      if (size<0)
      {
        throw new IOException("Invalid tag count: "+size);
      }
      Vector tags=new Vector();
      for (int i=0;i<size;i++)
      {
        tags.add(l.U(is));
      }
      dest.tags=tags.size()==0?null:tags;
    }
    return dest;
  }

  public static void write(OutputStream os,SensorInfo src) throws IOException
  {
    l.Y(os,src.kind);
    l.Y(os,src.id);
    l.Z(os,src.name);
    l.Z(os,src.unit);
    l.Z(os,src.description);
    l.Y(os,src.dataType);
    l.X(os,src.minValue);
    l.X(os,src.maxValue);
    l.X(os,src.scale);
    l.X(os,src.offset);
    l.Z(os,src.format);
    Vector v=src.tags;
    if (v==null)
    {
      l.Y(os,0);
    }
    else
    {
      final int size=v.size();
      l.Y(os,size);
      for (String tag : (Vector<String>)v)
      {
        l.Z(os,tag);
      }
    }
  }

  public void addTag(String str)
  {
    if (this.tags==null)
    {
      this.tags=new Vector();
    }
    this.tags.add(str);
  }

  public int getKind()
  {
    return kind;
  }

  public float getMaxValue()
  {
    return maxValue;
  }

  public float getMinValue()
  {
    return minValue;
  }

  public String getUnit()
  {
    return unit;
  }

  public Vector getTags()
  {
    return tags;
  }

  public String getName()
  {
    return name;
  }

  public void setFormat(String format)
  {
    this.format=format;
  }

  public void setDataType(int dataType)
  {
    this.dataType=dataType;
  }

  public void setKind(int kind)
  {
    this.kind=kind;
  }

  public void setDescription(String description)
  {
    this.description=description;
  }

  public void setMaxValue(float maxValue)
  {
    this.maxValue=maxValue;
  }

  public void setMinValue(float minValue)
  {
    this.minValue=minValue;
  }

  public void setUnit(String unit)
  {
    this.unit=unit;
  }

  public void setName(String name)
  {
    this.name=name;
  }

  public static int getIdByName(Context context,String langName)
  {
    int id=0;
    ColumnRepository  reg=ColumnRepository.getInstance(context);
    SensorInfo info;
    for (SensorInfo nfo : (Vector<SensorInfo>)reg.getRecords())
    {
      info=nfo;
      if (info.name.equals(langName))
      {
        id=info.id;
      }
    }
    return id;
  }

  public int getId()
  {
    return id;
  }

  public void setId(int id)
  {
    this.id=id;
  }

  public void setOffset(float offset)
  {
    this.offset=offset;
  }

  public void setScale(float scale)
  {
    this.scale=scale;
  }
}
