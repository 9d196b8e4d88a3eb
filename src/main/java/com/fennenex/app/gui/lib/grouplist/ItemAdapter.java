/*
 * Flattens sections, each an optional header plus items, into list positions and builds a fresh
 * row view for each position from the item's type. getCount and getIndexPair walk the sections the
 * same way: one top spacer, then per section its header if set, its items and an end spacer;
 * getItem, getView and isEnabled all go through getIndexPair. Every change to headers or items
 * notifies the registered observers so the list asks for its rows again. headers and sections are
 * parallel vectors that section() and clearItems keep at the same length.
 */
package com.fennenex.app.gui.lib.grouplist;

import android.app.Activity;
import android.content.Context;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListAdapter;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.NumericKeyListener;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.ClickableRow;
import com.fennenex.app.gui.lib.fields.IconLabelRow;
import com.fennenex.app.gui.lib.fields.IconRowBase;
import com.fennenex.app.gui.lib.fields.InputFormView;
import com.fennenex.app.gui.lib.fields.SplitTextRow;
import com.fennenex.app.gui.lib.fields.SummaryRowView;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.app.gui.lib.fields.TextCell;
import com.fennenex.app.gui.lib.fields.ThreeLineTextRow;
import com.fennenex.app.gui.lib.fields.TitleSubtitleRow;
import com.fennenex.app.gui.lib.fields.TwoLineTextRow;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.items.ArrayItem;
import com.fennenex.lib.items.ButtonItem;
import com.fennenex.lib.items.DetailItem;
import com.fennenex.lib.items.IndexPair;
import com.fennenex.lib.items.Item;
import com.fennenex.lib.items.LabelItem;
import com.fennenex.lib.items.MixedItem;
import com.fennenex.lib.items.PairItem;
import com.fennenex.lib.items.TextItem;
import com.fennenex.lib.items.ThreeFieldItem;
import com.fennenex.lib.items.ThreeValueItem;

import java.util.Vector;

/**
 * List adapter over Item objects in sections. Row 0 is a top spacer; each section then gets its
 * header row (if one was added), one row per item and an end spacer. Headers are given to the
 * sections in the order they are added.
 */
public class ItemAdapter implements ListAdapter {

	private Context context;

	/**
	 * One entry per section, null when that section has no header.
	 */
	private Vector headers = new Vector();

	/**
	 * Each element is a Vector of the section's Items.
	 */
	private Vector sections = new Vector();

	private NumericKeyListener keyListener;

	private DataSetObservable observers = new DataSetObservable();

	public ItemAdapter(Context context) {
		this.context = context;
	}

	/**
	 * Grows both vectors together up to index, so headers.elementAt(i) exists for every section;
	 * asking for section 3 of an empty adapter makes four empty sections, each of which still adds
	 * an end spacer row.
	 */
	private Vector section(int index) {
		while (this.sections.size() <= index) {
			this.sections.add(new Vector());
			this.headers.add(null);
		}
		return (Vector) this.sections.elementAt(index);
	}

	/**
	 * Sets the header of the next section that has none: a LabelItem or TextItem shows as a
	 * TextBarLayout, a ButtonItem as a ClickableRow.
	 */
	public void addHeader(Item header) {
		// Finds the first section without a header; if all have one, index equals the size and
		// section() appends a new one. With headers [A, null] the new header goes to section 1,
		// whatever section the caller has been filling.
		int index = 0;
		while (index < this.headers.size() && this.headers.elementAt(index) != null) {
			index++;
		}
		section(index);
		this.headers.setElementAt(header, index);
		this.observers.notifyChanged();
	}

	public void addItem(Item item, int section) {
		// Missing sections up to this number are created empty.
		section(section).add(item);
		this.observers.notifyChanged();
	}

	public void clearItems() {
		// Both are cleared together to stay parallel.
		this.headers.clear();
		this.sections.clear();
		this.observers.notifyChanged();
	}

	public void refreshItems() {
		// For items changed in place: observers are told so the rows are rebuilt.
		this.observers.notifyChanged();
	}

	/**
	 * The listener handed to the input rows of DetailItems.
	 */
	public void setKeyListener(NumericKeyListener keyListener) {
		this.keyListener = keyListener;
	}

