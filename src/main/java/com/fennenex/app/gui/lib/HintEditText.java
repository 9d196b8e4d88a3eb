/*
 * Numeric input field that hides its own text and hint colors and keeps separate paints, a cached
 * string and computed coordinates for drawing them elsewhere. The constructor, setText,
 * setGravity, setTextSize, setTypeface and addWatcher all refresh currentText or the paints and
 * then recompute positions through updateTextPosition. A java.util.Timer runs a CursorBlinkTask
 * every 500 ms, and requestRedraw hands redraw work to a handler on the main looper. The timer is
 * cancelled on detach and rebuilt on reattach.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.TextView;

import com.fennenex.lib.BleUtils;
import com.fennenex.lib.CursorBlinkTask;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.listeners.TextListener;

import java.util.Date;
import java.util.Timer;

public class HintEditText extends EditText implements TextListener {

    boolean cursorOn = false;
    /**
     * Pixel coordinates used for drawing; -1 means not yet computed, and a hintLeft of -1 also
     * means there is no hint.
     */
    float baseline = -1, textLeft = -1, hintLeft = -1, textRight = -1,
            textTop = -1, textBottom = -1;
    String currentText = "";
    public int inputMode;
    boolean paused, dirty = false, redrawPending = false;
    Paint textPaint, hintPaint, cursorPaint;
    private Handler blinkHandler;
    private CursorBlinkTask blinkTask;
    private Timer blinkTimer;

    /**
     * Computes the vertical baseline from the view height and gravity, then the horizontal text
     * and hint spans from the measured widths; it does nothing before textPaint exists, and the
     * vertical part is skipped while the height is still 0.
     */
    final void updateTextPosition() {
        if (textPaint != null) {
            float height = getHeight();
            if (height > 0) {
                float ascent = textPaint.ascent();
                float descent = textPaint.descent();
                if ((getGravity() & Gravity.BOTTOM) == Gravity.BOTTOM) {
                    // Bottom gravity puts the descent on the bottom edge.
                    baseline = height - descent;
                } else if ((getGravity() & Gravity.TOP) == Gravity.TOP) {
                    // Ascent is negative, so this puts the top of the ascent at y = 0.
                    baseline = 0 - ascent;
                } else {
                    // Centers the ascent-to-descent box: with height 100, ascent -30 and descent
                    // 10, the baseline is 50.5 - 20 + 30 = 60.5, so textTop is 30.5 and textBottom
                    // is 70.5.
                    baseline = (0 + 1 + height) / 2 - (descent - ascent) / 2
                            - ascent;
                }
                textTop = baseline + ascent;
                textBottom = baseline + descent;
            }
        }
        if (currentText != null && textPaint != null) {
            float textWidth = textPaint.measureText(currentText);
            if ((getGravity() & Gravity.LEFT) == Gravity.LEFT) {
                textLeft = 0f;
                textRight = textWidth;
                if ((getHint() == null) || (getHint().length() == 0)) {
                    hintLeft = -1f;
                } else {
                    hintLeft = 0f;
                }
                return;
            }
            if ((getGravity() & Gravity.RIGHT) == Gravity.RIGHT) {
                // Right gravity leaves a 3 px gap after the text while the hint touches the edge;
                // with width 200 and text width 50, the text spans 147 to 197.
                textLeft = getWidth() - textWidth - 3f;
                textRight = textLeft + textWidth;
                if ((getHint() == null) || (getHint().length() == 0)) {
                    hintLeft = -1f;
                } else {
                    float hintWidth = hintPaint.measureText(getHint()
                            .toString());
                    hintLeft = getWidth() - hintWidth;
                }
                return;
            }
            // Centered case; getWidth() / 2 is integer division, so a width of 201 gives 100
            // before the text half-width is subtracted.
            textLeft = getWidth() / 2 - textWidth / 2;
            textRight = textLeft + textWidth;
            if ((getHint() == null) || (getHint().length() == 0)) {
                hintLeft = -1f;
            } else {
                float hintWidth = hintPaint.measureText(getHint().toString());
                hintLeft = getWidth() / 2 - hintWidth / 2;
            }
            return;
        }
    }

    public HintEditText(Context context) {
        super(context);

        textPaint = new Paint();
        hintPaint = new Paint();
        cursorPaint = new Paint();
        cursorPaint.setStrokeWidth(0f);
        cursorPaint.setColor(0x80ffa500);
        hintPaint.setColor(getHintTextColors().getDefaultColor());
        // This goes through the override, so the view's own color becomes transparent and the
        // former color is given to textPaint.
        setTextColor(getTextColors().getDefaultColor());
        setHintTextColor(Color.TRANSPARENT);// we draw text ourselves
        setBackgroundDrawable(new CursorTextDrawable(this));
        setCursorVisible(false);
        // TYPE_NULL keeps the soft keyboard from opening when no hardware keyboard is reported.
        setInputType(UnitFormatter.hasPhysicalKeyboard()
                ? InputType.TYPE_NUMBER_FLAG_DECIMAL
                        : InputType.TYPE_NULL);

        // Messages sent to this handler are handled on the UI thread, whatever thread calls
        // requestRedraw.
        blinkHandler = new CursorRedrawHandler(this, Looper.getMainLooper());
        blinkTask = new CursorBlinkTask();
        blinkTask.setView(this);
        blinkTimer = new Timer();
        // Fires every 500 ms from now; the timer thread is cancelled when the view is detached.
        blinkTimer.schedule(blinkTask, new Date(), 500);
    }

    /**
     * Takes the given string as the text to draw, clears the pending flag and moves the caret to
     * the end.
     */
    @Override
    public void addWatcher(TextWatcher watcher, String text) {
        redrawPending = false;
        currentText = text;
        setSelection(getText().length());
        updateTextPosition();
    }

    @Override
    public void setGravity(int gravity) {
        super.setGravity(gravity);
        updateTextPosition();
    }

    @Override
    public void setText(CharSequence text, TextView.BufferType type) {
        // currentText is updated before the superclass stores the text, so the positions computed
        // below use the new string.
        currentText = text.toString();
        super.setText(text, type);
        setSelection(getText().length());
        updateTextPosition();
    }

    @Override
    public void setTextColor(int color) {
        super.setTextColor(Color.TRANSPARENT);
        // we draw text ourselves
        if (textPaint != null) {
            textPaint.setColor(color);
        }
    }

    @Override
    public void setTextSize(float size) {
        if (textPaint == null) {
            return;
        }
        // The paints work in pixels, so the size is multiplied by the display density: size 20 at
        // density 2 gives 40 px.
        textPaint.setTextSize(size
                * BleUtils.getDisplayMetrics().density);
        hintPaint.setTextSize(size
                * BleUtils.getDisplayMetrics().density);
        updateTextPosition();
        super.setTextSize(size);
    }

    @Override
    public void setTypeface(Typeface tf) {
        super.setTypeface(tf);
        if (textPaint != null) {
            textPaint.setTypeface(tf);
            updateTextPosition();
        }
    }

    /**
     * Can be called from any thread because the message is handled on the main looper.
     */
    public void requestRedraw() {
        Message message = blinkHandler.obtainMessage();
        if (message.getTarget() != null) {
            message.sendToTarget();
        }
    }

    public boolean isRedrawPending() {
        return redrawPending;
    }

    public void clearRedrawPending() {
        redrawPending = false;
    }

    public void setPaused(boolean value) {
        paused = value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor's timer is still present on the first attach; a new one is made only
        // after a detach has cancelled it, since a cancelled Timer cannot take new tasks.
        if (blinkTimer == null) {
            blinkTask = new CursorBlinkTask();
            blinkTask.setView(this);
            blinkTimer = new Timer();
            blinkTimer.schedule(blinkTask, new Date(), 500);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        if (blinkTimer != null) {
            blinkTimer.cancel();
            blinkTimer = null;
        }
        super.onDetachedFromWindow();
    }
}
