/*
 * Feeds a ListView a flat run of rows built from parallel vectors: one top spacer, then for each
 * group an optional header row, its item cells and a closing spacer. Callers append groups,
 * selection vectors, descriptions and header titles in matching order, so element i of each
 * belongs to group i. getView, isEnabled and locatePosition each walk this same layout to turn a
 * list position into a row kind and, for cells, a group and item index. getViewTypeCount caches a
 * position-to-type table built from the layout. Selection lives in the Boolean vectors, which
 * toggleSelection and clearGroupSelection change in place.
 */
package com.fennenex.app.gui.lib.grouplist;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListAdapter;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.fields.BlankView;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.TextBarLayout;
import com.fennenex.lib.items.IndexPair;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

public class GroupedListAdapter implements ListAdapter {

	private boolean hasHeaders;
	/**
	 * Only the constructor and addGroup set this; the next getViewTypeCount or getItemViewType
	 * call rebuilds viewTypes and clears it.
	 */
	private boolean viewTypesDirty;

	/**
	 * Maps each list position (Integer) to the compact view-type index reported to the list.
	 */
	private Hashtable viewTypes;

	private Vector headerTitles;

	/**
	 * Each element is a Vector of item strings for one group.
	 */
	private Vector groups;

	/**
	 * Each element is a Vector of Boolean, one per item of the matching group; the position walks
	 * step past a group using this vector's size, so it must be as long as its group.
	 */
	private Vector selectionStates; // Gruppenauswahl

	/**
	 * Element-by-element copies of each selection vector, taken when it is added, so later toggles
	 * leave them unchanged.
	 */
	private Vector selectionCopies;

	/**
	 * Per-group Vectors of description strings; once any is added, getView expects one for every
	 * group and item.
	 */
	private Vector descriptions;
	private DataSetObserver observer;

	private Context context;

	/**
	 * 2 until a header is added or the type table is built, then 3.
	 */
	private int viewTypeCount;

	public GroupedListAdapter(Context context) {
		this.hasHeaders = false;
		this.viewTypesDirty = true;
		this.headerTitles = new Vector();
		this.groups = new Vector();
		this.selectionStates = new Vector();
		this.selectionCopies = new Vector();
		this.descriptions = new Vector();
		this.context = context;
		this.viewTypeCount = 2;
	}

	/**
	 * Maps a list position to (group, item), or to (-1, -1) for the top spacer, a header or a
	 * closing spacer. Example with headers and groups of 2 and 3 items: position 6 drops to 5,
	 * loses header 0 to reach 4, is past group 0 so loses 2 + 1 to reach 1, loses header 1 to
	 * reach 0, and yields (1, 0).
	 */
	private IndexPair locatePosition(int position) {
		IndexPair pair = new IndexPair();
		if (position == 0) {
			pair.setStart(-1);
			pair.setEnd(-1);
			return pair;
		}

		// Position dekrementieren
		position--;

		// Kopfzeilen/Gruppen durchsuchen
		for (int i = 0; i < this.groups.size(); i++) {

			// Kopfzeile?
			if (this.hasHeaders) {
				if (position == 0) {
					pair.setStart(-1);
					pair.setEnd(-1);
					return pair;
				} else {
					position--;
				}
			}

			// Abstandhalter am Ende der Gruppe?
			if (position == ((Vector)this.groups.elementAt(i)).size()) {
				pair.setStart(-1);
				pair.setEnd(-1);
				return pair;
			}

			// Cell in Gruppe gefunden?
			if (position < ((Vector)this.groups.elementAt(i)).size()) {
				pair.setStart(i);
				pair.setEnd(position);
				return pair;
			}

			// Position auf naechste Gruppe setzen
			position -= ((Vector)this.selectionStates.elementAt(i)).size() + 1;
		}

		// Reached only for positions past the last closing spacer; the pair comes back as
		// IndexPair created it.
		return pair;
	}

	/**
	 * Titles pair with groups by index and getCount counts two rows per title, so one title per
	 * group is expected.
	 */
	public void addHeader(String headerTitle) {
		this.hasHeaders = true;
		this.viewTypeCount = 3;

		this.headerTitles.add(headerTitle);
		if (this.observer != null) {
			this.observer.onChanged();
		}
	}

