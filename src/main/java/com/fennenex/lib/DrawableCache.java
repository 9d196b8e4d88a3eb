/*
 * Lazily loads app drawables as Bitmaps and keeps each one in a static field, so each resource is
 * decoded once and the same Bitmap is then handed to every later caller. Each getter checks its
 * own field for null, loads through BleUtils on a miss and stores the result. If the load yields
 * null, the field stays empty and the next call tries again. Nothing here clears the fields, so
 * loaded Bitmaps stay referenced for the life of the class.
 */
package com.fennenex.lib;

import android.graphics.Bitmap;

import com.fennenex.app.R;

import com.fennenex.lib.BleUtils;

public class DrawableCache {
	/**
	 * Holds the smiley_gut bitmap of getSmileyGut; the black_cell_header bitmap of
	 * getBlackCellHeader is kept in blackCellHeader2.
	 */
	private static Bitmap blackCellHeader;
	/**
	 * Holds getSmileyBefriedigend's bitmap; black_cell_middle_blank is kept in
	 * blackCellMiddleBlank2.
	 */
	private static Bitmap blackCellMiddleBlank;
	/**
	 * Holds getSmileySchlecht's bitmap; black_cell_middle_selected is kept in
	 * blackCellMiddleSelected2.
	 */
	private static Bitmap blackCellMiddleSelected;
	/**
	 * Holds getSmileyUnbekannt's bitmap; black_cell_top_and_bottom is kept in
	 * blackCellTopAndBottom2.
	 */
	private static Bitmap blackCellTopAndBottom;
	private static Bitmap blackCellTopSelected;
	private static Bitmap blackCellMiddleSelected2;
	private static Bitmap blackCellBottomSelected;
	private static Bitmap bolusRechnerBottomCell;
	private static Bitmap bolusRechnerTopCell;
	private static Bitmap trendPpBlackCellBottomBlank;
	private static Bitmap segmentedCtrlLeft;
	private static Bitmap segmentedCtrlMiddle;
	private static Bitmap segmentedCtrlRight;
	private static Bitmap segmentedCtrlLeftSel;
	private static Bitmap segmentedCtrlMiddleSel;
	private static Bitmap segmentedCtrlRightSel;
	private static Bitmap bluetoothOff;
	private static Bitmap calculatorNonSel;
	private static Bitmap emptyPixel;
	private static Bitmap blackCellTopBlank;
	private static Bitmap blackCellMiddleBlank2;
	private static Bitmap blackCellBottomBlank;
	private static Bitmap blackCellTopAndBottom2;
	private static Bitmap blackCellHeader2;
	private static Bitmap disclosureArrow;
	private static Bitmap navigationBar;
	/**
	 * paging1 to paging7 back getPagingBitmap for the zero-based pages 0 to 6.
	 */
	private static Bitmap paging1;
	private static Bitmap paging2;
	private static Bitmap paging3;
	private static Bitmap paging4;
	private static Bitmap paging5;
	private static Bitmap paging6;
	private static Bitmap paging7;
	private static Bitmap pieStatisticInfoTable;
	private static Bitmap sphereYellow;
	private static Bitmap sphereGreen;
	private static Bitmap sphereOrange;
	private static Bitmap sphereRed;
	private static Bitmap statGraph;
	private static Bitmap infoButton;
	private static Bitmap diagBetter;
	private static Bitmap diagSame;
	private static Bitmap diagWorse;
	private static Bitmap diagUnknown;
	private static Bitmap smileySehrgut;

	/**
	 * Loads through BleUtils.loadBitmap rather than decodeBitmap, as do getBlackCellMiddleBlank,
	 * getBlackCellTopAndBottom, getBlackCellTopBlank and getBlackCellBottomBlank; the result is
	 * cached in blackCellHeader2.
	 */
	public static Bitmap getBlackCellHeader() {
		if (blackCellHeader2 == null)
			blackCellHeader2 = BleUtils.loadBitmap(R.drawable.black_cell_header);
		return blackCellHeader2;
	}
	