	/**
	 * Maps a list position to (section, index in section); spacers give (-1, -1) and headers
	 * (section, -1).
	 */
	public IndexPair getIndexPair(int position) {
		IndexPair pair = new IndexPair();
		// Steps past the top spacer. With section 0 holding a header and two items and section 1
		// one item without header, positions run 1 header, 2 and 3 items, 4 spacer, 5 item of
		// section 1, 6 spacer.
		position--;
		for (int i = 0; i < this.sections.size() && position >= 0; i++) {
			if (this.headers.elementAt(i) != null) {
				if (position == 0) {
					pair.setStart(i);
					return pair;
				}
				position--;
			}
			int size = ((Vector) this.sections.elementAt(i)).size();
			// Otherwise the section's items and its end spacer are skipped; for position 4 above,
			// 3 drops to 2 after the header, is not below size 2 and falls to -1, ending the loop.
			if (position < size) {
				pair.setStart(i);
				pair.setEnd(position);
				return pair;
			}
			// items and the end spacer
			position -= size + 1;
		}
		// Reached for end spacers, whose position drops below 0, and for positions past the end;
		// the pair is returned as constructed.
		return pair;
	}

	public int getCount() {
		// Starts at 1 for the top spacer; must count exactly as getIndexPair walks, 7 for the
		// example above.
		int count = 1;
		for (int i = 0; i < this.sections.size(); i++) {
			if (this.headers.elementAt(i) != null) {
				count++;
			}
			count += ((Vector) this.sections.elementAt(i)).size() + 1;
		}
		return count;
	}

	public Object getItem(int position) {
		IndexPair pair = getIndexPair(position);
		if (pair.getStart() == -1) {
			return null;
		}
		if (pair.getEnd() == -1) {
			return this.headers.elementAt(pair.getStart());
		}
		return ((Vector) this.sections.elementAt(pair.getStart())).elementAt(pair.getEnd());
	}

	public long getItemId(int position) {
		// The position itself is the id, so ids change when rows are added; hasStableIds says so.
		return position;
	}

	/**
	 * Rows are not recycled; each call builds its row, except the input row a DetailItem keeps.
	 */
	public int getItemViewType(int position) {
		// ITEM_VIEW_TYPE_IGNORE keeps the list from recycling these views, which is why
		// convertView is never used.
		return AdapterView.ITEM_VIEW_TYPE_IGNORE;
	}

