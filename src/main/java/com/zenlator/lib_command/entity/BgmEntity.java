/*
 * Mutable record for one Bgm history entry, filled through the BgmHistoryEntity setters. Each
 * setter stores its argument unchanged in the matching public field, with no validation or
 * conversion. toString dumps every field, so the object can be logged after filling. The fields
 * are public, so code can also read or write them directly, skipping the setters.
 */
package com.zenlator.lib_command.entity;

import com.zenlator.blecomm.parser.BgmHistoryEntity;

public class BgmEntity implements BgmHistoryEntity {


    /**
     * Kept as the String passed to _setDatetime; it stays null until set, and toString then prints
     * 'null'.
     */
    public String dateTime;
    /**
     * Ints default to 0, so a field that was never set cannot be told apart from one set to 0.
     */
    public int temperature, flag, bgValue, reserved;
    /**
     * Every flag defaults to false until its setter runs; flag above is a separate int and is not
     * derived from these.
     */
    public boolean hypo, hyper, ketone, preMeal, postMeal, invalid, controlSolution;
    /**
     * The event fields mirror those of the other history interfaces, but here eventPort sits
     * beside the measurement fields.
     */
    public int eventIndex, eventPort, eventType, eventLevel, eventValue;

    @Override
    public void _setDatetime(String datetime) {
        // Stores the reference as given; a null argument is kept as null.
        this.dateTime = datetime;
    }

    @Override
    public void _setTemperature(int temperature) {
        this.temperature = temperature;
    }

    @Override
    public void _setFlag(int flag) {
        this.flag = flag;
    }

    @Override
    public void _setBgValue(int bgValue) {
        this.bgValue = bgValue;
    }

    @Override
    public void _setReserved(int reserved) {
        this.reserved = reserved;
    }

    @Override
    public void _setHypo(boolean hypo) {
        this.hypo = hypo;
    }

    @Override
    public void _setHyper(boolean hyper) {
        this.hyper = hyper;
    }

    @Override
    public void _setKetone(boolean ketone) {
        this.ketone = ketone;
    }

    @Override
    public void _setPreMeal(boolean preMeal) {
        this.preMeal = preMeal;
    }

    @Override
    public void _setPostMeal(boolean postMeal) {
        this.postMeal = postMeal;
    }

    @Override
    public void _setInvalid(boolean invalid) {
        this.invalid = invalid;
    }

    @Override
    public void _setControlSolution(boolean controlSolution) {
        this.controlSolution = controlSolution;
    }

    @Override
    public void _setEventIndex(int eventIndex) {
        this.eventIndex = eventIndex;
    }

    @Override
    public void _setEventPort(int eventPort) {
        this.eventPort = eventPort;
    }

    @Override
    public void _setEventType(int eventType) {
        this.eventType = eventType;
    }

    @Override
    public void _setEventLevel(int eventLevel) {
        this.eventLevel = eventLevel;
    }

    @Override
    public void _setEventValue(int eventValue) {
        this.eventValue = eventValue;
    }

    @Override
    public String toString() {
        // Lists the fields in declaration order and quotes only dateTime, for example
        // dateTime='x', temperature=0, and so on.
        return "BgmEntity{" +
                "dateTime='" + dateTime + '\'' +
                ", temperature=" + temperature +
                ", flag=" + flag +
                ", bgValue=" + bgValue +
                ", reserved=" + reserved +
                ", hypo=" + hypo +
                ", hyper=" + hyper +
                ", ketone=" + ketone +
                ", preMeal=" + preMeal +
                ", postMeal=" + postMeal +
                ", invalid=" + invalid +
                ", controlSolution=" + controlSolution +
                ", eventIndex=" + eventIndex +
                ", eventPort=" + eventPort +
                ", eventType=" + eventType +
                ", eventLevel=" + eventLevel +
                ", eventValue=" + eventValue +
                '}';
    }
}
