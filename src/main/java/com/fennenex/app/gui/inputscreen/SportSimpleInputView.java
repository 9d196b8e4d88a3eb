/*
 * Edits one input item as a single free-text field, backed by a list of texts stored earlier for
 * that item. Static setters supply the item, the summary row and the title; the item must be set
 * before construction, since the constructor reads whether it is numeric. onShow copies the item's
 * value into the field and rebuilds the list, and onHide writes the field back and updates the
 * stored records. Checking a row copies its label into the field, and long-pressing a row offers
 * to delete its record.
 */
package com.fennenex.app.gui.inputscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.ads.AdBannerView;
import com.fennenex.lib.ads.BannerAd;
import com.fennenex.lib.ads.BannerManager;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.items.SelectionListener;
import com.fennenex.lib.measurement.LabeledCounter;
import com.fennenex.lib.storage.RecordStore;
import com.fennenex.lib.text.Localizer;

import com.fennenex.lib.BleUtils;

import java.util.Vector;

/**
 * Displays a screen with a table of user input.
 */
public class SportSimpleInputView extends NavigationScreen implements
		SelectionListener, TextView.OnEditorActionListener, View.OnFocusChangeListener,
		AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener, View.OnKeyListener,
		View.OnClickListener {

	private NavigationBarActivity activity;
	/**
	 * Shared by all instances and read in the constructor, so setCurrentItem must come first;
	 * onShow also throws when it is null.
	 */
	private static InputItem currentItem;
	private InputCell primaryField;
	private static KeyValueRow summaryView;
	/**
	 * Used for the activity title in the constructor and by getTitle.
	 */
	private static String screenTitle;
	private final static int padding = (int)(10.0f * BleUtils.getDisplayMetrics().density);
	/**
	 * The list starts 70 dp below the padding, since only one field sits above it; at density 2.0
	 * that is 20 + 140 = 160 px.
	 */
	private final static int listTop = padding + (int)(70.0f * BleUtils.getDisplayMetrics().density);
	private ItemListView table;
	private CheckCell selectedRow;
	private NavItemConfig navBar;
	private BannerAd adView;
	
	public SportSimpleInputView(NavigationBarActivity activity) {
		super(activity);
		
		this.activity = activity;
		
		this.navBar = new NavItemConfig();
		this.navBar.setEnabled(false);
		this.navBar.setLeftClickListener(null);
		if(AppSettings2.getInstance(this.activity).isBlindMode()) {
			this.navBar.setVisible(true);
			this.navBar.setRightClickListener(this);
			this.navBar.setLabelResId(1);
			this.navBar.setDescription(
					Localizer.getInstance(this.activity).getText(this.activity, "174"));
		}else {
			this.navBar.setVisible(false);
		}
		
		// The second argument follows the item's numeric flag.
		primaryField = new InputCell(this.activity, currentItem.isNumeric(), false);
		primaryField.setIconType(4);
		primaryField.setKeyListener(this);
		
		addView(primaryField);
		
		this.activity.setTitle(screenTitle);
	}
	
	/**
	 * Replaces the list view with one built from the records stored under the item's id, with all
	 * rows unchecked; unlike SportInputView no descriptions are added. A null result leaves the
	 * list empty.
	 */
	private void reloadTable() {
		if(table!=null) {
			removeView(table);
		}

		table = new ItemListView(activity, false, true, this);
		table.setOnItemLongClickListener(this);
		
		Vector data = RecordStore.getInstance(activity).getRecords(currentItem.getId());
		
		if(data!=null) {
			
			Vector labels = new Vector();
			
			for(int i=0; i<data.size(); i++) labels.add((((LabeledCounter)data.elementAt(i)).getLabel()));
			
			Vector boxes = new Vector();
			for(int i=0; i<labels.size(); i++) boxes.add(Boolean.FALSE);
			
			table.addGroup(labels);
			table.addSelectionGroup(boxes);
		}
		
		addView(table);
		table.requestFocus();
	}
	
	public static void setCurrentItem(InputItem currentItem) { SportSimpleInputView.currentItem = currentItem; }
	
	public static void setSummaryView(KeyValueRow summaryView) { SportSimpleInputView.summaryView = summaryView; }
	
	public static void setScreenTitle(String screenTitle) { SportSimpleInputView.screenTitle = screenTitle; }

	/**
	 * Checking a row puts its label into the field; unchecking changes nothing.
	 */
	@Override
	public void onSelected(CheckCell cell, boolean isSelected) {
		if(isSelected) {
			primaryField.setText(cell.getText());
			table.requestFocus();
		}
	}
	
	@Override
	public void onShow() {
		// In app modes 4 and 3 the banner is removed and adView cleared, which gives the list the
		// full height in measure and layout.
		if ((AppSettings2.getInstance(activity).getAppMode() == 4)
				|| (AppSettings2.getInstance(activity).getAppMode() == 3)) {
			adView = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this,
					false);
			// Just hide it
			if (adView != null) {
				removeView(((AdBannerView) adView).getView());
				adView = null;
			}
		} else {
			adView = BannerManager.getInstance(activity).loadBanner(activity, LayoutSizes.rowHeight, this,
					true);
			addView(((AdBannerView) adView).getView());
		}
		
		if(currentItem==null) throw new RuntimeException();
		
		// The stored value is shown as it is, with no splitting into parts.
		String text = currentItem.getValue();
		primaryField.setText(text);
		primaryField.setHint(currentItem.getCaption());

		primaryField.getEditText().requestFocus();
		primaryField.getEditText().setOnEditorActionListener(this);
		primaryField.getEditText().clearFocus();
		// The focus listener is attached here, on each show, and drives the soft keyboard in
		// onFocusChange.
		primaryField.getEditText().setOnFocusChangeListener(this);
		
		reloadTable();
	}

	/**
	 * The first checked row decides the update: a text that differs from its label renames that
	 * record, and a matching text raises its count and sets the item. With no row checked, a text
	 * that differs ignoring case becomes the new value and is added as a record, while an
	 * unchanged text stores nothing. There is no separate case for an empty text.
	 */
	@Override
	public void onHide() {
		Vector boxes = table.getGroupSelection(0);
		int index = 0;
		// index ends at the first checked row, or at boxes.size() when none is checked.
		if((boxes!=null)) for(index=0; index<boxes.size(); index++) {
			if(((Boolean)boxes.elementAt(index)).booleanValue()) break;
		}
		
		if((boxes!=null) && (index<boxes.size())) {
			Vector names = table.getGroupItems(0);
			String value = primaryField.getText().toString();
			
			// If the text differs from the checked label, the record is renamed. If it matches,
			// the record's use count is raised, and the item takes the text.
			if(value.compareTo((String)names.elementAt(index))!=0) {
				// The item is updated only on a case-insensitive change, but the record is renamed
				// either way; with label "run" and text "Run" the record is renamed, and the item
				// stays as it is when its value is already "run".
				if(currentItem.getValue().compareToIgnoreCase(value)!=0) {
					currentItem.setModified(true);
					currentItem.setValue(value);
					summaryView.setRightText(currentItem.getValue());
				}
				RecordStore.getInstance(activity).renameRecord(currentItem.getId(), value, index, activity);
			}
			else {
				currentItem.setModified(true);
				currentItem.setValue(primaryField.getText().toString());
				summaryView.setRightText(currentItem.getValue());
				
				RecordStore.getInstance(activity).incrementRecord(currentItem.getId(), index, activity);
			}
		}else {
			String value = primaryField.getText().toString();
			
			if(currentItem.getValue().compareToIgnoreCase(value)!=0) {
				currentItem.setModified(true);
				currentItem.setValue(value);
				summaryView.setRightText(currentItem.getValue());
				
				RecordStore.getInstance(activity).addRecord(
						currentItem.getId(), value, activity);
			}
		}
	}
	
	/**
	 * Answers the delete confirmation from onItemLongClick; on the positive button the
	 * long-pressed row's record is removed and the list rebuilt.
	 */
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			RecordStore.getInstance(activity).removeRecordByName(selectedRow.getText(), currentItem.getId(), activity);
			reloadTable();
		}
	}
	
	@Override
	public void onClick(View arg0) {
		// Reached only in blind mode, where the constructor registers this as the right navigation
		// listener.
		if ((arg0==activity.getContentView().getRightButton())) activity.handleBackPress();
	}
	
	@Override
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
		// Enter or IME done hides the soft keyboard, sets result code 2 and finishes the activity;
		// returning false leaves the event unconsumed.
		if(((arg2!=null) && (arg2.getKeyCode()==KeyEvent.KEYCODE_ENTER)) || (arg1==EditorInfo.IME_ACTION_DONE)) {
			InputMethodManager imm = (android.view.inputmethod.InputMethodManager)activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(findFocus().getApplicationWindowToken(), 0);
			Intent returnIntent = new Intent();
			activity.setResult(2, returnIntent);
			this.activity.finish();
		}
		return false;
	}
	
	@Override
	public void onFocusChange(View arg0, boolean hasFocus) {
		// Only the field has this listener, so gaining focus forces the soft keyboard up and
		// losing it hides the keyboard.
		if(hasFocus) {
			InputMethodManager imm = (android.view.inputmethod.InputMethodManager)activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.showSoftInput(findFocus(), InputMethodManager.SHOW_FORCED);
		}else {
			InputMethodManager imm = (android.view.inputmethod.InputMethodManager)activity.getSystemService(
					Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(primaryField.getEditText().getApplicationWindowToken(), 0);
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
		// Only CheckCell rows can be deleted; the row is kept for the dialog callback, and true
		// consumes the long press.
		if(arg1 instanceof CheckCell) {
			selectedRow = (CheckCell)arg1;
			AlertManager.queueConfirmAlert(selectedRow.getText(), 
					Localizer.getInstance(activity).formatOne(activity, "244", ""), this);
			return true;
		}
		else return false;
	}
	
	@Override
	public boolean onKey(View arg0, int arg1, KeyEvent arg2) {
		// Consumes Enter only in landscape orientation.
		return ((arg1==KeyEvent.KEYCODE_ENTER) && (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE));
	}

	/**
	 * The field sits from padding to padding + titleHeight, and the list runs from listTop to the
	 * bottom, one rowHeight shorter when the banner takes the bottom row.
	 */
	@Override
	protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
		// The layout is applied on every pass; the primary field gets the same bounds with or
		// without a banner.
		{
			if (adView != null) {
				primaryField.layout(0, padding, arg3 - arg1, padding	+ ButtonSizes.titleHeight);
				table.layout(0, listTop, arg3 - arg1, arg4 - arg2 - LayoutSizes.rowHeight);
				((AdBannerView) adView).layoutAd(0, arg4 - arg2
						- LayoutSizes.rowHeight, arg3 - arg1, arg4 - arg2);
			} else {
				primaryField.layout(0, padding, arg3 - arg1, padding	+ ButtonSizes.titleHeight);
				table.layout(0, listTop, arg3 - arg1, arg4 - arg2);
			}
		}
	}
	
	@Override
	protected void onMeasure(int arg0, int arg1) {
		int width = MeasureSpec.getSize(arg0);
		int height = MeasureSpec.getSize(arg1);

		// With height 800, listTop 160 and rowHeight 100, the list is measured at 540 with a
		// banner and at 640 without.
		if (adView != null) {
			primaryField.measure(width, ButtonSizes.titleHeight);
			table.measure(width, height - listTop - LayoutSizes.rowHeight);
			((AdBannerView) adView).measureAd(width, LayoutSizes.rowHeight);
		} else {
			primaryField.measure(width, ButtonSizes.titleHeight);
			table.measure(width, height - listTop);
		}
		
		setMeasuredDimension(width, height);
	}

	@Override
	public NavItemConfig getNavigationItem() {
		return this.navBar;
	}

	@Override
	public String getTitle() {
		return screenTitle;
	}

	/**
	 * Re-adding the field moves it to the end of the child list.
	 */
	@Override
	public void onRefresh() {
		removeView(primaryField);
		addView(primaryField);
	}
}