	public static Bitmap getBlackCellMiddleBlank() {
		if (blackCellMiddleBlank2 == null)
			blackCellMiddleBlank2 = BleUtils.loadBitmap(R.drawable.black_cell_middle_blank);
		return blackCellMiddleBlank2;
	}
	
	/**
	 * Uses decodeBitmap with a null second argument, like most getters here, and caches in
	 * blackCellMiddleSelected2, a field no smiley getter shares.
	 */
	public static Bitmap getBlackCellMiddleSelected() {
		if (blackCellMiddleSelected2 == null)
			blackCellMiddleSelected2 = BleUtils.decodeBitmap(R.drawable.black_cell_middle_selected, null);
		return blackCellMiddleSelected2;
	}
	
	public static Bitmap getBlackCellTopAndBottom() {
		if (blackCellTopAndBottom2 == null)
			blackCellTopAndBottom2 = BleUtils.loadBitmap(R.drawable.black_cell_top_and_bottom);
		return blackCellTopAndBottom2;
	}
	
	/**
	 * The top, middle and bottom blank cells each have their own getter and field, so loading one
	 * never loads the others.
	 */
	public static Bitmap getBlackCellTopBlank() {
		if (blackCellTopBlank == null)
			blackCellTopBlank = BleUtils.loadBitmap(R.drawable.black_cell_top_blank);
		return blackCellTopBlank;
	}
	
	public static Bitmap getBlackCellTopSelected() {
		if (blackCellTopSelected == null)
			blackCellTopSelected = BleUtils.decodeBitmap(R.drawable.black_cell_top_selected, null);
		return blackCellTopSelected;
	}
	
	/**
	 * Decoded on the first call only; every later call returns that same Bitmap object, shared by
	 * all callers.
	 */
	public static Bitmap getStatGraph() {
		if (statGraph == null)
			statGraph = BleUtils.decodeBitmap(R.drawable.stat_graph, null);
		return statGraph;
	}
	
	/**
	 * The four diag getters cache diag_better, diag_same, diag_unknown and diag_worse in four
	 * separate fields.
	 */
	public static Bitmap getDiagBetter() {
		if (diagBetter == null)
			diagBetter = BleUtils.decodeBitmap(R.drawable.diag_better, null);
		return diagBetter;
	}
	
	public static Bitmap getDiagSame() {
		if (diagSame == null)
			diagSame = BleUtils.decodeBitmap(R.drawable.diag_same, null);
		return diagSame;
	}
	
	public static Bitmap getDiagUnknown() {
		if (diagUnknown == null)
			diagUnknown = BleUtils.decodeBitmap(R.drawable.diag_unknown, null);
		return diagUnknown;
	}
	
	public static Bitmap getDiagWorse() {
		if (diagWorse == null)
			diagWorse = BleUtils.decodeBitmap(R.drawable.diag_worse, null);
		return diagWorse;
	}
	
	/**
	 * The trend_pp bottom cell is a separate drawable from black_cell_bottom_blank and has its own
	 * cache field.
	 */
	public static Bitmap getTrendPpBlackCellBottomBlank() {
		if (trendPpBlackCellBottomBlank == null)
			trendPpBlackCellBottomBlank = BleUtils.decodeBitmap(R.drawable.trend_pp_black_cell_bottom_blank, null);
		return trendPpBlackCellBottomBlank;
	}
	
	/**
	 * The sphere getters (green here, orange, yellow and red further down) each keep their own
	 * field and load on first use.
	 */
	public static Bitmap getSphereGreen() {
		if (sphereGreen == null)
			sphereGreen = BleUtils.decodeBitmap(R.drawable.sphere_green, null);
		return sphereGreen;
	}
	
	/**
	 * Top and bottom bolus_rechner cells are loaded independently; calling one does not load the
	 * other.
	 */
	public static Bitmap getBolusRechnerBottomCell() {
		if (bolusRechnerBottomCell == null)
			bolusRechnerBottomCell = BleUtils.decodeBitmap(R.drawable.bolus_rechner_bottom_cell, null);
		return bolusRechnerBottomCell;
	}
	
