/*
 * Bundles a LightReading with integer date and time values and a source string, all fixed at
 * construction, and renders them as labelled text.
 */
package com.fennenex.lib.measurement;

public class Measurement
{
  private int         date;
  private LightReading    light;
  private int         time;
  private String      dataSource;

  public Measurement(LightReading light,int date,int time, String dataSource)
  {
    this.light=light;
    this.date=date;
    this.time=time;
    this.dataSource=dataSource;
  }

  public String getDataSource()
  {
    return dataSource;
  }

  public int getDate()
  {
    return date;
  }

  public LightReading getLight()
  {
    return light;
  }

  public int getTime()
  {
    return time;
  }

  public String toString()
  {
    // light must be non-null here because its fields are read directly; each value goes on its own
    // line after its label.
    StringBuffer buf=new StringBuffer();
    buf.append("Messwert")
       .append(": \ndate = ")
       .append(date)
       .append("\ntime = ")
       .append(time)
       .append("\ndataSource = ")
       .append(dataSource).append("\nMesswertLight.value = ").append(light.value).append("\nMesswertLight.frequence = ").append(light.frequency).append("\nMesswertLight.type = ").append(light.type).append("\n");
    return buf.toString();
  }

}
