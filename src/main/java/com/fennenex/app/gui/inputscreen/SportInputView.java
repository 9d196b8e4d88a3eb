/*
 * Edits one input item as a name, a value and a sign, backed by a list of names stored earlier for
 * that item. Static setters supply the item, the summary row and the title before the screen is
 * built and shown. onShow splits the item's stored value into the three fields and rebuilds the
 * list from RecordStore, and onHide joins the fields back into one string and updates the records.
 * Checking a list row copies its label into the name field, and long-pressing a row offers to
 * delete its record. Without a physical keyboard, an on-screen number pad appears at the bottom
 * while the value field has focus.
 */
package com.fennenex.app.gui.inputscreen;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.text.method.TextKeyListener;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.dimens.LayoutSizes;
import com.fennenex.app.gui.lib.AlertManager;
import com.fennenex.app.gui.lib.NumPadView;
import com.fennenex.app.gui.lib.NumericKeyListener;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.SpinnerCell;
import com.fennenex.app.gui.lib.grouplist.ItemListView;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;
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
public class SportInputView extends NavigationScreen 
		implements SelectionListener, TextView.OnEditorActionListener, View.OnFocusChangeListener,
		AdapterView.OnItemLongClickListener, DialogInterface.OnClickListener, View.OnKeyListener,
		View.OnClickListener {

	/**
	 * Shared by all instances; setCurrentItem must run before onShow, which throws a
	 * RuntimeException when this is still null.
	 */
	private static InputItem currentItem;
	
	/**
	 * Static, so each constructor replaces these and every instance refers to the fields of the
	 * most recently built screen.
	 */
	private static InputCell primaryField;
	private static InputCell secondaryField;
	private static KeyValueRow summaryView;
	/**
	 * Read by the constructor for the activity title and by getTitle, so setScreenTitle has to be
	 * called before construction.
	 */
	private static String screenTitle;
	private static SpinnerCell signSelector;
	
	/**
	 * Ten density-independent pixels; at density 2.0 this is 20 px.
	 */
	private final static int padding = (int)(10.0f * BleUtils.getDisplayMetrics().density);
	/**
	 * Top edge of the list, 160 dp below the padding; at density 2.0 it is 20 + 320 = 340 px.
	 */
	private final static int listTop = padding + (int)(160.0f * BleUtils.getDisplayMetrics().density);
	
	private ItemListView table;
	private CheckCell selectedRow;
	private NavigationBarActivity activity;
	private NavItemConfig navBar;
	private NumPadView keyboard; 
	private NumericKeyListener keyboardListener;
	private BannerAd adView;
	
	/**
	 * In blind mode the navigation item is shown with a right-hand action that goes back through
	 * onClick(View); otherwise the item is hidden.
	 */
	public SportInputView(NavigationBarActivity activity) {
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
		
		primaryField = new InputCell(this.activity, false, false);
		primaryField.setIconType(1);
		primaryField.setKeyListener(this);
		
		// The second flag is set only when no hardware keyboard exists, the same case in which the
		// number pad below is built.
		secondaryField = new InputCell(this.activity,
				!UnitFormatter.hasPhysicalKeyboard(), false);
		secondaryField.setIconType(2);
		secondaryField.setKeyListener(this);
		
		signSelector = new SpinnerCell(this.activity, new String[] {"-", "o", "+"});
		signSelector.setIconType(3);
		
		// The number pad types into the value field, and the focus listeners are attached only
		// here, so onFocusChange can add and remove the pad.
		if(!UnitFormatter.hasPhysicalKeyboard()) {
			this.keyboardListener = new NumericKeyListener(this.activity);
			this.keyboard = new NumPadView(this.activity);
			this.keyboard.setOnKeyboardActionListener(this.keyboardListener);
			this.keyboardListener.setEditText(secondaryField.getEditText());
			this.keyboardListener.setInputLocked(true);
			
			primaryField.getEditText().setOnFocusChangeListener(this);
			secondaryField.getEditText().setOnFocusChangeListener(this);
		}
				
		addView(primaryField);
		addView(secondaryField);
		addView(signSelector);
		
		this.activity.setTitle(screenTitle);
	}
	
	/**
	 * Discards the old list view and builds a new one from the records stored under the item's id,
	 * with every row unchecked; called on each show and after a deletion. When getRecords returns
	 * null the list is added empty.
	 */
	private void reloadTable() {
		
		Log.e("SportView", "loadTableData start");
		
		if(table!=null) {
			removeView(table);
		}
		
		table = new ItemListView(activity, false, true, this);
		table.setOnItemLongClickListener(this);
		
		Vector data = RecordStore.getInstance(activity).getRecords(currentItem.getId());
		
		if(data!=null) {
			Vector labels = new Vector();
			
			for(int i=0; i<data.size(); i++) labels.add(((LabeledCounter)data.elementAt(i)).getLabel());
			
			Vector boxes = new Vector();
			for(int i=0; i<labels.size(); i++) boxes.add(Boolean.FALSE);
			
			Vector files = new Vector();
			// Descriptions use the same labels as the rows.
			for(int i=0; i<data.size(); i++) files.add(((LabeledCounter)data.elementAt(i)).getLabel());
			
			table.addGroup(labels);
			table.addSelectionGroup(boxes);
			table.addDescriptions(files);
		}
		
		addView(table);
		table.requestFocus();
		Log.e("SportView", "loadTableData end");
	}
	
	public static void setCurrentItem(InputItem currentItem) { SportInputView.currentItem = currentItem; }
	
	public static void setSummaryView(KeyValueRow summaryView) { SportInputView.summaryView = summaryView; }
	
	public static void setScreenTitle(String screenTitle) { SportInputView.screenTitle = screenTitle; }
	
	/**
	 * Checking a row copies its label into the name field; unchecking leaves the field as it is.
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
		// In app modes 4 and 3 any banner is removed and adView cleared, so onMeasure and onLayout
		// give the list the full height; otherwise the banner view is added and one row height is
		// kept for it at the bottom.
		if ((AppSettings2.getInstance(activity).getAppMode() == 4) ||
				(AppSettings2.getInstance(activity).getAppMode() == 3)) {
			adView = BannerManager.getInstance(activity).loadBanner(activity,
					LayoutSizes.rowHeight, this, false);
			// Just hide them
			if (adView != null) {
				removeView(((AdBannerView) adView).getView());
				adView = null;
			}
		} else {
			adView = BannerManager.getInstance(activity).loadBanner(activity,
					LayoutSizes.rowHeight, this, true);
			addView(((AdBannerView) adView).getView());
		}
		
		if(currentItem==null) throw new RuntimeException();
		
		String text = currentItem.getValue();
		
		// stored as "name;value;sign"
		String[] fields;
		// Only a three-part value is parsed; for example "Run;5;+" sets Run and 5 and selects sign
		// index 2. Anything else, including an empty value, resets the fields with the sign at the
		// middle index.
		if(text.length()>0 && (fields = text.split(";")).length==3) {
			// A value such as ";5;-" has an empty name, so the name field is cleared rather than
			// set.
			if(fields[0].length()==0) {
				TextKeyListener.clear(primaryField.getEditText().getText());
			}
			else primaryField.setText(fields[0]);
			secondaryField.setText(fields[1]);
			if(fields[2].equals("-")) {
				signSelector.setSelectedIndex(0);
			}
			else if(fields[2].equals("+")) signSelector.setSelectedIndex(2);
			else signSelector.setSelectedIndex(1);
		}
		else {
			TextKeyListener.clear(primaryField.getEditText().getText());
			secondaryField.setText("");
			signSelector.setSelectedIndex(1);
		}
		
		primaryField.setHint(currentItem.getCaption());
		secondaryField.setHint(Localizer.getInstance(activity).getText(activity, "247"));
		
		primaryField.getEditText().requestFocus();
		primaryField.getEditText().setOnEditorActionListener(this);
		primaryField.getEditText().clearFocus();
		
		reloadTable();
	}

	/**
	 * Rebuilds the stored value as name;value;sign, with any ';' in the inputs turned into ',' so
	 * onShow can split it back into three parts; name Run, value 5 and sign index 0 give
	 * "Run;5;-". The first checked row, if any, decides between renaming and counting that record;
	 * with no row checked a changed value adds a new record. An empty name clears the item in both
	 * cases.
	 */
	@Override
	public void onHide() {
		Vector boxes = table.getGroupSelection(0);
		int index = 0; 
		// After the loop index is the first checked row, or boxes.size() when none is checked;
		// boxes [false, true, false] give 1.
		if((boxes!=null)) for(index=0; index<boxes.size(); index++) {
			if(((Boolean)boxes.elementAt(index)).booleanValue()) break;
		}
		
		String textName = primaryField.getText().toString();
		
		if(textName.indexOf(';')>-1) textName = textName.replaceAll(";", ",");
		
		String textValue = secondaryField.getText();
		if(textValue.indexOf(';')>-1) textValue = textValue.replaceAll(";", ",");
		
		String value = textName + ";" + textValue + ";";
		
		if(signSelector.getSelectedIndex()==0) value = BleUtils.newBuilder(value).append("-").toString();
		else value = BleUtils.newBuilder(value).append((signSelector.getSelectedIndex()==2)? "+" : "o").toString();
		
		if((boxes!=null) && (index<boxes.size())) {
			if(textName.length()!=0) {
				// When a row is checked and the name differs from its label, the record is
				// renamed. When the name matches the label, the record's use count is raised, and the
				// item takes the value.
				if(textName.compareTo((String)table.getGroupItems(0).elementAt(index))!=0) {
					// The item value is replaced only when it differs ignoring case, but the
					// record is renamed either way.
					if(currentItem.getValue().compareToIgnoreCase(value)!=0) {
						currentItem.setModified(true);
						currentItem.setValue(value);
						summaryView.setRightText(textName);
					}
					RecordStore.getInstance(activity).renameRecord(currentItem.getId(), 
							textName, index, activity);
				}
				else {
					currentItem.setModified(true);
					currentItem.setValue(value);
					summaryView.setRightText(textName);
					RecordStore.getInstance(activity).incrementRecord(
							currentItem.getId(), index, activity);
				}
			}
			else {
				currentItem.setModified(true);
				currentItem.setValue("");
				summaryView.setRightText("");
			}
		}else {
			if(textName.length()!=0) {
				// Nothing is stored when the new value equals the old one ignoring case, so
				// closing without edits adds no record.
				if(currentItem.getValue().compareToIgnoreCase(value)!=0) {
					currentItem.setModified(true);
					currentItem.setValue(value);
					summaryView.setRightText(textName);
					
					RecordStore.getInstance(activity).addRecord(
							currentItem.getId(), textName, activity);
				}
			}
			else {
				currentItem.setModified(true);
				currentItem.setValue("");
				summaryView.setRightText("");
			}
		}
		
		// Joins the summary row's left and right text with "; " as its accessibility description.
		summaryView.setContentDescription(summaryView.getLeftText() + "; " + summaryView.getRightText());
	}
	
	/**
	 * Answers the confirmation queued by onItemLongClick; on the positive button the record named
	 * by the long-pressed row is removed and the list rebuilt.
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
		// Registered only in blind mode, where the right navigation button acts as back.
		if ((arg0==activity.getContentView().getRightButton())) activity.handleBackPress();
	}
	
	@Override
	public boolean onEditorAction(TextView arg0, int arg1, KeyEvent arg2) {
		// Either a hardware Enter key event or the IME done action hides the soft keyboard, sets
		// result code 2 and finishes the activity; returning false leaves the event unconsumed.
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
		// The name field uses the system soft keyboard, forced up when it gains focus and hidden
		// when it loses it; the value field instead adds or removes the number pad view.
		if(arg0==primaryField.getEditText()) {
			if(hasFocus) {
				InputMethodManager imm = (android.view.inputmethod.InputMethodManager)activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.showSoftInput(findFocus(), InputMethodManager.SHOW_FORCED);
			}else {
				InputMethodManager imm = (android.view.inputmethod.InputMethodManager)activity.getSystemService(
						Context.INPUT_METHOD_SERVICE);
				imm.hideSoftInputFromWindow(primaryField.getEditText().getApplicationWindowToken(), 0);
			}
		}else {
			if(keyboard!=null) {
				if(hasFocus) addView(keyboard);
				else removeView(keyboard);
			}
		}
	}
	
	@Override
	public boolean onItemLongClick(AdapterView arg0, View arg1, int arg2, long arg3) {
		// Only CheckCell rows can be deleted; the row is kept in selectedRow for the dialog
		// callback, and returning true consumes the long press.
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
		// Consumes Enter only in landscape; in portrait the key passes on to the field.
		return ((arg1==KeyEvent.KEYCODE_ENTER) && (getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE));
	}
	
	/**
	 * Stacks the three fields from padding down, each titleHeight tall, so with padding 20 and
	 * titleHeight 60 they take 20-80, 80-140 and 140-200. The list runs from listTop to the
	 * bottom, less one rowHeight when a banner is shown, and the pad is pinned to the bottom edge
	 * over the list's lower part.
	 */
	@Override
	protected void onLayout(boolean arg0, int arg1, int arg2, int arg3, int arg4) {
		Log.e("SportView", "onLayout start");
		// Children are placed on every pass, so a child added without a size or position change
		// still gets its bounds.
		{
			primaryField.layout(0, padding, arg3-arg1, padding+ButtonSizes.titleHeight);
			secondaryField.layout(0, padding+ButtonSizes.titleHeight, arg3-arg1, padding+2*ButtonSizes.titleHeight);
			signSelector.layout(0, padding+2*ButtonSizes.titleHeight, arg3-arg1, padding+3*ButtonSizes.titleHeight);
			Log.e("SportView", "onLayout 0");
			if (adView != null) {
				table.layout(0, listTop, arg3 - arg1, arg4 - arg2-LayoutSizes.rowHeight);
				((AdBannerView) adView).layoutAd(0, arg4 - arg2-LayoutSizes.rowHeight, arg3 - arg1, arg4 - arg2);
			} else {
				table.layout(0, listTop, arg3 - arg1, arg4 - arg2);
			}
			Log.e("SportView", "onLayout 1");
			// Pad height depends on orientation, using the same rule as onMeasure.
			int height = (getResources().getConfiguration().orientation ==
					Configuration.ORIENTATION_LANDSCAPE)?
							NumPadView.landscapePadHeight : NumPadView.portraitPadHeight;
			Log.e("SportView", "onLayout 2");
			if(keyboard!=null) keyboard.layout(0, arg4-arg2-height, arg3-arg1, arg4-arg2);
		}
		
		Log.e("SportView", "onLayout end");
	}

	@Override
	protected void onMeasure(int arg0, int arg1) {
		Log.e("SportView", "onMeasure start");
		int width = MeasureSpec.getSize(arg0);
		int height = MeasureSpec.getSize(arg1);

		int keyboardHeight = (getResources().getConfiguration().orientation ==
				Configuration.ORIENTATION_LANDSCAPE)? NumPadView.landscapePadHeight : NumPadView.portraitPadHeight;
		if (keyboard != null)
			keyboard.measure(width, keyboardHeight);
		
		primaryField.measure(width, ButtonSizes.titleHeight);
		secondaryField.measure(width, ButtonSizes.titleHeight);
		signSelector.measure(width, ButtonSizes.titleHeight);
		
		// The list height leaves out listTop and, with a banner, one rowHeight; height 1000,
		// listTop 340 and rowHeight 100 give 560.
		if (adView != null) {
			table.measure(width, height - listTop - LayoutSizes.rowHeight);
			((AdBannerView) adView).measureAd(width, LayoutSizes.rowHeight);
		} else {
			table.measure(width, height - listTop);
		}
		
		setMeasuredDimension(width, height);
		
		Log.e("SportView", "onMeasure end");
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
	 * Removing and re-adding the sign selector moves it to the end of the child list.
	 */
	@Override
	public void onRefresh() {
		removeView(signSelector);
		addView(signSelector);
	}
}