	/**
	 * False makes the list ask isEnabled for each row, which is how both spacer kinds get
	 * disabled.
	 */
	public boolean areAllItemsEnabled() {
		return false;
	}

	public void addDescriptions(Vector descriptions) {
		this.descriptions.add(descriptions);
		if (this.observer != null) {
			this.observer.onChanged();
		}
	}

	public void addGroup(Vector group) {
		this.groups.add(group);

		this.viewTypesDirty = true;
		if (this.observer != null) {
			this.observer.onChanged();
		}
	}

	/**
	 * Stores the caller's vector itself, so the caller sees later toggles, plus a copy taken now.
	 */
	public void addSelectionGroup(Vector selectionGroup) {
		this.selectionStates.add(selectionGroup);

		Vector copy = new Vector();
		Iterator iterator = selectionGroup.iterator();
		while (iterator.hasNext()) {
			copy.add(iterator.next());
		}
		this.selectionCopies.add(copy);

		if (this.observer != null) {
			this.observer.onChanged();
		}
	}

	/**
	 * Empties every vector but leaves hasHeaders, the type table and viewTypeCount as they were
	 * and notifies no observer.
	 */
	public void clear() {
		this.headerTitles.clear();
		this.groups.clear();
		this.selectionStates.clear();
		this.selectionCopies.clear();
		this.descriptions.clear();
	}

	public Vector getGroupItems(int index) {
		if (index < this.groups.size()) {
			return ((Vector)this.groups.elementAt(index));
		}

		return null;
	}

	/**
	 * Counts the top spacer, every item, and per group a closing spacer plus, with headers, a
	 * title row, taken as two rows per title. Example: headers and groups of 2 and 3 give 2 * 2 +
	 * 1 + 5 = 10.
	 */
	public int getCount() {

		int count;

		if (this.hasHeaders) {
			count = this.headerTitles.size() * 2;
		} else {
			count = this.groups.size();
		}

		// Abstandhalter am Anfang
		count++;

		// Eintraege zaehlen
		for (int i = 0; i < this.groups.size(); i++) {
			count += ((Vector)this.groups.elementAt(i)).size();
		}

		return count;
	}

	public Object getItem(int position) {
		return null;
	}

	public long getItemId(int position) {
		return position;
	}

	public int getItemViewType(int position) {
		// Builds the table on first use; a position missing from it makes intValue throw
		// NullPointerException.
		if (this.viewTypesDirty) getViewTypeCount();
		return ((Integer)(this.viewTypes.get(position))).intValue();
	}

