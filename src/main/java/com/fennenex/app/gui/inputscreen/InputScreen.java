/*
 * Edits one InputItem, whose value can be typed into an edit field or picked from the stored
 * events shown in a list below it. The static setTitle, setEntry and setLabel must run before the
 * constructor, because the constructor reads entry and title and every instance shares these
 * statics. Clicking an event row fills ListNavView's static data and starts a
 * NavigationBarActivity for a result. returnedFromList then stops onShow from overwriting the
 * text, and refreshEditText copies the chosen value into the field. onHide writes the edited text
 * back into entry and mirrors it on label.
 */
package com.fennenex.app.gui.inputscreen;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.app.gui.lib.ListNavView;
import com.fennenex.app.gui.lib.fields.InputCell;
import com.fennenex.app.gui.lib.fields.KeyValueRow;
import com.fennenex.app.gui.lib.grouplist.ItemAdapter;
import com.fennenex.app.gui.lib.grouplist.ResultListView;
import com.fennenex.app.gui.lib.navbar.NavItemConfig;
import com.fennenex.app.gui.lib.navbar.NavigationBarActivity;
import com.fennenex.app.gui.lib.navbar.NavigationScreen;
import com.fennenex.lib.AppSettings;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.data.input.InputItem;
import com.fennenex.lib.items.ThreeFieldItem;
import com.fennenex.lib.measurement.NamedList;
import com.fennenex.lib.storage.EventStore;
import com.fennenex.lib.text.Localizer;

import java.util.ArrayList;
import java.util.Vector;

/***
 * 
 * Use algorithm
 * 
 * 1. setTitle();
 * 
 * 2. setEntry()
 * 
 * 3. setLabel()
 * 
 * 4. onShow()
 * 
 * 5. onSave()
 * 
 */