	public static Bitmap getBolusRechnerTopCell() {
		if (bolusRechnerTopCell == null)
			bolusRechnerTopCell = BleUtils.decodeBitmap(R.drawable.bolus_rechner_top_cell, null);
		return bolusRechnerTopCell;
	}
	
	public static Bitmap getBluetoothOff() {
		if (bluetoothOff == null)
			bluetoothOff = BleUtils.decodeBitmap(R.drawable.bluetooth_off, null);
		return bluetoothOff;
	}
	
	public static Bitmap getCalculatorNonSel() {
		if (calculatorNonSel == null)
			calculatorNonSel = BleUtils.decodeBitmap(R.drawable.calculator_non_sel, null);
		return calculatorNonSel;
	}
	
	public static Bitmap getDisclosureArrow() {
		if (disclosureArrow == null)
			disclosureArrow = BleUtils.decodeBitmap(R.drawable.disclosure_arrow, null);
		return disclosureArrow;
	}
	
	/**
	 * Returns the cached empty_pixel bitmap; as with every getter, a null from decodeBitmap is not
	 * stored as a hit, so the decode is retried on the next call.
	 */
	public static Bitmap getEmptyPixel() {
		if (emptyPixel == null)
			emptyPixel = BleUtils.decodeBitmap(R.drawable.empty_pixel, null);
		return emptyPixel;
	}
	
	public static Bitmap getSphereOrange() {
		if (sphereOrange == null)
			sphereOrange = BleUtils.decodeBitmap(R.drawable.sphere_orange, null);
		return sphereOrange;
	}
	
	public static Bitmap getInfoButton() {
		if (infoButton == null)
			infoButton = BleUtils.decodeBitmap(R.drawable.info_button, null);
		return infoButton;
	}
	
	public static Bitmap getNavigationBar() {
		if (navigationBar == null)
			navigationBar = BleUtils.decodeBitmap(R.drawable.navigation_bar, null);
		return navigationBar;
	}
	
	public static Bitmap getSphereYellow() {
		if (sphereYellow == null)
			sphereYellow = BleUtils.decodeBitmap(R.drawable.sphere_yellow, null);
		return sphereYellow;
	}
	
	/**
	 * The five smiley getters load five separate drawables, and only getSmileySehrgut uses a field
	 * named after its smiley; the other four reuse the black-cell field names.
	 */
	public static Bitmap getSmileyBefriedigend() {
		if (blackCellMiddleBlank == null)
			blackCellMiddleBlank = BleUtils.decodeBitmap(R.drawable.smiley_befriedigend, null);
		return blackCellMiddleBlank;
	}
	
	public static Bitmap getSmileyGut() {
		if (blackCellHeader == null)
			blackCellHeader = BleUtils.decodeBitmap(R.drawable.smiley_gut, null);
		return blackCellHeader;
	}
	
	public static Bitmap getSmileySchlecht() {
		if (blackCellMiddleSelected == null)
			blackCellMiddleSelected = BleUtils.decodeBitmap(R.drawable.smiley_schlecht, null);
		return blackCellMiddleSelected;
	}
	
	public static Bitmap getSmileySehrgut() {
		if (smileySehrgut == null)
			smileySehrgut = BleUtils.decodeBitmap(R.drawable.smiley_sehrgut, null);
		return smileySehrgut;
	}
	
	public static Bitmap getSmileyUnbekannt() {
		if (blackCellTopAndBottom == null)
			blackCellTopAndBottom = BleUtils.decodeBitmap(R.drawable.smiley_unbekannt, null);
		return blackCellTopAndBottom;
	}
	
