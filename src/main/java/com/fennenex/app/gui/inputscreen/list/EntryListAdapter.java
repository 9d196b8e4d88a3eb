/*
 * Supplies the rows of an entry list. The constructor builds one InputItem for each visible fixed
 * field, chosen by AppSettings2 flags, and then one for each selected custom type. refresh fills
 * their values from the pending diary day, from a statistics day, or from a static cache shared by
 * all instances. getViewTypeCount must run before getItem or getItemViewType, because it builds
 * the position-to-item and position-to-type tables they read. getView lays out a top gap, a dated
 * header, the fixed items and a gap; when custom items exist it adds a header, those items and a
 * closing gap.
 */
package com.fennenex.app.gui.inputscreen.list;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import androidx.core.app.AppHelpers;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.fields.IconRowBase;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.app.gui.lib.fields.TitleSubtitleRow;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.measurement.LightReading;
import com.fennenex.lib.measurement.SensorInfo;
import com.fennenex.lib.measurement.SensorSlots;
import com.fennenex.lib.storage.DiaryStore;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.ProfileSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.UnitFormatter;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class EntryListAdapter implements ListAdapter {
	// common parameters
	private Context context;
	/**
	 * Shown in the top header after " - " and replaced on each refresh; it holds null until
	 * refresh runs.
	 */
	private String date;
	/**
	 * All items in display order: fixed ones at indices 0 to fixedCount - 1, then the custom ones.
	 */
	private Vector<InputItem> items;
	/**
	 * Number of fixed items, including the first row and the separator row; each one is exactly
	 * one list row.
	 */
	private int fixedCount;
	/**
	 * Number of custom items after the fixed ones; zero drops the custom header and closing gap
	 * from getCount.
	 */
	private int customCount;

	// view types
	private static Vector<InputItem> cachedItems = new Vector<InputItem>();
	/**
	 * -1 means the type tables are not built yet; getViewTypeCount builds them once and caches the
	 * count here.
	 */
	private int cachedViewTypeCount;
	/**
	 * Maps list positions of item rows to indices in items; gaps and headers have no entry, so
	 * getItem returns null for them.
	 */
	private Hashtable<Integer, Integer> positionToIndex;
	/**
	 * Maps each list position to a dense view type id; it stays null until getViewTypeCount runs,
	 * so getItemViewType depends on that call.
	 */
	private Hashtable<Integer, Integer> typeMap;

	/**
	 * The row last bound to the first item, kept so setFirstItemValue can change its text without
	 * a rebind.
	 */
	private KeyValueRow firstRowView;

	private Vector customItems;

	/**
	 * Two localized labels shared by every custom item of kind 3, created when the first such item
	 * is built.
	 */
	private Vector choiceOptions;

	/**
	 * The order of the blocks fixes the row order, and fixedCount must rise by one for each fixed
	 * item added so that it equals the index where custom items start.
	 */
	public EntryListAdapter(Context context) {
		this.context = context;
		this.cachedViewTypeCount = -1;
		this.items = new Vector<InputItem>();
		InputItem item;

		// The first row is always present; its value and selected index are set later by
		// setFirstItemValue.
		item = new InputItem();
		item.setItemType(-1412567295);
		item.setLabel(Localizer.getInstance(this.context).getText(this.context, "50"));
		item.setValue("");
		item.setUnit("");
		this.items.add(item);

		// blood glucose
		item = new InputItem();
		item.setId(1);
		item.setItemType(0);
		item.setLabel(Localizer.getInstance(this.context).getText(this.context, "234"));
		item.setNumeric(true);
		item.setUnit(ProfileSettings.getInstance(this.context).getBloodGlucoseUnit() == 0 ? "[mg/dl]" : "[mmol/l]");
		item.setInputMode((byte) 1);
		// state 3: back from this row's editor offers the reminder (NavigationBarActivity)
		item.setStatus((byte) 3);
		this.items.add(item);

		// The first row and the blood glucose row are always added, so the count starts at two.
		fixedCount = 2;

		// events
		if (AppSettings2.getInstance(this.context).isEreignisSichtbar()) {
			fixedCount += 1;
			item = new InputItem();
			item.setId(2);
			item.setItemType(1);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "43"));
			item.setUnit(Localizer.getInstance(this.context).getText(this.context, "43"));
			item.setInputMode((byte) 1);
			item.setMultiSelect(true);
			this.items.add(item);
		}

		// bread exchange
		if (AppSettings2.getInstance(this.context).isBeKheSichtbar()) {
			fixedCount += 1;
			item = new InputItem();
			item.setId(3);
			item.setItemType(0);
			item.setNumeric(true);
			String prefix;
			// The profile's exchange unit becomes label and unit only when it is enabled and
			// non-empty; otherwise both fall back to the same localized text.
			if (ProfileSettings.getInstance(this.context).isExchangeUnitEnabled() && ((prefix = ProfileSettings.getInstance(this.context).getExchangeUnit()).length() > 0)) {
				item.setLabel(prefix);
			} else {
				item.setLabel(Localizer.getInstance(this.context).getText(this.context, "240"));
				prefix = Localizer.getInstance(this.context).getText(this.context, "240");
			}
			item.setUnit(prefix);
			item.setInputMode((byte) 1);
			this.items.add(item);
		}

		// bolus insuline
		if (AppSettings2.getInstance(this.context).isBolusSichtbar()) {
			// separator
			fixedCount += 1;
			// The separator counts as a fixed item, so enabling this block adds two to fixedCount.
			item = new InputItem();
			item.setItemType(-286186283);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "5099"));
			item.setValue("");
			item.setUnit("");
			this.items.add(item);
			// item
			fixedCount += 1;
			item = new InputItem();
			item.setId(4);
			item.setItemType(0);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "45"));
			item.setUnit(Localizer.getInstance(this.context).getText(this.context, "45"));
			item.setInputMode((byte) 1);
			item.setNumeric(true);
			this.items.add(item);
		}

		// basal insuline
		if (AppSettings2.getInstance(this.context).isBasalSichtbar()) {
			fixedCount += 1;
			// item
			item = new InputItem();
			item.setId(5);
			item.setItemType(0);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "46"));
			item.setUnit(Localizer.getInstance(this.context).getText(this.context, "46"));
			item.setInputMode((byte) 1);
			item.setNumeric(true);
			this.items.add(item);
		}

		// blood pressure
		if (AppSettings2.getInstance(this.context).isBlutdruckSichtbar()) {
			fixedCount += 1;
			item = new InputItem();
			item.setId(6);
			item.setItemType(0);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "916"));
			item.setUnit("[mmHg]");
			item.setInputMode((byte) 1);
			item.setNumeric(true);
			this.items.add(item);
		}

		// sports
		if (AppSettings2.getInstance(this.context).isSportSichtbar()) {
			fixedCount += 1;
			item = new InputItem();
			item.setId(8);
			item.setItemType(1);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "246"));
			item.setUnit(Localizer.getInstance(this.context).getText(this.context, "246"));
			item.setInputMode((byte) 1);
			item.setNumeric(false);
			this.items.add(item);
		}

		// weight
		if (AppSettings2.getInstance(this.context).isGewichtSichtbar()) {
			fixedCount += 1;
			item = new InputItem();
			item.setId(9);
			item.setItemType(0);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "111"));
			item.setNumeric(true);
			item.setUnit(ProfileSettings.getInstance(this.context).isWeightInKg() ? "[kg]" : "[lbs]");
			item.setInputMode((byte) 0);
			this.items.add(item);
		}

		// remark
		if (AppSettings2.getInstance(this.context).isBemerkungSichtbar()) {
			fixedCount += 1;
			item = new InputItem();
			item.setId(7);
			item.setItemType(1);
			item.setMultiLine(true);
			item.setLabel(Localizer.getInstance(this.context).getText(this.context, "172"));
			item.setUnit(Localizer.getInstance(this.context).getText(this.context, "172"));
			item.setInputMode((byte) 0);
			this.items.add(item);
		}

		// picture
		if (AppSettings2.getInstance(this.context).isAttachmentSichtbar()) {
			fixedCount += 1;
			item = new InputItem();
			item.setId(11);
			item.setItemType(1);
			item.setMultiLine(false);
			item.setLabel("Foto");
			item.setUnit("");
			item.setInputMode((byte) 1);
			this.items.add(item);
		}

		// custom types
		this.customItems = UnitFormatter.getSelectedTypes(this.context);
		this.customCount = 0;
		for (int i = 0; i < this.customItems.size(); i++) {
			this.customCount += 1;
			SensorInfo sensorType = (SensorInfo) this.customItems.elementAt(i);
			item = new InputItem();
			item.setId(sensorType.getId());
			item.setItemType(sensorType.getKind());
			item.setCaption(sensorType.getName(), true);
			item.setUnit(sensorType.getName());
			item.setInputMode((byte) 1);
			if (sensorType.getKind() == 3) {
				// Created once and reused, so all kind-3 items share one options vector.
				if (this.choiceOptions == null) {
					this.choiceOptions = new Vector();
					this.choiceOptions.add(Localizer.getInstance(this.context).getText(this.context, "926"));
					this.choiceOptions.add(Localizer.getInstance(this.context).getText(this.context, "927"));
				}
				item.setOptions(this.choiceOptions);
			} else {
				if (sensorType.getKind() == 0) {
					item.setNumeric(true);
				}
				item.setOptions(sensorType.getTags());
			}
			this.items.add(item);
		}

		// index
		this.positionToIndex = new Hashtable<Integer, Integer>();
	}

	/**
	 * An item at index i is replaced by the cached item at the same index when one exists, so the
	 * cache is matched by position only and assumes the item order it was stored with. Uncached
	 * items are reloaded from the pending day of DiaryStore or from statsDay, and then the cache
	 * is overwritten with the current items.
	 */
	public void refresh(SensorSlots statsDay, String date, int firstItemValue) {
		SensorSlots modelDay = DiaryStore.getInstance(this.context).getPendingDay();
		// erneuerung
		for (int i = 0; i < this.items.size(); i++) {
			InputItem item = this.items.elementAt(i);
			// lade item aus cache wenn vorhanden
			InputItem cachedItem = ((cachedItems.size() <= i) ? null : (InputItem) cachedItems.elementAt(i));
			if (cachedItem != null) {
				// item aus cache uebernehmen
				this.items.setElementAt(cachedItem, i);
			} else {

				item.setModified(false);

				String s;
				// For items other than remark and weight, a data source of 0 reads the pending day
				// and any other value reads statsDay; a null day leaves stat null.
				LightReading stat;
				// Remark and weight are read from their own slots of the pending day instead of by
				// id lookup, and weight is formatted through UnitFormatter.
				if (item.getId() == 7) {
					// remark
					if((modelDay != null)&&(SensorSlots.getSlot7(modelDay) != null)){
						s = SensorSlots.getSlot7(modelDay).getValue();
					}else{
						s="";
					}
				} else if (item.getId() == 9) {
					// weight
					if((modelDay != null)&&(SensorSlots.getSlot9(modelDay) != null)){
						s = UnitFormatter.formatConverted(SensorSlots.getSlot9(modelDay).getValue(), 1, this.context);
					}else{
						s="";
					}
				} else {
					// hole aktuellen unit aus stats
					if (item.getDataSource() == 0) {
						// eingabe
						stat = ((modelDay == null) ? null : SensorSlots.findEntry(modelDay, item.getId()));
					} else {
						// statistik
						stat = ((statsDay == null) ? null : SensorSlots.findEntry(statsDay, item.getId()));
					}
					// nutze stat um wert zu laden
					if (stat != null) {
						// Option items store the index of the first option equal to the stored
						// text, ignoring case, or -1; continue skips setValue, so the value field
						// is left as it was.
						if (item.getItemType() == 2) {
							Vector options = item.getOptions();
							item.setSelectedIndex(-1);
							for (int j = 0; j < options.size(); j++) {
								if (((String) options.elementAt(j)).equalsIgnoreCase(stat.getValue())) {
									item.setSelectedIndex(j);
									break;
								}
							}
							continue;
						} else if (item.getItemType() == 3) {
							// Yes/no items map "1" to index 0, "0" to index 1 and anything else to
							// -1; a null value makes equals throw, which is caught and also gives
							// -1.
							try {
								if (stat.getValue().equals("1")) {
									item.setSelectedIndex(0);
								} else if (stat.getValue().equals("0")) {
									item.setSelectedIndex(1);
								} else {
									item.setSelectedIndex(-1);
								}
							} catch (Exception e) {
								item.setSelectedIndex(-1);
							}
							continue;
						} else {
							// Item id 8 keeps its stored text unconverted; other values pass
							// through UnitFormatter.convert with the reading's type.
							if (item.getId() == 8) {
								s = stat.getValue();
							} else {
								s = UnitFormatter.convert(stat.getValue(), stat.getType(), this.context);
							}
						}
					} else {
						// With no stored reading, option and yes/no items are reset to index -1
						// and other items to an empty value.
						if (item.getItemType() == 2) {
							item.setSelectedIndex(-1);
							continue;
						} else if (item.getItemType() == 3) {
							item.setSelectedIndex(-1);
							continue;
						} else {
							s = "";
						}
					}
				}

				item.setValue(s);
			}
		}

		// erneuere versorgung
		cachedItems.clear();
		// The cache now holds the same item objects as items, so later edits to them are seen by
		// the next refresh of any instance.
		cachedItems.addAll(this.items);
		this.date = date;

		// erneuere wert
		if (cachedItems.firstElement().getValue().length() == 0) {
			// Only an empty first-row value is replaced, so a value taken from the cache survives
			// the refresh.
			setFirstItemValue(firstItemValue);
		}
	}

	/**
	 * Empties the shared cache so that the next refresh of any instance reloads every item from
	 * the stores.
	 */
	public static void clearCachedItems() {
		cachedItems.clear();
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	/**
	 * Returns the live vector, so changes made through it show in the list and in the shared
	 * cache.
	 */
	public Vector getItems() {
		return this.items;
	}

	/**
	 * Returns the first item's selected index, which setFirstItemValue sets to its argument, or
	 * the cached item's index after a refresh.
	 */
	public int getFirstItemId() {
		return this.items.firstElement().getSelectedIndex();
	}

	/**
	 * Stores the id both as the first item's selected index and, formatted by AppHelpers.timeText,
	 * as its value, and updates the bound row in place when getView has already created one.
	 */
	public void setFirstItemValue(int itemId) {
		InputItem item = this.items.firstElement();
		item.setValue(AppHelpers.timeText(itemId, ((Context) (this.context))));
		item.setSelectedIndex(itemId);
		if (this.firstRowView != null) {
			this.firstRowView.setRightText(item.getValue());
			this.firstRowView.setContentDescription(item.getLabel() + ", " + item.getValue());
		}
	}

	@Override
	public int getCount() {
		// Two gaps and one header always exist, plus the fixed items; the custom section adds a
		// header and a closing gap only when it has items. For example, fixedCount 4 and
		// customCount 2 give 3 + 4 + 2 + 2 = 11 rows.
		int c = 3 + fixedCount;
		if (this.customCount > 0) {
			c += 2;
		}
		c += this.customCount;
		return c;
	}

	@Override
	public Object getItem(int position) {
		// Reads the table filled by getViewTypeCount; gaps and headers have no entry and yield
		// null.
		Integer index = this.positionToIndex.get(position);
		if (index == null) {
			return null;
		} else {
			return this.items.elementAt(index);
		}
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		// Unboxes the id built by getViewTypeCount; a position outside getCount has no entry, and
		// unboxing that null throws.
		return this.typeMap.get(position);
	}

	@Override
	public View getView(int position, View v, ViewGroup parent) {
		// Position 0 is the top gap; each branch reuses the recycled view only when it has the
		// needed class.
		if (position == 0) {
			BlankView view = null;
			if (v instanceof BlankView) {
				view = (BlankView) v;
			}
			if (view == null) {
				view = new BlankView(this.context);
			}
			view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.smallGap));
			return view;
		}

		// After the top gap and the header, pos indexes the fixed section, and pos equal to
		// fixedCount is the gap after it.
		int pos = position - 1;

		if (pos == 0) {
			TextBarLayout view = null;
			if (v instanceof TextBarLayout) {
				view = (TextBarLayout) v;
			}
			if (view == null) {
				view = new TextBarLayout(this.context);
			}

			view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.titleHeight));

			// The header shows the date stored by refresh, with a spoken form as content
			// description.
			view.setText(Localizer.getInstance(this.context).getText(this.context, "5424") + " - " + this.date);
			view.setContentDescription(Localizer.getInstance(this.context).getText(this.context, "5424") + ": " + AppHelpers.spokenDate(this.date));

			return view;
		}

		pos -= 1;

		if (pos == fixedCount) {
			BlankView view = null;
			if (v instanceof BlankView) {
				view = (BlankView) v;
			}
			if (view == null) {
				view = new BlankView(this.context);
			}
			view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.cellGap));
			return view;
		}

		if (pos < fixedCount) {
			IconRowBase view;
			InputItem item = this.items.elementAt(pos);
			String contentDescription;

			// The first row, numeric items and plain text items render as key-value rows; the
			// separator type renders as a text cell; every other type renders as a title with
			// subtitle.
			if ((item.getItemType() == 0) || ((item.getItemType() == 1) && (!item.isSubtitleStyle())) || (item.getItemType() == -1412567295)) {
				KeyValueRow keyValueRow;
				if ((v != null) && (v instanceof KeyValueRow)) {
					view = keyValueRow = (KeyValueRow) v;
				} else {
					view = keyValueRow = new KeyValueRow(this.context);
				}
				view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.titleHeight));
				keyValueRow.setLeftText(item.getLabel());
				keyValueRow.setRightHint(item.getUnit());
				if (item.getItemType() == -1412567295) {
					// Remembered so setFirstItemValue can update this row in place.
					this.firstRowView = keyValueRow;
					keyValueRow.setRightText(item.getValue());
					keyValueRow.setShowIcon(false);
					contentDescription = item.getLabel() + ", " + item.getValue();
				} else {
					if (item.getId() == 8) {
						// only the part before the first ';' in the cell
						String text = item.getValue();
						if (text.length() > 0) {
							int p = text.indexOf(';');
							if (p > -1) {
								text = text.substring(0, p);
							}
						}
						keyValueRow.setRightText(text);
						contentDescription = item.getLabel() + ", " + text;
					} else {
						keyValueRow.setRightText(item.getValue());
						keyValueRow.setShowIcon(true);
						contentDescription = item.getLabel() + ", " + item.getValue();
					}
				}
			} else if (item.getItemType() == -286186283) {
				TextCell sep;
				if ((v != null) && (v instanceof TextCell)) {
					view = sep = (TextCell) v;
				} else {
					view = sep = new TextCell(this.context);
				}
				view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.titleHeight));
				sep.setText(item.getLabel());
				contentDescription = item.getLabel();
			} else {
				TitleSubtitleRow titleSubtitleRow;
				if ((v != null) && (v instanceof TitleSubtitleRow)) {
					view = titleSubtitleRow = (TitleSubtitleRow) v;
				} else {
					view = titleSubtitleRow = new TitleSubtitleRow(this.context);
				}
				view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.titleHeight));
				String s;
				// Yes/no items show the label for index 0 or 1 and a localized placeholder
				// otherwise; option items show the selected option when the index is in range;
				// text items show their value and other types an empty subtitle.
				if (item.getItemType() == 3) {
					if (item.getSelectedIndex() == 0) {
						s = (String) item.getOptions().elementAt(0);
					} else if (item.getSelectedIndex() == 1) {
						s = (String) item.getOptions().elementAt(1);
					} else {
						s = Localizer.getInstance(context).getText(context, "5296");
					}
				} else if (item.getItemType() != 2) {
					if (item.getItemType() == 1) {
						s = item.getValue();
					} else {
						s = "";
					}
				} else {
					if ((item.getSelectedIndex() > -1) && (item.getSelectedIndex() < item.getOptions().size())) {
						s = (String) item.getOptions().elementAt(item.getSelectedIndex());
					} else {
						s = Localizer.getInstance(context).getText(context, "5296");
					}
				}
				titleSubtitleRow.setSubtitle(s);
				titleSubtitleRow.setTitle(item.getLabel());
				contentDescription = item.getLabel() + ", " + s;
			}
			view.setContentDescription(contentDescription);
			// The last row of the section gets icon type 3 and the others get 2.
			if (pos == (fixedCount - 1)) {
				view.setIconType(3);
			} else {
				view.setIconType(2);
			}
			return view;
		}

		// Skips the fixed rows and the gap after them, so pos 0 is now the custom header.
		pos -= (fixedCount + 1);

		// custom events
		if (pos == 0) {
			TextBarLayout view = null;
			if (v instanceof TextBarLayout) {
				view = (TextBarLayout) v;
			}
			if (view == null) {
				view = new TextBarLayout(this.context);
			}

			view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.titleHeight));

			view.setText(Localizer.getInstance(this.context).getText(this.context, "5078"));
			view.setContentDescription(Localizer.getInstance(this.context).getText(this.context, "5078"));

			return view;
		}

		// pos now indexes the custom items, and pos equal to customCount is the closing gap.
		pos -= 1;

		if (pos == this.customCount) {
			BlankView view = null;
			if (v instanceof BlankView) {
				view = (BlankView) v;
			}
			if (view == null) {
				view = new BlankView(this.context);
			}
			view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.cellGap));
			return view;
		}

		// Anything past the closing gap lies outside getCount and is rejected.
		if (pos >= this.customCount) {
			throw new RuntimeException();
		}

		// Custom items start right after the fixed ones in items.
		InputItem item = this.items.elementAt(fixedCount + pos);
		IconRowBase view;
		if ((item.getItemType() == 0) || ((item.getItemType() == 1) && (!item.isSubtitleStyle()))) {
			KeyValueRow keyValueRow;
			if ((v != null) && (v instanceof KeyValueRow)) {
				view = keyValueRow = (KeyValueRow) v;
			} else {
				view = keyValueRow = new KeyValueRow(this.context);
			}
			view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.titleHeight));
			// Custom key-value rows carry the item's id as their view id.
			view.setId(item.getId());
			keyValueRow.setLeftText(item.getLabel());
			keyValueRow.setRightText(item.getValue());
			keyValueRow.setRightHint(item.getUnit());
		} else {
			TitleSubtitleRow titleSubtitleRow;
			if ((v != null) && (v instanceof TitleSubtitleRow)) {
				view = titleSubtitleRow = (TitleSubtitleRow) v;
			} else {
				view = titleSubtitleRow = new TitleSubtitleRow(this.context);
			}
			view.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), (int) ButtonSizes.titleHeight));
			String s;
			if (item.getItemType() == 3) {
				if (item.getSelectedIndex() == 0) {
					s = (String) item.getOptions().elementAt(0);
				} else if (item.getSelectedIndex() == 1) {
					s = (String) item.getOptions().elementAt(1);
				} else {
					s = Localizer.getInstance(context).getText(context, "5296");
				}
				titleSubtitleRow.setSubtitle(s);
			} else if (item.getItemType() != 2) {
				if (item.getItemType() == 1) {
					s = item.getValue();
					titleSubtitleRow.setSubtitle(s);
				}
			} else {
				if ((item.getSelectedIndex() > -1) && (item.getSelectedIndex() < item.getOptions().size())) {
					s = (String) item.getOptions().elementAt(item.getSelectedIndex());
				} else {
					s = Localizer.getInstance(context).getText(context, "5296");
				}
				titleSubtitleRow.setSubtitle(s);
			}
			titleSubtitleRow.setTitle(item.getLabel());
		}
		if (pos == (customCount - 1)) {
			view.setIconType(3);
		} else {
			view.setIconType(2);
		}
		return view;
	}

	@Override
	public int getViewTypeCount() {
		// Builds both tables on the first call only; later calls return the cached count even if
		// items are replaced by refresh.
		if (this.cachedViewTypeCount == -1) {
			Enumeration<Integer> keys;
			Integer key;

			// COMPUTE TYPES
			this.positionToIndex.clear();
			this.typeMap = new Hashtable<Integer, Integer>();
			Hashtable<Integer, Integer> tmpTypeMap = new Hashtable<Integer, Integer>();

			// Top gap
			tmpTypeMap.put(0, 1);

			// Header
			tmpTypeMap.put(1, 2);

			// Raw types are 1 for gaps, 2 for headers, 3 for key-value style items and 4 for the
			// rest. Positions 0 and 1 are the top gap and header, so items start at 2, matching
			// the layout used by getView and getCount.
			int cc = 2;

			// BASIC STUFF
			for (int i = 0; i < fixedCount; i++) {
				InputItem item = this.items.elementAt(i);
				this.positionToIndex.put(cc, i);
				if ((item.getItemType() == 0) || ((item.getItemType() == 1) && (!item.isSubtitleStyle()))) {
					tmpTypeMap.put(cc++, 3);
				} else {
					tmpTypeMap.put(cc++, 4);
				}
			}

			// The gap after the fixed items, at position fixedCount + 2.
			tmpTypeMap.put(cc++, 1);

			if (this.customCount > 0) {
				// Header
				tmpTypeMap.put(cc++, 2);

				// CUSTOM TYPES
				for (int i = fixedCount; i < (fixedCount + customCount); i++) {
					InputItem item = this.items.elementAt(i);
					this.positionToIndex.put(cc, i);
					if ((item.getItemType() == 0) || ((item.getItemType() == 1) && (!item.isSubtitleStyle()))) {
						tmpTypeMap.put(cc++, 3);
					} else {
						tmpTypeMap.put(cc++, 4);
					}
				}

				// Gap
				tmpTypeMap.put(cc++, 1);
			}

			// RE ASSIGN IDS
			Collection<Integer> values = tmpTypeMap.values();
			// Raw types are renumbered into dense ids from 0 in the Hashtable's iteration order,
			// since ListView expects view types below the count; which raw type gets which id is
			// therefore not fixed.
			Iterator<Integer> it = values.iterator();
			Hashtable<Integer, Integer> idMap = new Hashtable<Integer, Integer>();
			int id = 0;
			Integer type;
			while (it.hasNext()) {
				type = it.next();
				if (!idMap.containsKey(type)) {
					idMap.put(type, id++);
				}
			}
			// Here this is four: gaps, headers and both item types, since the first row maps to 4
			// and the numeric blood glucose row to 3.
			this.cachedViewTypeCount = idMap.size();
			keys = tmpTypeMap.keys();
			while (keys.hasMoreElements()) {
				key = keys.nextElement();
				type = tmpTypeMap.get(key);
				this.typeMap.put(key, idMap.get(type));
			}

		}
		return this.cachedViewTypeCount;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		// Positions 0 and fixedCount + 2 are the first two gaps, and fixedCount + 4 + customCount
		// is the closing custom gap; for example, fixedCount 4 and customCount 2 disable positions
		// 0, 6 and 10. Headers stay enabled.
		if ((position == 0) || (position == (fixedCount + 2))) {
			return false;
		} else if (position == ((fixedCount + 4) + this.customCount)) {
			return false;
		}
		return true;
	}

	/**
	 * Observers are not stored, so the adapter never notifies the list of changes.
	 */
	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}
}