public class InputScreen extends NavigationScreen implements TextView.OnEditorActionListener, View.OnFocusChangeListener,
		View.OnKeyListener, AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * entry is input element for both, the event field and the value field
     * 
     */
    private static InputItem entry;
    /**
     * Row whose right text and content description onHide updates with the new value; it is set
     * through setLabel.
     */
    private static KeyValueRow label;
    /**
     * title shown at the top navigation bar
     */
    private static String title;
    /**
     * Zero-based index of the event last opened from the list, kept so the static refreshEditText
     * can look up the same event after the list activity returns.
     */
    private static int selectedIndex;
    /**
     * Static so refreshEditText can write into the field without an instance; each new InputScreen
     * replaces it.
     */
    private static InputCell editField;
    /**
     * Ten density-independent pixels, for example 20 px at density 2.0.
     */
    private static final int topMargin = (int) (BleUtils.getDisplayMetrics().density * 10.0F);
    /**
     * Top of the list is the margin plus 70 dp, so at density 2.0 it is 20 + 140 = 160 px;
     * onMeasure and onLayout both use it.
     */
    private static final int contentTop = topMargin + (int) (BleUtils.getDisplayMetrics().density * 70.0F);
    /**
     * We need to remember if the user has opened the event list
     */
    private boolean returnedFromList = false;
    private NavigationBarActivity activity;
    private NavItemConfig navBarState;
    private ResultListView listView;
    private ItemAdapter listAdapter;

    public InputScreen(NavigationBarActivity activity) {
        super(activity);
        this.activity = activity;

        // The bar starts disabled with no left action. Only in blind mode is it visible, with this
        // screen handling the right button so onClick can turn it into a back press.
        navBarState = new NavItemConfig();
        navBarState.setEnabled(false);
        navBarState.setLeftClickListener(null);
        if (AppSettings2.getInstance(activity).isBlindMode() == true) {
            navBarState.setVisible(true);
            navBarState.setRightClickListener(this);
            navBarState.setLabelResId(1);
            navBarState.setDescription(Localizer.getInstance(activity).getText(activity, "174"));
        } else {
            navBarState.setVisible(false);
        }

        // Add view for event field
        editField = new InputCell(activity, entry.isNumeric(), false);
        editField.setIconType(4);
        // This screen handles keys, editor actions and focus changes for the field, so onKey,
        // onEditorAction and the keyboard toggling in onFocusChange all apply to it.
        editField.setKeyListener(this);
        editField.getEditText().setOnEditorActionListener(this);
        editField.getEditText().setOnFocusChangeListener(this);
        addView(editField);

        // Add view for list view with events
        if (listView != null) {
            removeView(listView);
        }
        // A new list and adapter are built for each construction, with one row per stored event
        // name.
        listView = new ResultListView(this.activity);
        listAdapter = new ItemAdapter(this.activity);
        listView.setOnItemClickListener(this);
        // Fill the adapter with one row per stored event name
        ArrayList<String> eventNames = EventStore.getInstance(this.activity).getEventNames();
        for (String eventName : eventNames) {
            ThreeFieldItem item = new ThreeFieldItem();
            item.setFirst(eventName);
            listAdapter.addItem(item, 0);
        }

        AppSettings.getInstance().applyTo(this);
        // Without events the edit field gets the focus
        if (eventNames.size() == 0) {
            editField.getEditText().requestFocus();
        }
        // The adapter is attached after it is filled, and the list is added after the edit field;
        // onLayout places it at contentTop.
        listView.setAdapter(listAdapter);
        addView(listView);

        // title must already be set through setTitle; getTitle returns the same static value.
        activity.setTitle(title);
    }

    /**
     * Reacts to a hardware Enter key event or the IME done action by hiding the keyboard, setting
     * result code RESULT_FIRST_USER + 1 with an empty intent and finishing the activity. It
     * returns false in every case, so the action is never reported as consumed.
     */
    @Override
    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Event beim Drücken der <ENTER>-Taste
        if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) || actionId == EditorInfo.IME_ACTION_DONE) {

            // Tastatur ausblenden
            ((InputMethodManager) this.activity.getSystemService(activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    findFocus().getApplicationWindowToken(), 0);

            // Die aktuelle Aktivität mit guten Ergebnis beenden
            Intent intent = new Intent();
            this.activity.setResult(Activity.RESULT_FIRST_USER + 1, intent);
            this.activity.finish();
        }
        return false;
    }

    /**
     * Show keyboard on focus
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Gaining focus forces the soft keyboard onto the focused view. Losing focus hides it
        // through the edit field's window token, so a list click, which clears the field's focus,
        // also closes the keyboard.
        if (hasFocus == true) {
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).showSoftInput(findFocus(),
                    InputMethodManager.SHOW_FORCED);
        } else {
            // Tastatur ausblenden
            ((InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(
                    editField.getEditText().getApplicationWindowToken(), 0);

        }
    }

    /***
     * Include KeyStroke for NumPad Enter.
     */
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        int orientation = getResources().getConfiguration().orientation;
        // Enter is consumed only in landscape by returning true; in portrait, and for any other
        // key, false lets normal processing continue.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }
    }

    /**
     * Position 0 only moves focus from the field to the list; any other position p opens stored
     * event p - 1 in a list screen.
     */
    @Override
    public void onItemClick(AdapterView<?> str, View value, int myItem, long mylng) {
        // Close Keyboard for editField and give focus to listView
        editField.getEditText().clearFocus();
        listView.requestFocus();
        // start activity for ListView, fill ListNavView:
        // put Data into Vectors
        if (myItem == 0) {
            return;
        }
        // For example, a click on position 3 loads event 2 from the store.
        selectedIndex = myItem - 1;
        Vector<String> items = new Vector<String>();
        Vector<Boolean> selectedNew = new Vector<Boolean>();
        // Get the corresponding content for the item
        NamedList currentEvent = EventStore.getInstance(activity).getEvent(selectedIndex);
        // Preparing ListNavView with initial values and starting ListNavView
        for (int i = 0; i < currentEvent.getCount(); i++) {
            // Each line is the value padded with spaces to at least five characters, followed
            // directly by the key. Value "12" with key "mg" gives "12   mg", while a value of five
            // or more characters is used unchanged.
            StringBuilder sb = new StringBuilder();
            String currentValue = currentEvent.getEntry(i).getValue();
            // Pad currentValue with spaces to at least 5 characters
            if (currentValue.length() < 5) {
                StringBuffer myBuffer = new StringBuffer(5);
                myBuffer.append(currentValue);
                for (int j = currentValue.length(); j < 5; j++) {
                    myBuffer.append(' ');
                }
                currentValue = myBuffer.toString();
            }
            items.add(sb.append(currentValue).append(currentEvent.getEntry(i).getKey()).toString());
            // Every line starts out unselected.
            selectedNew.add(false);
        }
        // ListNavView is configured through static setters before the activity starts, and it
        // finishes as soon as a line is selected.
        ListNavView.setSelection(selectedNew);
        ListNavView.setItems(items);
        ListNavView.setTitle(currentEvent.getName());
        ListNavView.setFinishOnSelect(true);

        // The extra ViewToShow 34 goes to the started activity; its result comes back to this
        // activity with request code 0.
        Intent intent = new Intent(activity, NavigationBarActivity.class);
        intent.putExtra("ViewToShow", 34);

        activity.startActivityForResult(intent, 0);
        // Set after the list is started so the next onShow keeps the chosen text instead of
        // reloading entry's value; nothing in this class sets it back to false.
        returnedFromList = true;
    }

    /**
     * Looks up the event at the stored selectedIndex and copies the value of the line chosen in
     * ListNavView into the static editField. It needs an earlier onItemClick to have set
     * selectedIndex and an InputScreen to have created editField.
     */
    public static void refreshEditText(Activity a) {
        NamedList currentEvent = EventStore.getInstance(a).getEvent(selectedIndex);
        editField.setText(currentEvent.getEntry(ListNavView.getSelectedIndex()).getValue());
    }

    /**
     * Must be called before a screen is constructed, because the constructor reads
     * entry.isNumeric(); all instances share the value.
     */
    public static void setEntry(InputItem e) {
        entry = e;
    }

    public static void setLabel(KeyValueRow parent) {
        label = parent;
    }

    /**
     * Also read by the constructor, which passes it to the activity's title.
     */
    public static void setTitle(String toSet) {
        title = toSet;
    }

    /**
     * 
     * Fills editField from the entry unless the event list was opened before
     */
    @Override
    public void onShow() {

        // skip if app returns from event list
        if (returnedFromList == true) {
            // close keyboard for editField and add ListViewFocus
            editField.getEditText().clearFocus();
            listView.requestFocus();
        } else {

            // A missing entry fails here with a RuntimeException.
            if (entry == null) {
                throw new RuntimeException();
            }
            editField.setText(entry.getValue());
            editField.setHint(entry.getHint());
        }
    }

    /**
     * Writes back only when the text differs ignoring case, so changing "abc" to "ABC" leaves
     * entry unmodified. On a change it marks entry modified, stores the text and shows it on the
     * label, with the left and right texts joined by "; " as content description.
     */
    @Override
    public void onHide() {
        String contentText = editField.getText().toString();
        if (entry.getValue().compareToIgnoreCase(contentText) != 0) {
            entry.setModified(true);
            entry.setValue(contentText);
            label.setRightText(entry.getValue());
            label.setContentDescription(label.getLeftText() + "; " + label.getRightText());
        }
    }

    /**
     * Only the nav bar's right button reacts, and it is wired only in blind mode; there it acts as
     * a back press.
     */
    @Override
    public void onClick(View v) {
        if (v == activity.getContentView().getRightButton()) {
            activity.handleBackPress();
        }
    }

    /*
     * Methods for NavigationScreen
     */
    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public NavItemConfig getNavigationItem() {
        return navBarState;
    }

    @Override
    public void onRefresh() {
    }

    /**
     * The edit field gets the fixed title height and the list gets everything below contentTop,
     * while this view takes the full offered size. For example, with a height of 800 and
     * contentTop 160, the list is measured with 640.
     */
    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int w = View.MeasureSpec.getSize(widthSpec);
        int h = View.MeasureSpec.getSize(heightSpec);
        // measure editField
        editField.measure(w, ButtonSizes.titleHeight);
        // measure listView...
        listView.measure(w, h - contentTop);
        setMeasuredDimension(w, h);
    }

    /**
     * Coordinates are relative to this view, so widths use right - left and the list runs from
     * contentTop to bottom - top.
     */
    @Override
    protected void onLayout(boolean b, int left, int top, int right, int bottom) {
        // Children are placed on every pass, so a child that asked for a new layout gets one.
        // edittext at top
        editField.layout(0, topMargin, right - left, topMargin + ButtonSizes.titleHeight);
        // masterList below
        listView.layout(0, // left
                contentTop, // top
                right - left, // right
                bottom - top); // bottom
    }

}