	/**
	 * Walks the same layout as locatePosition and returns a BlankView for spacers, a TextBarLayout
	 * for headers and a CheckCell for items, reusing convertView only when it already has the
	 * needed class.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position == 0) { // Abstandhalter
			BlankView blankView;

			if ((convertView != null) && (convertView instanceof BlankView)) {
				blankView = (BlankView)convertView;
			} else {
				blankView = null;
			}

			if (blankView == null) {
				blankView = new BlankView(this.context);
				// The top spacer uses the small gap height; closing spacers use the cell gap.
				blankView.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), ButtonSizes.smallGap));
			}

			return blankView;
		}

		// Position dekrementieren
		position--;

		// Kopfzeilen/Gruppen durchsuchen
		for (int i = 0; i < this.groups.size(); i++) {

			// Kopfzeile?
			if (this.hasHeaders) {
				if (position == 0) {
					TextBarLayout textBar;

					if ((convertView != null) && (convertView instanceof TextBarLayout)) {
						textBar = (TextBarLayout)convertView;
					} else {
						textBar = null;
					}

					if (textBar == null) {
						textBar = new TextBarLayout(this.context);
						
						textBar.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), ButtonSizes.titleHeight));
					}

					textBar.setText((String)this.headerTitles.elementAt(i));
					textBar.setContentDescription((String)headerTitles.elementAt(i));

					return textBar;
				} else {
					position--;
				}
			}

			// Abstandhalter am Ende der Gruppe?
			if (position == ((Vector)this.groups.elementAt(i)).size()) {
				BlankView blankView;

				if ((convertView != null) && (convertView instanceof BlankView)) {
					blankView = (BlankView)convertView;
				} else {
					blankView = null;
				}

				if (blankView == null) {
					blankView = new BlankView(this.context);
					blankView.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), ButtonSizes.cellGap));
				}

				return blankView;
			}

			// Cell in Gruppe?
			if (position < ((Vector)this.groups.elementAt(i)).size()) {
				String text = (String)((Vector)this.groups.elementAt(i)).elementAt(position);
				// The checked state comes from the selection vector, not from the group.
				Boolean selected = (Boolean)((Vector)this.selectionStates.elementAt(i)).elementAt(position);

				//description
				String description;
				if (!this.descriptions.isEmpty()) {
					description = (String)((Vector)this.descriptions.elementAt(i)).elementAt(position);
				} else {
					description = "";
				}

				CheckCell checkCell;

				if ((convertView != null) && (convertView instanceof CheckCell)) {
					checkCell = (CheckCell)convertView;
				} else {
					checkCell = null;
				}

				if (checkCell == null) {
					checkCell = new CheckCell(this.context);
				}

				// Set on every call, unlike spacer and header views, which get layout params only
				// when created.
				checkCell.setLayoutParams(new AbsListView.LayoutParams(parent.getWidth(), ButtonSizes.titleHeight));

				checkCell.setText(text);
				checkCell.setSelected(selected);

				if (description.length() > 0) {
					checkCell.setDescription(description);
				} else {
					checkCell.setDescription("");
				}

				// Position der Zelle in der Gruppe setzen
				if ((position == 0) && (((Vector)this.selectionStates.elementAt(i)).size() == 1)) {
					if (this.hasHeaders) {
						checkCell.setIconType(3);
					} else {
						checkCell.setIconType(4);
					}
				} else if (position == (((Vector)this.selectionStates.elementAt(i)).size() - 1)) {
					checkCell.setIconType(3);
				} else {
					if ((position == 0) && (!this.hasHeaders)) {
						checkCell.setIconType(1);
					} else {
						checkCell.setIconType(2);
					}
				}

				return checkCell;
			}

			// Position naechste Gruppe
			position -= ((Vector)this.selectionStates.elementAt(i)).size() + 1;
		}

		// Reached for a position past the last closing spacer.
		throw new RuntimeException();
	}

	/**
	 * When dirty, records a raw kind per position (1 spacer, 2 header, 6 cell), numbers the
	 * distinct kinds from 0 in the Hashtable's iteration order, and stores each position's number
	 * in viewTypes. Which kind gets which number is not fixed, but each kind gets exactly one, so
	 * the list recycles views per kind.
	 */
	public int getViewTypeCount() {

		if (this.viewTypesDirty) {
			int key;
			int index;
			this.viewTypesDirty = false;
			this.viewTypes = new Hashtable();

			Hashtable viewTypeCounts = new Hashtable();

			// Position des Abstandhalters am Anfang
			viewTypeCounts.put(0, 1);
			// Position 1 is the first row after the top spacer.
			index = 1;

			for (int i = 0; i < this.groups.size(); i++) {

				// Kopfzeile
				if (this.hasHeaders) {
					viewTypeCounts.put(index, 2);
					index++;
				}

				// Eintraege in Gruppe
				for (int j = 0; j < ((Vector)this.groups.elementAt(i)).size(); j++) {
					viewTypeCounts.put(index, 6);
					index++;
				}

				// Abstandhalter am Ende der Gruppe
				viewTypeCounts.put(index, 1);
				index++;
			}

			// Jedem vorkommenden Typ einen fortlaufenden Index zuordnen
			Iterator iterator = viewTypeCounts.values().iterator();
			// Keys are raw kinds, values the next free compact index.
			Hashtable actionMap = new Hashtable();

			index = 0;
			while (iterator.hasNext()) {

				// Typ zum ersten Mal gefunden?
				Integer value = (Integer)iterator.next();
				if (!actionMap.containsKey(value)) {

					// Naechsten Index vergeben
					actionMap.put(value, index);

					index++;
				}
			}

			// Stays at the number of possible kinds (spacer, header, cell), since the list reads
			// the count only once when the adapter is attached.
			this.viewTypeCount = 3;

			// Positionen auf View-Typen mappen
			Enumeration positions = viewTypeCounts.keys();
			// Every position from 0 through the last closing spacer has an entry.
			while (positions.hasMoreElements()) {
				key = ((Integer)positions.nextElement()).intValue();
				Integer newValue = ((Integer)viewTypeCounts.get(key));
				viewTypes.put(key, actionMap.get(newValue));
			}
		}

		return this.viewTypeCount;
	}

