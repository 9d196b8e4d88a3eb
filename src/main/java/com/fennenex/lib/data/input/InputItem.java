/*
 * Holds one entry field's description and its current text as plain fields with getters and
 * setters. Several accessors are aliases for the same field: id sits behind getId, getKind,
 * getInternalType and getColumnId; name behind the label, title and caption accessors; unit behind
 * getHint; values behind the options accessors; and inputMode behind getDataSource and getGroup.
 * The changed flag is set by the setters that take it as an argument and is cleared by setUnit.
 * Only setValue transforms its input, while every other setter stores its argument as given.
 */
package com.fennenex.lib.data.input;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.UnitFormatter;

import java.util.Vector;

public class InputItem {
	private String name;
	private String unit;
	private byte status;
	private int type;
	private String value;
	private int precision;
	/**
	 * Raw Vector shared by getValues and getOptions, and the stored reference itself is returned,
	 * so callers read and change the same list.
	 */
	private Vector values;
    private boolean enabled;
    private int scale;
    
    private boolean hidden;
    
    private boolean readOnly;
    private boolean defaultValue;
    
    private boolean changed;

    private int id;
    /**
     * Starts at -1, which getSelectedIndex returns until setSelectedIndex is called.
     */
    private int selectedIndex = -1;
    private byte inputMode;
    private boolean numeric;
    private boolean decimal;
    private boolean multiSelect;
    private boolean multiLine;
    private boolean simpleInput;

    /**
     * Name, unit and value start as empty strings, so their getters return "" and not null. Type
     * stays 0, so setValue normalizes decimal separators until setType or setItemType changes it.
     */
    public InputItem() {
    	this.name = "";
    	this.unit = "";
    	this.value = "";
    	this.enabled = false;
    	this.hidden = false;
    	this.readOnly = false;
    	this.changed = false;
    	this.defaultValue = false;
    }
    
    public Vector getValues() {
		return this.values;
	}

	public int getType() {
		return this.type;
	}

	public int getPrecision() {
		return this.precision;
	}

	public int getScale() {
		return this.scale;
	}
	
	public String getUnit() {
		return this.unit;
	}

	public String getName() {
		return this.name;
	}

	public byte getStatus() {
		return this.status;
	}

	public String getValue() {
		return this.value;
	}
	
	public boolean isEnabled() {
		return this.enabled;
	}
	
	public boolean isReadOnly() {
		return this.readOnly;
	}
	
	public boolean isDefault() {
		return this.defaultValue;
	}
	
	public boolean isHidden() {
		return this.hidden;
	}
	
	public boolean isChanged() {
		return this.changed;
	}

	
	public void setValues(Vector values) {
		this.values = values;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public void setType(int type) {
		this.type = type;
	}

	public void setPrecision(int precision) {
		this.precision = precision;
	}
	
	public void setScale(int scale) {
		this.scale = scale;
	}
	
	/** 
	 * Set the unit.
	 * 
	 * @param unit
	 */
	public void setUnit(String unit) {
		this.unit = unit;
		
		// A plain unit update marks the item as unchanged, and setUnitChanged is the variant that
		// lets the caller choose the flag.
		this.changed = false;
	}
	
	// boolean changed
	public void setUnitChanged(String unit, boolean changed) {
		this.unit = unit;
		
		this.changed = changed;
	}
	
	public void setName(String name) {
		this.name = name;
	}

	public void setStatus(byte status) {
		this.status = status;
	}

	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}

	public void setDefault(boolean defaultValue) {
		this.defaultValue = defaultValue;
	}
	
	/**
	 * value must not be null, since replace and matches are called on it.
	 */
	public void setValue(String value) {
		// Type 0 is handled as a number, with the separator rewritten to the one UnitFormatter
		// reports. With ',' the input "3.5" is stored as "3,5", and with '.' the input "3,5"
		// becomes "3.5".
		if (this.type == 0) {
			char decimalSeperator = UnitFormatter.getDecimalSeparator();
			
			if (decimalSeperator == ',') {
				value = value.replace('.', ',');
			} else {
				value = value.replace(',', '.');
			}
		}
		
		// Matches digits, an optional comma followed by digits, and a trailing '+', e.g. "12+" or
		// "12,5+". "12.5+" does not match because only the comma form is accepted. Matching text
		// goes through BleUtils.fillPlaceholder with "0" before it is stored.
		if (value.matches("\\d+(\\,\\d+)?\\+")) {
			value = BleUtils.fillPlaceholder(value, "0");
		}
		
		this.value = value;
	}

	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}


	public int getId() {
		return this.id;
	}

	public int getKind() {
		return this.id;
	}

	public int getInternalType() {
		return this.id;
	}

	public int getColumnId() {
		return this.id;
	}

	public void setId(int id) {
		this.id = id;
	}

	/** Items with an id are saved as readings; the time row and the calculator row have none. */
	public boolean isEntry() {
		return this.id > 0;
	}

	public int getItemType() {
		return this.type;
	}

	public void setItemType(int type) {
		this.type = type;
	}

	public String getLabel() {
		return this.name;
	}

	public String getTitle() {
		return this.name;
	}

	public String getCaption() {
		return this.name;
	}

	public void setLabel(String label) {
		this.name = label;
	}

	public void setCaption(String label, boolean changed) {
		this.name = label;
		this.changed = changed;
	}

	public String getHint() {
		return this.unit;
	}

	public Vector getOptions() {
		return this.values;
	}

	public void setOptions(Vector options) {
		this.values = options;
	}

	public int getSelectedIndex() {
		return this.selectedIndex;
	}

	public void setSelectedIndex(int selectedIndex) {
		this.selectedIndex = selectedIndex;
	}

	/**
	 * setModified and setChanged write the same changed flag.
	 */
	public void setModified(boolean modified) {
		this.changed = modified;
	}

	public void setChanged(boolean changed) {
		this.changed = changed;
	}

	/** 1: stored with the entry's time, 0: stored for the whole day. */
	public void setInputMode(byte inputMode) {
		this.inputMode = inputMode;
	}

	public byte getDataSource() {
		return this.inputMode;
	}

	public byte getGroup() {
		return this.inputMode;
	}

	public boolean isNumeric() {
		return this.numeric;
	}

	public void setNumeric(boolean numeric) {
		this.numeric = numeric;
	}

	public boolean isDecimal() {
		return this.decimal;
	}

	public boolean isMultiSelect() {
		return this.multiSelect;
	}

	public void setMultiSelect(boolean multiSelect) {
		this.multiSelect = multiSelect;
	}

	/**
	 * Returns the flag written by setMultiLine.
	 */
	public boolean isSubtitleStyle() {
		return this.multiLine;
	}

	public void setMultiLine(boolean multiLine) {
		this.multiLine = multiLine;
	}

	/**
	 * Same flag as isReadOnly.
	 */
	public boolean isLocked() {
		return this.readOnly;
	}

	public boolean isSimpleInput() {
		return this.simpleInput;
	}

}