	/**
	 * Maps a zero-based page index to the one-based drawables: page 0 gives paging_1, page 3 gives
	 * paging_4, page 6 gives paging_7. Any other value, such as 7 or -1, loads nothing and returns
	 * null, so callers must handle null.
	 */
	public static Bitmap getPagingBitmap(int page) {
		if (page == 0) {
			if (paging1 == null)
				paging1 = BleUtils.decodeBitmap(R.drawable.paging_1, null);
			return paging1;
		}
		if (page == 1) {
			if (paging2 == null)
				paging2 = BleUtils.decodeBitmap(R.drawable.paging_2, null);
			return paging2;
		}
		if (page == 2) {
			if (paging3 == null)
				paging3 = BleUtils.decodeBitmap(R.drawable.paging_3, null);
			return paging3;
		}
		if (page == 3) {
			if (paging4 == null)
				paging4 = BleUtils.decodeBitmap(R.drawable.paging_4, null);
			return paging4;
		}
		if (page == 4) {
			if (paging5 == null)
				paging5 = BleUtils.decodeBitmap(R.drawable.paging_5, null);
			return paging5;
		}
		if (page == 5) {
			if (paging6 == null)
				paging6 = BleUtils.decodeBitmap(R.drawable.paging_6, null);
			return paging6;
		}
		if (page == 6) {
			if (paging7 == null)
				paging7 = BleUtils.decodeBitmap(R.drawable.paging_7, null);
			return paging7;
		}
		// Reached for every page outside 0 to 6.
		return null;
	}

	public static Bitmap getPieStatisticInfoTable() {
		if (pieStatisticInfoTable == null)
			pieStatisticInfoTable = BleUtils.decodeBitmap(R.drawable.pie_statistic_info_table, null);
		return pieStatisticInfoTable;
	}

	/**
	 * The six segmented-control getters form left, middle and right pairs, each with a normal and
	 * a _sel drawable cached apart.
	 */
	public static Bitmap getSegmentedCtrlLeft() {
		if (segmentedCtrlLeft == null)
			segmentedCtrlLeft = BleUtils.decodeBitmap(R.drawable.segmented_ctrl_left, null);
		return segmentedCtrlLeft;
	}
	
	public static Bitmap getSegmentedCtrlLeftSel() {
		if (segmentedCtrlLeftSel == null)
			segmentedCtrlLeftSel = BleUtils.decodeBitmap(R.drawable.segmented_ctrl_left_sel, null);
		return segmentedCtrlLeftSel;
	}
	
	public static Bitmap getSegmentedCtrlMiddle() {
		if (segmentedCtrlMiddle == null)
			segmentedCtrlMiddle = BleUtils.decodeBitmap(R.drawable.segmented_ctrl_middle, null);
		return segmentedCtrlMiddle;
	}
	
	public static Bitmap getSegmentedCtrlMiddleSel() {
		if (segmentedCtrlMiddleSel == null)
			segmentedCtrlMiddleSel = BleUtils.decodeBitmap(R.drawable.segmented_ctrl_middle_sel, null);
		return segmentedCtrlMiddleSel;
	}
	
	public static Bitmap getSegmentedCtrlRight() {
		if (segmentedCtrlRight == null)
			segmentedCtrlRight = BleUtils.decodeBitmap(R.drawable.segmented_ctrl_right, null);
		return segmentedCtrlRight;
	}
	
	public static Bitmap getSegmentedCtrlRightSel() {
		if (segmentedCtrlRightSel == null)
			segmentedCtrlRightSel = BleUtils.decodeBitmap(R.drawable.segmented_ctrl_right_sel, null);
		return segmentedCtrlRightSel;
	}
	
	public static Bitmap getSphereRed() {
		if (sphereRed == null)
			sphereRed = BleUtils.decodeBitmap(R.drawable.sphere_red, null);
		return sphereRed;
	}

	/**
	 * Uses loadBitmap, like getBlackCellHeader, while its selected counterpart below goes through
	 * decodeBitmap.
	 */
	public static Bitmap getBlackCellBottomBlank() {
		if (blackCellBottomBlank == null)
			blackCellBottomBlank = BleUtils.loadBitmap(R.drawable.black_cell_bottom_blank);
		return blackCellBottomBlank;
	}

	/**
	 * Caches black_cell_bottom_selected; the top, middle and bottom selected cells are three
	 * bitmaps from three getters.
	 */
	public static Bitmap getBlackCellBottomSelected() {
		if (blackCellBottomSelected == null)
			blackCellBottomSelected = BleUtils.decodeBitmap(R.drawable.black_cell_bottom_selected, null);
		return blackCellBottomSelected;
	}
}