	public int getHeaderCount() {
		return this.headerTitles.size();
	}

	public boolean hasStableIds() {
		return false;
	}

	/**
	 * -1 for spacers and headers.
	 */
	public int getGroupOf(int position) {
		return this.locatePosition(position).getStart();
	}

	public boolean isEmpty() {
		return false;
	}

	/**
	 * Spacers are disabled; headers, cells and positions past the end count as enabled.
	 */
	public boolean isEnabled(int position) {
		if (position == 0) {
			return false; // Abstandhalter
		}

		// Position dekrementieren
		position--;

		// Kopfzeilen/Gruppen durchsuchen
		for (int i = 0; i < this.groups.size(); i++) {

			// Kopfzeile?
			if (this.hasHeaders) {
				if (position == 0) {
					return true;
				} else {
					position--;
				}
			}

			// Abstandhalter am Ende der Gruppe?
			if (position == ((Vector)this.groups.elementAt(i)).size()) {
				return false;
			}

			// Cell in Gruppe?
			if (position < ((Vector)this.groups.elementAt(i)).size()) {
				return true;
			}

			// Position naechste Gruppe
			position -= ((Vector)this.selectionStates.elementAt(i)).size() + 1;
		}

		return true;
	}

	// Absolute Position des gewaehlten Eintrags einer Gruppe mit EINER Auswahl
	public int getSelectedPosition(int group) {
		int position;

		Vector selectionState = (Vector)this.selectionStates.elementAt(group);

		// Index des Eintrags finden
		for (position = 0; position < selectionState.size(); position++) {
			if (((Boolean)selectionState.elementAt(position)).booleanValue()) {
				break;
			}
		}

		if (position == selectionState.size()) return -1;

		// Position errechnen
		position++;

		for (int i = 0; i < group; i++) {
			if (this.hasHeaders) position++;
			position += ((Vector)this.selectionStates.elementAt(i)).size();
			position++;
		}

		if (this.hasHeaders) position++;

		return position;
	}

	public Vector getGroupSelection(int index) {
		if (index < this.selectionStates.size()) {
			return ((Vector)this.selectionStates.elementAt(index));
		}

		return null;
	}

	// Auswahl aufheben
	public void clearGroupSelection(int group) {
		// Only the stored Booleans change; visible cells and the observer are not touched here.
		Vector selectionState = (Vector)this.selectionStates.elementAt(group);
		for (int i = 0; i < selectionState.size(); i++) {
			selectionState.setElementAt(false, i);
		}
	}

	// Rueckgabewert ist neuer Auswahlzustand des entsprechenden CheckItems
	public boolean toggleSelection(int position) {
		IndexPair pair = this.locatePosition(position);
		// Headers and spacers leave the state untouched and report false.
		if (pair.getStart() == -1) return false;

		Vector group = (Vector)this.selectionStates.elementAt(pair.getStart());
		boolean toggled = !((Boolean)group.elementAt(pair.getEnd())).booleanValue();
		group.setElementAt(toggled, pair.getEnd());

		return toggled;
	}

	public void registerDataSetObserver(DataSetObserver observer) {
		// Holds one observer; a new registration replaces the previous one.
		this.observer = observer;
	}

	public void unregisterDataSetObserver(DataSetObserver observer) {
		// Drops the held observer whatever argument is passed.
		this.observer = null;
	}
}