	public int getViewTypeCount() {
		return 1;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		IndexPair pair = getIndexPair(position);

		if (pair.getStart() == -1) {
			BlankView blankView = new BlankView(this.context);
			// The top spacer uses the small gap, each section's end spacer the cell gap.
			blankView.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(),
					position == 0 ? ButtonSizes.smallGap : ButtonSizes.cellGap));
			return blankView;
		}

		if (pair.getEnd() == -1) {
			return getHeaderView((Item) this.headers.elementAt(pair.getStart()), parent);
		}

		Vector items = (Vector) this.sections.elementAt(pair.getStart());
		View row = getRowView((Item) items.elementAt(pair.getEnd()), parent);

		// Position der Zelle in der Gruppe setzen
		if (row instanceof IconRowBase) {
			// A lone item is type 3 under a header and 4 without; otherwise the last is 3, a first
			// item without header 1, and any other item 2. Three items without header give 1, 2,
			// 3; under a header 2, 2, 3.
			boolean hasHeader = this.headers.elementAt(pair.getStart()) != null;
			IconRowBase cell = (IconRowBase) row;
			if (pair.getEnd() == 0 && items.size() == 1) {
				cell.setIconType(hasHeader ? 3 : 4);
			} else if (pair.getEnd() == items.size() - 1) {
				cell.setIconType(3);
			} else if (pair.getEnd() == 0 && !hasHeader) {
				cell.setIconType(1);
			} else {
				cell.setIconType(2);
			}
		}

		return row;
	}

	private View getHeaderView(Item header, ViewGroup parent) {
		if (header instanceof ButtonItem) {
			// A button header becomes a clickable row whose subtitle is its content description.
			ButtonItem button = (ButtonItem) header;
			ClickableRow row = new ClickableRow(this.context);
			row.setLabel(button.getCaption());
			row.setContentDescription(button.getSubtitle());
			row.setDescription(button.getDescription());
			row.setClickListener(button.getClickListener());
			row.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), ButtonSizes.titleHeight));
			return row;
		}

		// Anything not a ButtonItem or LabelItem is cast to TextItem, so another header type
		// throws ClassCastException here.
		String text = (header instanceof LabelItem) ? ((LabelItem) header).getLabel()
				: ((TextItem) header).getText();
		TextBarLayout textBar = new TextBarLayout(this.context);
		textBar.setText(text);
		textBar.setContentDescription(text);
		textBar.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), ButtonSizes.titleHeight));
		return textBar;
	}

	private View getRowView(Item item, ViewGroup parent) {
		View row;
		// Rows default to the title height; several types take their height from a cell bitmap
		// instead.
		int height = ButtonSizes.titleHeight;

		// Each type code requires the item to be the class cast in its case.
		switch (item.getType()) {
			case Item.TYPE_PAIR:
			case Item.TYPE_EXTENDED_PAIR: {
				PairItem pairItem = (PairItem) item;
				IconLabelRow labelRow = new IconLabelRow(this.context, true);
				labelRow.setLabel(pairItem.getFirst());
				labelRow.setContentDescription(pairItem.getSecond());
				row = labelRow;
				break;
			}
			case Item.TYPE_THREE_FIELD: {
				ThreeFieldItem fieldItem = (ThreeFieldItem) item;
				TitleSubtitleRow titleRow = new TitleSubtitleRow(this.context);
				titleRow.setTitle(fieldItem.getFirst());
				titleRow.setSubtitle(fieldItem.getSecond());
				titleRow.setContentDescription(fieldItem.getThird());
				row = titleRow;
				break;
			}
			case Item.TYPE_THREE_VALUE: {
				ThreeValueItem valueItem = (ThreeValueItem) item;
				SplitTextRow splitRow = new SplitTextRow(this.context);
				splitRow.setLeftText(valueItem.getFirst());
				splitRow.setRightText(valueItem.getSecond());
				splitRow.setContentDescription(valueItem.getThird());
				row = splitRow;
				break;
			}
			case Item.TYPE_MIXED: {
				MixedItem mixedItem = (MixedItem) item;
				ThreeLineTextRow textRow = new ThreeLineTextRow(this.context);
				textRow.setText(mixedItem.getTitle());
				textRow.setLeftIcon(mixedItem.getIndex());
				textRow.setRightIcon(mixedItem.getCount());
				textRow.setContentDescription(mixedItem.getSubtitle());
				height = DrawableCache.getTrendPpBlackCellBottomBlank().getHeight();
				row = textRow;
				break;
			}
			case Item.TYPE_EXTENDED_MIXED: {
				MixedItem mixedItem = (MixedItem) item;
				TwoLineTextRow textRow = new TwoLineTextRow(this.context);
				textRow.setText(mixedItem.getTitle());
				textRow.setLeftIcon(mixedItem.getIndex());
				textRow.setRightIcon(mixedItem.getCount());
				textRow.setContentDescription(mixedItem.getSubtitle());
				height = DrawableCache.getBlackCellBottomBlank().getHeight();
				row = textRow;
				break;
			}
			case Item.TYPE_TEXT: {
				TextCell textCell = new TextCell(this.context);
				textCell.setText(((TextItem) item).getText());
				textCell.setContentDescription(((TextItem) item).getText());
				row = textCell;
				break;
			}
			case Item.TYPE_ARRAY: {
				String[] values = ((ArrayItem) item).getValues();
				SummaryRowView summaryRow = new SummaryRowView(this.context);
				summaryRow.setTexts(values);
				// Two rows tall when the first text is non-empty, else only the bottom row's
				// height; {"", "x"} gives bottomRowHeight.
				height = (values != null && values.length > 0 && values[0] != null && values[0].length() > 0)
						? SummaryRowView.topRowHeight + SummaryRowView.middleRowHeight
						: SummaryRowView.bottomRowHeight;
				row = summaryRow;
				break;
			}
			case Item.TYPE_DETAIL: {
				// The input row is kept in the item, so typed values survive a rebind.
				DetailItem detailItem = (DetailItem) item;
				InputFormView formView = detailItem.getRow();
				if (formView == null) {
					// This type needs the context to be an Activity; the key listener is taken
					// only when the row is first made, so a later setKeyListener does not reach
					// rows already kept in items.
					formView = new InputFormView((Activity) this.context, this.keyListener);
					detailItem.setRow(formView);
				}
				// Set on every bind so a kept row shows its item again.
				formView.setEntry(detailItem);
				height = DrawableCache.getBolusRechnerTopCell().getHeight();
				row = formView;
				break;
			}
			default:
				// An unknown type code fails immediately.
				throw new RuntimeException();
		}

		// Width follows the parent's current width.
		row.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), height));
		return row;
	}

	public boolean areAllItemsEnabled() {
		// False because spacer rows are disabled.
		return false;
	}

	public boolean hasStableIds() {
		return false;
	}

	public boolean isEmpty() {
		// Never empty, since the top spacer makes getCount at least 1.
		return false;
	}

	/**
	 * Spacers are not enabled; headers and items are.
	 */
	public boolean isEnabled(int position) {
		// Headers count as enabled along with items, because only spacers yield section -1.
		return getIndexPair(position).getStart() != -1;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		this.observers.registerObserver(observer);
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		this.observers.unregisterObserver(observer);
	}
}
