/*
 * Shows a GroupedListAdapter and turns taps on item cells into selection changes, updating both
 * the adapter's Boolean vectors and the tapped CheckCell. In single-select mode a tap clears the
 * group's earlier choice before the new cell is set; when deselecting is allowed, tapping the
 * chosen cell clears it instead. After each change it sends a selection accessibility event built
 * from the last state and calls the listener when one is set. The add and get methods forward to
 * the adapter.
 */
package com.fennenex.app.gui.lib.grouplist;

import android.content.Context;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.AdapterView;
import android.widget.ListView;

import com.fennenex.app.gui.lib.PatternDrawable;
import com.fennenex.app.gui.lib.fields.CheckCell;
import com.fennenex.app.gui.lib.fields.Selector;
import com.fennenex.lib.items.SelectionListener;

import java.util.Vector;

public class ItemListView extends ListView implements AdapterView.OnItemClickListener {

	private GroupedListAdapter adapter;

	private boolean multiSelect; // Mehrfachauswahl?
	private boolean allowDeselect; // Aufheben der Auswahl erlauben?
	/**
	 * Result of the last tap, read when the accessibility event is built.
	 */
	private boolean selected;

	private SelectionListener listener;

	public ItemListView(Context context, boolean multiSelect, boolean allowDeselect) {
		super(context);

		this.listener = null;

		this.selected = false;
		this.multiSelect = multiSelect;
		this.allowDeselect = allowDeselect;

		this.setBackgroundDrawable(new PatternDrawable());
		this.setFadingEdgeLength(0);
		this.setDividerHeight(0);
		this.setSelector(new Selector());

		this.adapter = new GroupedListAdapter(context);

		// The list reads getViewTypeCount when the adapter is set; that call already builds the
		// table and reports 3 kinds while the adapter is empty.
		this.setAdapter(this.adapter);
		this.setOnItemClickListener(this);
	}

	public ItemListView(Context context, boolean multiSelect, boolean allowDeselect, SelectionListener listener) {
		this(context, multiSelect, allowDeselect);
		this.listener = listener;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		// Takes the full size offered by the parent, whatever the spec mode.
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		this.measureChildren(width, height);

		this.setMeasuredDimension(width, height);
	}

	public void addHeader(String title) {
		this.adapter.addHeader(title);
	}

	public void addDescriptions(Vector description) {
		this.adapter.addDescriptions(description);
	}

	public void addGroup(Vector group) {
		this.adapter.addGroup(group);
	}

	public void addSelectionGroup(Vector selectionGroup) {
		this.adapter.addSelectionGroup(selectionGroup);
	}
	
	@Override
	public boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
		// Returning true skips the default population, so neither the list nor its rows add text;
		// only the description set in onInitializeAccessibilityEvent reaches the event.
		return true;
	}

	public void clear() {
		this.adapter.clear();
	}

	public Vector getGroupItems(int index) {
		return this.adapter.getGroupItems(index);
	}

	public int getHeaderCount() {
		return this.adapter.getHeaderCount();
	}

	public Vector getGroupSelection(int index) {
		return this.adapter.getGroupSelection(index);
	}

	@Override
	public void onInitializeAccessibilityEvent(AccessibilityEvent event) {
		super.onInitializeAccessibilityEvent(event);

		if (event.getEventType() == AccessibilityEvent.TYPE_VIEW_SELECTED) {
			if (this.selected) {
				event.setContentDescription("ausgewählt");
			} else {
				event.setContentDescription("Auswahl aufgehoben");
			}
		}
	}

	@Override
	public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
		super.onInitializeAccessibilityNodeInfo(info);
	}

	@Override
	public void onPopulateAccessibilityEvent(AccessibilityEvent event) {
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		// Spacers and headers are not CheckCells, so taps on them do nothing.
		if (!(v instanceof CheckCell)) return;

		// Einfachauswahl? Bei Mehrfachauswahl nichts tun
		if (!this.multiSelect) {
			int group = this.adapter.getGroupOf(position);

			if (group > -1) {
				int selectedPosition = this.adapter.getSelectedPosition(group);
				if (selectedPosition > -1) {
					// A different cell was tapped, or the same one while deselecting is barred:
					// the old cell is unchecked and the group cleared, then the toggle below turns
					// the tapped cell on. Re-tapping the chosen cell with deselect barred thus
					// clears it and toggles it back to true.
					if ((selectedPosition != position) || (!this.allowDeselect)) {
						// Bisher gewählte Zelle deselektieren
						View selected = getChildAt(selectedPosition - getFirstVisiblePosition());
						if (selected != null) {
							if (selected instanceof CheckCell) {
								((CheckCell)selected).setSelected(false);
							} else {
								throw new RuntimeException();
							}
						}

						// Alle Merkierungen aufheben
						this.adapter.clearGroupSelection(group);
					} else {
						// Auswahl aufheben
						this.adapter.clearGroupSelection(group);
						CheckCell checkCell = (CheckCell)v;

						// Ändern auf deselektiert
						checkCell.setSelected(false);
						this.selected = false;

						sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);
						
						if (this.listener != null) {
							this.listener.onSelected(checkCell, checkCell.isChecked());
						}

						return;
					}
				}
			}
		}

		// Neu ausgewählte Zelle selektieren
		this.selected = this.adapter.toggleSelection(position);
		((CheckCell)v).setSelected(this.selected);
		// Sent after the flag update so onInitializeAccessibilityEvent reads the new state.
		sendAccessibilityEvent(AccessibilityEvent.TYPE_VIEW_SELECTED);

		if (this.listener != null) {
			CheckCell checkCell = (CheckCell)v;
			this.listener.onSelected(checkCell, checkCell.isChecked());
		}
	}
}
