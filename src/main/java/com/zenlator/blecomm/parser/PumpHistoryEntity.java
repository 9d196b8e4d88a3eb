/*
 * Setter-only view of one pump history record; every field is an int except datetime.
 */
package com.zenlator.blecomm.parser;

public interface PumpHistoryEntity {
    public abstract void _setEventIndex(int eventIndex);

    /**
     * Datetime is a String here, while the Cgm interfaces use a long.
     */
    public abstract void _setDatetime(String datetime);

    public abstract void _setEventType(int eventType);

    public abstract void _setEventLevel(int eventLevel);

    public abstract void _setEventValue(int eventValue);

    public abstract void _setEventPort(int eventPort);

    public abstract void _setBasal(int basal);

    public abstract void _setBolus(int bolus);

    public abstract void _setRemainingCapacity(int remainingCapacity);

    public abstract void _setRemainingInsulin(int remainingInsulin);
}
