package com.fennenex.app.gui.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenex.app.dimens.ButtonSizes;
import com.fennenex.lib.AppSettings2;

/**
 * The content view that is added to the scroll view of the form.
 */
class NumericFieldView extends ViewGroup {

    /**
     * The parent view.
     */
    final ScrollFormView owner;

    /**
     * The view showing the title.
     */
    private TextView titleView;

    /**
     * The view showing the message.
     */
    private TextView messageView;

    /**
     * The view to display an input field.
     */
    private EditText inputField;

    /**
     * Create the content view of the given form.
     * 
     * @param parent
     *            the form holding this view.
     * @param context
     *            the context to set up the child views.
     */
    public NumericFieldView(ScrollFormView parent, Context context) {
        // The view uses the form's activity, while children use the passed context.
        super(parent.activity);

        owner = parent;

        titleView = new TextView(context);
        titleView.setTextColor(AppSettings2.getInstance(context).getFontColor());
        titleView.setTextSize(16.0F);
        titleView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);

        messageView = new TextView(context);
        messageView.setTextColor(AppSettings2.getInstance(context).getFontColor());
        messageView.setTextSize(16.0F);
        messageView.setGravity(Gravity.CENTER_HORIZONTAL);

        // Create the editText to handle the user input.
        inputField = new EditText(context);
        inputField.setInputType(InputType.TYPE_CLASS_NUMBER);
        inputField.setGravity(Gravity.CENTER_VERTICAL | Gravity.RIGHT);
        inputField.setTextSize(16.0F);
        inputField.setTextColor(Color.LTGRAY);
        inputField.setSingleLine();
        inputField.setTypeface(Typeface.create("Helvetica", Typeface.NORMAL));
        inputField.setBackgroundColor(Color.TRANSPARENT);
        inputField.setPadding(0, 0, 0, 0);
        // Starts with "90" and the cursor after its two characters; setSelection(2) depends on
        // that length.
        inputField.setText("90");
        inputField.append("");
        inputField.setSelection(2);

        // Long click and selection are turned off so the copy and paste action mode does not open
        // in the dialog.
        inputField.setLongClickable(false);
        inputField.setTextIsSelectable(false);

        ActionMode.Callback myCallback = new InputSelectionCallback(this, parent);
        inputField.setCustomSelectionActionModeCallback(myCallback);

        this.addView(titleView);
        this.addView(messageView);
        this.addView(inputField);
    }

    /**
     * Set the title to display in the view.
     * 
     * @param title
     *            the title to set.
     */
    public void setTitle(String title) {
        titleView.setText(title);
    }

    /**
     * Set the message to display in the view.
     * 
     * @param message
     *            the message to display.
     */
    public void setMessage(String message) {
        messageView.setText(message);
    }

    /**
     * Add a watcher that listens to the input of the dialog.
     * 
     * @param watcher
     *            the watcher to add to the input field.
     */
    public void addInputWatcher(TextWatcher watcher) {
        inputField.addTextChangedListener(watcher);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        titleView.layout(l, t, r, t + 2 * ButtonSizes.titleHeight);
        messageView.layout(l, t + 3 * ButtonSizes.titleHeight, r, t + 6 * ButtonSizes.titleHeight);

        int cw = (r - l) / 2;
        // The field is 50 pixels wide, centred: with width 400, cw is 200 and it spans 175 to 225.
        inputField.layout(l + cw - 25, t + 2 * ButtonSizes.titleHeight, l + cw + 25, t + 3
                * ButtonSizes.titleHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Get the max width.
        int w = MeasureSpec.getSize(widthMeasureSpec);
        int h = MeasureSpec.getSize(heightMeasureSpec);

        // Setting sizes only when a width is known keeps children from being fixed to zero under
        // an unspecified spec.
        if (w > 0) {
            titleView.setWidth(w);
            titleView.setHeight(2 * ButtonSizes.titleHeight);

            messageView.setWidth(w);
            messageView.setHeight(3 * ButtonSizes.titleHeight);

            inputField.setWidth(w);
            inputField.setHeight(ButtonSizes.titleHeight);
        }

        titleView.measure(w, 2 * ButtonSizes.titleHeight);
        messageView.measure(w, 3 * ButtonSizes.titleHeight);
        inputField.measure(w, ButtonSizes.titleHeight);

        setMeasuredDimension(w, h);

        // Ensure keyboard is shown and focus is set.
        inputField.requestFocus();
        // Runs on every measure pass so the keyboard stays open while the form is displayed.
        owner.activity.getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
    }
}
