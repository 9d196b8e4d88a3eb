/*
 * Plain holder for a reading's type, string value and one-byte frequency; the fields are protected
 * so SensorRecord, Measurement and Session in this package access them directly.
 */
package com.fennenex.lib.measurement;

public class LightReading
{
  protected int    type;
  protected String value;
  protected byte frequency;

  public LightReading()
  {
    super();
  }

  public byte getFrequency()
  {
    return frequency;
  }

  public int getType()
  {
    return type;
  }

  public String getValue()
  {
    return value;
  }

  public void setFrequency(byte frequency)
  {
    this.frequency=frequency;
  }

  public void setType(int type)
  {
    this.type=type;
  }

  public void setValue(String value)
  {
    this.value=value;
  }
}
