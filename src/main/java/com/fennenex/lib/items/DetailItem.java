/*
 * Item of kind TYPE_DETAIL that bundles ten text values with two view references: an InputFormView
 * called row and a BolusRechnerView called calculator. Every string starts empty, while both view
 * references start null and stay null until their setters run. The setters store values as given,
 * with no conversion or validation.
 */
package com.fennenex.lib.items;

import com.fennenex.app.gui.bolusrechner.BolusRechnerView;
import com.fennenex.app.gui.lib.fields.InputFormView;

public class DetailItem implements Item
{
    @Override
    public int getType()
    {
       return TYPE_DETAIL;
    }
    
    // fields
    private String title = "";
    /**
     * All values from dose through result are Strings, so any number parsing or formatting happens
     * outside this class.
     */
    private String dose = "";
    private String unit = "";
    private String insulin = "";
    private String carbs = "";
    private String correction = "";
    private String note = "";
    private String target = "";
    private String glucose = "";
    private String result = "";
    /**
     * Holds the view object itself, not a copy, so the item keeps that view reachable for as long
     * as the item exists.
     */
    private InputFormView row;
    private BolusRechnerView calculator;
    
    // getters
    public String getCarbs()
    {
        return carbs;
    }
    
    public String getResult()
    {
        return result;
    }
    
    public String getTitle()
    {
        return title;
    }

    public String getCorrection()
    {
        return correction;
    }

    /**
     * Returns null if setRow has not been called.
     */
    public InputFormView getRow()
    {
        return row;
    }
    
    /**
     * Returns null if setCalculator has not been called.
     */
    public BolusRechnerView getCalculator()
    {
        return calculator;
    }

    public String getInsulin()
    {
        return insulin;
    }

    public String getGlucose()
    {
        return glucose;
    }

    public String getUnit()
    {
        return unit;
    }
    
    public String getTarget()
    {
        return target;
    }

    public String getDose()
    {
        return dose;
    }
    
    public String getNote()
    {
        return note;
    }

    
    // setters
    public void setCarbs(String carbs)
    {
        this.carbs = carbs;
    }
    
    public void setResult(String result)
    {
        this.result = result;
    }
    
    public void setTitle(String title)
    {
        this.title = title;
    }

    public void setCorrection(String correction)
    {
        this.correction = correction;
    }

    public void setRow(InputFormView row)
    {
        this.row = row;
    }
    
    public void setCalculator(BolusRechnerView calculator)
    {
        this.calculator = calculator;
    }

    public void setInsulin(String insulin)
    {
        this.insulin = insulin;
    }

    public void setGlucose(String glucose)
    {
        this.glucose = glucose;
    }

    public void setUnit(String unit)
    {
        this.unit = unit;
    }
    
    public void setTarget(String target)
    {
        this.target = target;
    }

    public void setDose(String dose)
    {
        this.dose = dose;
    }
    
    public void setNote(String note)
    {
        this.note = note;
    }
}
