package com.fennenex.lib.obj;

/**
 * Row index of each visible row kind in the logbook grid; -1 marks a hidden row. Shared by
 * EntryListView (which fills it) and DayCellView (which draws by it).
 */
public class ItemPositions {
	/**
	 * Every row starts hidden, so a row kind the grid does not set is never drawn.
	 */
	public int header = -1;
	public int event = -1;
	public int beKhe = -1;
	public int bolus = -1;
	public int basal = -1;
	public int bloodPressure = -1;
	public int sport = -1;
	public int measurementStart = -1;
	public int titleRow = -1;
	public int sectionRow = -1;
	public int noteRow = -1;
}
