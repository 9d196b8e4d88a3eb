/*
 * Draws a numeric key pad from static key bitmaps and turns touches into key codes for an
 * OnKeyboardActionListener. The grid is 4 rows by 5 columns in portrait and 2 rows by 9 columns in
 * landscape, with key sizes worked out once from the screen size when the class loads.
 * onTouchEvent maps the touch position to keyRow and keyColumn. onDraw reads those to highlight
 * the pressed key, and keyCode, keyBitmap and currentKeyLabel translate them for the same layout.
 * When the blind mode setting is on, moving a finger announces each key label through
 * accessibility events, and lifting it releases the key under the finger.
 */
package com.fennenex.app.gui.lib;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.inputmethodservice.KeyboardView;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import com.fennenex.app.R;
import com.fennenex.lib.AppSettings2;
import com.fennenex.lib.AppStorage;
import com.fennenex.lib.ContextHolder;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.text.Localizer;
import com.fennenex.lib.BleUtils;

/**
 * Numerical key pad view, based on android.inputmethodservice.KeyboardView.
 */
public class NumPadView extends KeyboardView {

  /**
   * Row of the key under the touch, or -1 when there is none. onTouchEvent writes it, and onDraw,
   * keyCode and currentKeyLabel read it. Because the value comes straight from the touch position
   * it can lie beyond the grid, and the lookups then return -1, null or an empty label.
   */
  protected int keyRow = -1;
  /**
   * Column of the key under the touch, with the same -1 and out-of-grid rules as keyRow.
   */
  protected int keyColumn = -1;
  /**
   * Context given to the constructor, used to read AppSettings2 and the Localizer texts; it is
   * null until the constructor runs.
   */
  private Context context = null;

  /**
   * Receiver of onRelease calls, set only by setOnKeyboardActionListener. onTouchEvent calls it
   * without a null check whenever a release lands on a key, so it must be set before then.
   */
  protected OnKeyboardActionListener keyActionListener;

  /* Are we in landscape mode? */
  private static final boolean landscape =
      (ContextHolder.getContext().getResources().getConfiguration().orientation
          == Configuration.ORIENTATION_LANDSCAPE);

  /* Device dimensions */
  private static final DisplayMetrics metrics = BleUtils.v();
  /**
   * Orientation and metrics are read once, when the class is initialized, which needs
   * ContextHolder.getContext() to return a context by then. Later rotations do not change these
   * sizes; onTouchEvent and onDraw check the current orientation each time to pick which set to
   * use.
   */
  private static final int shortSide = (landscape ? metrics.heightPixels : metrics.widthPixels);
  /**
   * longSide takes the other dimension, so the pair holds the smaller and the larger screen side
   * whichever orientation was current at class load. For example, 1080 by 1920 gives shortSide
   * 1080 and longSide 1920 either way.
   */
  private static final int longSide =
      (landscape ? BleUtils.v().widthPixels : BleUtils.v().heightPixels);

  /* Sizes */
  private static final int portraitKeyWidth = (int) ((float) shortSide / 5 + 0.5f);
  /**
   * Five portrait keys span the short side, and each height is the width divided by 1.4814814,
   * rounded by adding 0.5 before the int cast. With shortSide 1080, the width is 216 and the
   * height is (int)(145.8 + 0.5) = 146.
   */
  private static final int portraitKeyHeight = (int) ((float) portraitKeyWidth / 1.4814814f + 0.5f);

  /**
   * Nine landscape keys span the long side. With longSide 1920, the width is (int)(213.33 + 0.5) =
   * 213 and the height is (int)(143.78 + 0.5) = 144.
   */
  private static final int landscapeKeyWidth = (int) ((float) longSide / 9 + 0.5f);
  private static final int landscapeKeyHeight =
      (int) ((float) landscapeKeyWidth / 1.4814814f + 0.5f);

  /**
   * Pad heights for the 4-row and 2-row layouts, for example 584 and 288 pixels with the sizes
   * above. onDraw anchors the rows to the bottom of the view, so a view of this height shows the
   * whole grid.
   */
  public static final int portraitPadHeight = portraitKeyHeight * 4;
  public static final int landscapePadHeight = landscapeKeyHeight * 2;

  /**
   * Starts true and is set again by blind-mode ACTION_UP and ACTION_CANCEL. Only blind-mode moves
   * clear it; the normal touch path only reads it. While it is set, a move updates the key, and in
   * blind mode announces it, even when the cell has not changed.
   */
  private boolean firstMove = true;
  /**
   * Accessibility service fetched in the constructor; sendAccessibilityText sends events only
   * while it reports itself enabled.
   */
  private AccessibilityManager accessibilityManager;

  /* Images */
  protected static Bitmap digit0 = null;
  protected static Bitmap digit0Pressed = null;
  protected static Bitmap digit1 = null;
  protected static Bitmap digit1Pressed = null;
  protected static Bitmap digit2 = null;
  protected static Bitmap digit2Pressed = null;
  protected static Bitmap digit3 = null;
  protected static Bitmap digit3Pressed = null;
  protected static Bitmap digit4 = null;
  protected static Bitmap digit4Pressed = null;
  protected static Bitmap digit5 = null;
  protected static Bitmap digit5Pressed = null;
  protected static Bitmap digit6 = null;
  protected static Bitmap digit6Pressed = null;
  protected static Bitmap digit7 = null;
  protected static Bitmap digit7Pressed = null;
  protected static Bitmap digit8 = null;
  protected static Bitmap digit8Pressed = null;
  protected static Bitmap digit9 = null;
  protected static Bitmap digit9Pressed = null;
  protected static Bitmap plus = null;
  protected static Bitmap plusPressed = null;
  protected static Bitmap minus = null;
  protected static Bitmap minusPressed = null;
  protected static Bitmap star = null;
  protected static Bitmap starPressed = null;
  protected static Bitmap slash = null;
  protected static Bitmap slashPressed = null;
  protected static Bitmap comma = null;
  protected static Bitmap commaPressed = null;
  protected static Bitmap point = null;
  protected static Bitmap pointPressed = null;
  protected static Bitmap higher = null;
  protected static Bitmap higherPressed = null;
  protected static Bitmap backSpace = null;
  protected static Bitmap backSpacePressed = null;
  protected static Bitmap enter = null;
  protected static Bitmap enterPressed = null;

  static {
    // Fills every normal and pressed image once, at class initialization, into static fields that
    // all instances share. keyBitmap only chooses among these fields, and onDraw scales each image
    // into its key rectangle, so the image size does not set the key size.
    digit0 = BleUtils.u((R.drawable.keyboard_nr_0), null);
    digit0Pressed = BleUtils.u((R.drawable.keyboard_nr_0_pressed), null);
    digit1 = BleUtils.u((R.drawable.keyboard_nr_1), null);
    digit1Pressed = BleUtils.u((R.drawable.keyboard_nr_1_pressed), null);
    digit2 = BleUtils.u((R.drawable.keyboard_nr_2), null);
    digit2Pressed = BleUtils.u((R.drawable.keyboard_nr_2_pressed), null);
    digit3 = BleUtils.u((R.drawable.keyboard_nr_3), null);
    digit3Pressed = BleUtils.u((R.drawable.keyboard_nr_3_pressed), null);
    digit4 = BleUtils.u((R.drawable.keyboard_nr_4), null);
    digit4Pressed = BleUtils.u((R.drawable.keyboard_nr_4_pressed), null);
    digit5 = BleUtils.u((R.drawable.keyboard_nr_5), null);
    digit5Pressed = BleUtils.u((R.drawable.keyboard_nr_5_pressed), null);
    digit6 = BleUtils.u((R.drawable.keyboard_nr_6), null);
    digit6Pressed = BleUtils.u((R.drawable.keyboard_nr_6_pressed), null);
    digit7 = BleUtils.u((R.drawable.keyboard_nr_7), null);
    digit7Pressed = BleUtils.u((R.drawable.keyboard_nr_7_pressed), null);
    digit8 = BleUtils.u((R.drawable.keyboard_nr_8), null);
    digit8Pressed = BleUtils.u((R.drawable.keyboard_nr_8_pressed), null);
    digit9 = BleUtils.u((R.drawable.keyboard_nr_9), null);
    digit9Pressed = BleUtils.u((R.drawable.keyboard_nr_9_pressed), null);
    plus = BleUtils.u((R.drawable.keyboard_plus), null);
    plusPressed = BleUtils.u((R.drawable.keyboard_plus_pressed), null);
    minus = BleUtils.u((R.drawable.keyboard_minus), null);
    minusPressed = BleUtils.u((R.drawable.keyboard_minus_pressed), null);
    star = BleUtils.u((R.drawable.keyboard_stern), null);
    starPressed = BleUtils.u((R.drawable.keyboard_stern_pressed), null);
    slash = BleUtils.u((R.drawable.keyboard_slash), null);
    slashPressed = BleUtils.u((R.drawable.keyboard_slash_pressed), null);
    comma = BleUtils.u((R.drawable.keyboard_komma), null);
    commaPressed = BleUtils.u((R.drawable.keyboard_komma_pressed), null);
    point = BleUtils.u((R.drawable.keyboard_point), null);
    pointPressed = BleUtils.u((R.drawable.keyboard_point_pressed), null);
    higher = BleUtils.u((R.drawable.keyboard_higher), null);
    higherPressed = BleUtils.u((R.drawable.keyboard_higher_pressed), null);
    backSpace = BleUtils.u((R.drawable.keyboard_back_space), null);
    backSpacePressed = BleUtils.u((R.drawable.keyboard_back_space_pressed), null);
    enter = BleUtils.u((R.drawable.keyboard_enter), null);
    enterPressed = BleUtils.u((R.drawable.keyboard_enter_pressed), null);
  }

  /**
   * Returns the value of the current key (depending on the keyColumn and keyRow value).
   *
   * @return The label of the key.
   */
  private String currentKeyLabel(boolean landscape) {
    // A position outside the current layout falls through every switch and leaves this empty
    // string as the result.
    String retval = "";

    // The landscape argument comes from the caller's current orientation check, not the static
    // field, and must match the layout that produced keyRow and keyColumn.
    if (landscape) {
      /* Landscape mode */
      switch (keyRow) {
        case 0:
          switch (keyColumn) {
            case 0:
              retval = "1";
              break;
            case 1:
              retval = "2";
              break;
            case 2:
              retval = "3";
              break;
            case 3:
              retval = "4";
              break;
            case 4:
              retval = "5";
              break;
            case 5:
              retval = "6";
              break;
            case 6:
              retval = "7";
              break;
            case 7:
              retval = "8";
              break;
            case 8:
              retval = "9";
              break;
            default:
              break;
          }
          break;

        case 1:
          switch (keyColumn) {
            case 0:
              retval = "0";
              break;
            case 1:
              // The label follows UnitFormatter's decimal separator: a comma gives ",", and any
              // other separator gives ".".
              retval = (UnitFormatter.getDecimalSeparator() == ',' ? "," : ".");
              break;
            case 2:
              retval = "+";
              break;
            case 3:
              retval = "-";
              break;
            case 4:
              retval = "*";
              break;
            case 5:
              retval = "/";
              break;
            case 6:
              retval = ">";
              break;
            case 7:
              // This key's label is the text Localizer returns for key "129". Portrait uses the
              // same lookup in column 4 of rows 0 and 1, where keyBitmap draws the backSpace
              // images.
              retval = Localizer.getInstance(context).getText(context, "129");
              break;
            case 8:
              retval = "Enter";
              break;
            default:
              break;
          }
          break;

        default:
          // Return empty value.
          break;
      }
    } else {
      /* Portrait mode */
      switch (keyRow) {
        // Portrait column 4 holds two double-height keys. Rows 0 and 1 give the same label there,
        // as do rows 2 and 3, matching how onDraw and keyCode merge those cells.
        case 0:
          switch (keyColumn) {
            case 0:
              retval = "1";
              break;
            case 1:
              retval = "2";
              break;
            case 2:
              retval = "3";
              break;
            case 3:
              retval = "/";
              break;
            case 4:
              retval = Localizer.getInstance(context).getText(context, "129");
              break;
            default:
              break;
          }
          break;

        case 1:
          switch (keyColumn) {
            case 0:
              retval = "4";
              break;
            case 1:
              retval = "5";
              break;
            case 2:
              retval = "6";
              break;
            case 3:
              retval = "*";
              break;
            case 4:
              retval = Localizer.getInstance(context).getText(context, "129");
              break;
            default:
              break;
          }
          break;

        case 2:
          switch (keyColumn) {
            case 0:
              retval = "7";
              break;
            case 1:
              retval = "8";
              break;
            case 2:
              retval = "9";
              break;
            case 3:
              retval = "-";
              break;
            case 4:
              retval = "Enter";
              break;
            default:
              break;
          }
          break;

        case 3:
          switch (keyColumn) {
            case 0:
              retval = (UnitFormatter.getDecimalSeparator() == ',' ? "," : ".");
              break;
            case 1:
              retval = "0";
              break;
            case 2:
              retval = ">";
              break;
            case 3:
              retval = "+";
              break;
            case 4:
              retval = "Enter";
              break;
            default:
              break;
          }
          break;

        default:
          // Return empty value.
          break;
      }
    }

    return retval;
  }

  /**
   * Get the key code.
   *
   * @return The internal code of the key, or -1 if there is no key at that position.
   */
  private int keyCode(int Row, int Col, boolean landscape) {
    // Both layouts share these codes. Digits map to their own value, and 10 to 13 map to +, -, *
    // and /. 15 is >, 16 is the key labelled through Localizer and 17 is Enter. 14 goes to the
    // landscape decimal key and to the portrait one when the separator is a comma; 18 goes to the
    // portrait one otherwise. Anything off the grid stays -1.
    int retval = -1;

    if (landscape) {
      /* Values for landscape mode */
      switch (Row) {

        case 0:
          switch (Col) {
            case 0:
              retval = 1;
              break;
            case 1:
              retval = 2;
              break;
            case 2:
              retval = 3;
              break;
            case 3:
              retval = 4;
              break;
            case 4:
              retval = 5;
              break;
            case 5:
              retval = 6;
              break;
            case 6:
              retval = 7;
              break;
            case 7:
              retval = 8;
              break;
            case 8:
              retval = 9;
              break;
            default:
              break;
          }
          break;

        case 1:
          switch (Col) {
            case 0:
              retval = 0;
              break;
            case 1:
              retval = 14;
              break;
            case 2:
              retval = 10;
              break;
            case 3:
              retval = 11;
              break;
            case 4:
              retval = 12;
              break;
            case 5:
              retval = 13;
              break;
            case 6:
              retval = 15;
              break;
            case 7:
              retval = 16;
              break;
            case 8:
              retval = 17;
              break;
            default:
              break;
          }
          break;

        default:
          // Return default value.
          break;
      }
    } else {
      /* Values for portrait mode */
      switch (Row) {

        case 0:
          switch (Col) {
            case 0:
              retval = 1;
              break;
            case 1:
              retval = 2;
              break;
            case 2:
              retval = 3;
              break;
            case 3:
              retval = 13;
              break;
            // Rows 0 and 1 of column 4 both return 16, and rows 2 and 3 both return 17, so a touch
            // anywhere in a merged double-height cell sends one code.
            case 4:
              retval = 16;
              break;
            default:
              break;
          }
          break;

        case 1:
          switch (Col) {
            case 0:
              retval = 4;
              break;
            case 1:
              retval = 5;
              break;
            case 2:
              retval = 6;
              break;
            case 3:
              retval = 12;
              break;
            case 4:
              retval = 16;
              break;
            default:
              break;
          }
          break;

        case 2:
          switch (Col) {
            case 0:
              retval = 7;
              break;
            case 1:
              retval = 8;
              break;
            case 2:
              retval = 9;
              break;
            case 3:
              retval = 11;
              break;
            case 4:
              retval = 17;
              break;
            default:
              break;
          }
          break;

        case 3:
          switch (Col) {
            case 0:
              // Example: with ',' as the separator this returns 14 and keyBitmap draws comma; with
              // '.' it returns 18 and keyBitmap draws point.
              retval = (UnitFormatter.getDecimalSeparator() == ',' ? 14 : 18);
              break;
            case 1:
              retval = 0;
              break;
            case 2:
              retval = 15;
              break;
            case 3:
              retval = 10;
              break;
            case 4:
              retval = 17;
              break;
            default:
              break;
          }
          break;

        default:
          // Return default value.
          break;
      }
    }

    return retval;
  }

  /**
   * Get the bitmap to the given key.
   *
   * @param Row The key row.
   * @param Col The key column.
   * @param Pressed Whether the pressed image is wanted.
   * @param landscape Whether the landscape layout is used.
   * @return The bitmap of the key, or null if there is no key at that position.
   */
  private Bitmap keyBitmap(int Row, int Col, boolean Pressed, boolean landscape) {
    // Null means no key at this position. onDraw's grid loops stay inside the layout and draw the
    // result without a check, while the pressed-key draw checks for null because keyRow and
    // keyColumn can lie outside the grid.
    Bitmap retval = null;

    if (landscape) {
      /* Bitmaps for landscape mode */
      switch (Row) {

        case 0:
          switch (Col) {
            case 0:
              retval = (Pressed ? digit1Pressed : digit1);
              break;
            case 1:
              retval = (Pressed ? digit2Pressed : digit2);
              break;
            case 2:
              retval = (Pressed ? digit3Pressed : digit3);
              break;
            case 3:
              retval = (Pressed ? digit4Pressed : digit4);
              break;
            case 4:
              retval = (Pressed ? digit5Pressed : digit5);
              break;
            case 5:
              retval = (Pressed ? digit6Pressed : digit6);
              break;
            case 6:
              retval = (Pressed ? digit7Pressed : digit7);
              break;
            case 7:
              retval = (Pressed ? digit8Pressed : digit8);
              break;
            case 8:
              retval = (Pressed ? digit9Pressed : digit9);
              break;
            default:
              break;
          }
          break;

        case 1:
          switch (Col) {
            case 0:
              retval = (Pressed ? digit0Pressed : digit0);
              break;
            case 1:
              retval = (Pressed ? commaPressed : comma);
              break;
            case 2:
              retval = (Pressed ? plusPressed : plus);
              break;
            case 3:
              retval = (Pressed ? minusPressed : minus);
              break;
            case 4:
              retval = (Pressed ? starPressed : star);
              break;
            case 5:
              retval = (Pressed ? slashPressed : slash);
              break;
            case 6:
              retval = (Pressed ? higherPressed : higher);
              break;
            case 7:
              retval = (Pressed ? backSpacePressed : backSpace);
              break;
            case 8:
              retval = (Pressed ? enterPressed : enter);
              break;
            default:
              break;
          }
          break;

        default:
          // Return default value.
          break;
      }
    } else {
      /* Bitmaps for portrait mode */
      switch (Row) {

        case 0:
          switch (Col) {
            case 0:
              retval = (Pressed ? digit1Pressed : digit1);
              break;
            case 1:
              retval = (Pressed ? digit2Pressed : digit2);
              break;
            case 2:
              retval = (Pressed ? digit3Pressed : digit3);
              break;
            case 3:
              retval = (Pressed ? slashPressed : slash);
              break;
            case 4:
              retval = (Pressed ? backSpacePressed : backSpace);
              break;
            default:
              break;
          }
          break;

        case 1:
          switch (Col) {
            case 0:
              retval = (Pressed ? digit4Pressed : digit4);
              break;
            case 1:
              retval = (Pressed ? digit5Pressed : digit5);
              break;
            case 2:
              retval = (Pressed ? digit6Pressed : digit6);
              break;
            case 3:
              retval = (Pressed ? starPressed : star);
              break;
            case 4:
              retval = (Pressed ? backSpacePressed : backSpace);
              break;
            default:
              break;
          }
          break;

        case 2:
          switch (Col) {
            case 0:
              retval = (Pressed ? digit7Pressed : digit7);
              break;
            case 1:
              retval = (Pressed ? digit8Pressed : digit8);
              break;
            case 2:
              retval = (Pressed ? digit9Pressed : digit9);
              break;
            case 3:
              retval = (Pressed ? minusPressed : minus);
              break;
            case 4:
              retval = (Pressed ? enterPressed : enter);
              break;
            default:
              break;
          }
          break;

        case 3:
          switch (Col) {
            case 0:
              // The decimal key image is chosen from UnitFormatter's separator on every call, so a
              // separator change shows on the next draw.
              retval =
                  (Pressed ? (UnitFormatter.getDecimalSeparator() == ',' ? commaPressed
                      : pointPressed) : (UnitFormatter.getDecimalSeparator() == ',' ? comma
                      : point));
              break;
            case 1:
              retval = (Pressed ? digit0Pressed : digit0);
              break;
            case 2:
              retval = (Pressed ? higherPressed : higher);
              break;
            case 3:
              retval = (Pressed ? plusPressed : plus);
              break;
            case 4:
              retval = (Pressed ? enterPressed : enter);
              break;
            default:
              break;
          }
          break;

        default:
          // Return default value.
          break;
      }
    }

    return retval;
  }

  /**
   * Handles all touches itself rather than through KeyboardView. Returning true claims the
   * gesture, and only actions other than down, move and up (plus cancel in blind mode) return
   * false. Key positions come from dividing the touch coordinates by the key size for the current
   * orientation, and a key code reaches the listener only on ACTION_UP.
   */
  @Override
  public boolean onTouchEvent(MotionEvent motionEvent) {

    /* If blind mode is enabled use an other algorithm */
    if (AppSettings2.getInstance(context).isBlindMode()) {
      /* Check if we have a portrait or landscape mode */
      boolean landscape =
          (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
      // Float sizes make the divisions below fractional, so the int cast truncates within a key.
      // With keyWidth 216, x = 500 gives 2.31 and therefore column 2.
      final float keyWidth = (landscape ? landscapeKeyWidth : portraitKeyWidth);
      final float keyHeight = (landscape ? landscapeKeyHeight : portraitKeyHeight);

      /* Down */
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        /* Do nothing in this step */
      } else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
        // The sign check is needed because the cast truncates toward zero. x = -10 gives -0.05,
        // which would become column 0 and select a key while the finger is left of the view.
        if ((motionEvent.getX() < 0) || (motionEvent.getY() < 0)) {
          // An empty announcement goes out only when the finger leaves a key, or on the gesture's
          // first move, so sliding further outside stays silent.
          if (((keyRow > -1) && (keyColumn > -1)) || firstMove) {
            keyRow = -1;
            keyColumn = -1;

            // Notify accessibility player that a new key was found.
            String keyName = "";
            sendAccessibilityText(keyName, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
          }
        } else {
          int newKeyColumn = (int) (motionEvent.getX() / keyWidth);
          int newKeyRow = (int) (motionEvent.getY() / keyHeight);

          // Redraws and announces only when the finger enters another cell, or on a first move,
          // which keeps to one event per key change rather than one per move sample.
          if ((newKeyColumn != keyColumn) || (newKeyRow != keyRow) || firstMove) {
            keyColumn = newKeyColumn;
            keyRow = newKeyRow;

            /* Update screen */
            invalidateAllKeys();

            String oldDescr = "";
            if (getContentDescription() != null) oldDescr = getContentDescription().toString();

            // currentKeyLabel reads the keyRow and keyColumn just set above, so they must be
            // assigned before this call.
            String newDescr = currentKeyLabel(landscape);
            // The announcement is skipped when the new label equals the view's content
            // description; an empty label from a cell off the grid is compared the same way.
            if (!newDescr.equals(oldDescr) || firstMove) {
              // Notify accessibility player that a new key was found.
              sendAccessibilityText(newDescr, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
            }
          }
        }
        // Cleared after every blind-mode move, so later moves in the same gesture announce only on
        // changes.
        firstMove = false;
      }

      /* Up */
      else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
        firstMove = true;

        // Blind mode records nothing on ACTION_DOWN, so the code sent here comes from the keyRow
        // and keyColumn that the moves left behind.
        if ((keyRow > -1) && (keyColumn > -1)) {
          /* Send event */
          keyActionListener.onRelease(keyCode(keyRow, keyColumn, landscape));

          // Notify accessibility player that a new key was choosen.
          String newDescr = currentKeyLabel(landscape);
          // The chosen key's label is announced again after the listener has been called.
          sendAccessibilityText(newDescr, AccessibilityEvent.TYPE_VIEW_ACCESSIBILITY_FOCUSED);
        }

        /* Update screen */
        invalidateAllKeys();
        // Unlike the normal path, keyRow and keyColumn are left unchanged here, so onDraw keeps
        // that key drawn pressed until a later move changes them.
        clearFocus();
      } else if (motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
        // Cancel sets firstMove again without releasing a key, so no code reaches the listener,
        // and it announces the current label as a hover event.
        firstMove = true;

        // Notify accessibility player that a new key was choosen.
        String newDescr = currentKeyLabel(landscape);
        sendAccessibilityText(newDescr, AccessibilityEvent.TYPE_VIEW_HOVER_ENTER);
      } else return false;

      return true;
    } else {
      /* See if we have portrait or landscape mode */
      boolean landscape =
          (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
      final float keyWidth = (landscape ? landscapeKeyWidth : portraitKeyWidth);
      final float keyHeight = (landscape ? landscapeKeyHeight : portraitKeyHeight);

      /* Down */
      if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
        /* Get pressed keyColumn and keyRow */
        keyColumn = (int) (motionEvent.getX() / keyWidth);
        // Down selects the key at once so onDraw shows it pressed. A touch right of or below the
        // grid gives indices that keyBitmap and keyCode treat as no key.
        keyRow = (int) (motionEvent.getY() / keyHeight);

        /* Update screen */
        invalidateAllKeys();
      }

      /* Move */
      else if (motionEvent.getAction() == MotionEvent.ACTION_MOVE) {
        // This is the same sign check as in blind mode; without it, truncation would map slightly
        // negative coordinates to row or column 0.
        if ((motionEvent.getX() < 0) || (motionEvent.getY() < 0)) {
          // Leaving past the left or top edge clears the key and redraws; further moves outside
          // return without a redraw once the indices are -1 and firstMove is clear.
          if (((keyRow > -1) && (keyColumn > -1)) || firstMove) {
            keyRow = -1;
            keyColumn = -1;
          } else return true;
        } else {
          int tempColumn = (int) (motionEvent.getX() / keyWidth);
          int tempRow = (int) (motionEvent.getY() / keyHeight);

          // A move into another cell, or any move while firstMove is set, updates the key and
          // redraws; this path never changes firstMove itself.
          if (((tempColumn != keyColumn) || (tempRow != keyRow)) || firstMove) {
            keyColumn = tempColumn;
            keyRow = tempRow;
          } else return true;
        }

        /* Update screen */
        invalidateAllKeys();
      }

      /* Up */
      else if (motionEvent.getAction() == MotionEvent.ACTION_UP) {
        /* The storage lookups and the first keyCode call have no used result */
        AppStorage.getInstance();
        if ((keyRow > -1) && (keyColumn > -1)) {
          /* Send event */
          AppStorage.getInstance();
          AppStorage.getInstance();
          keyCode(keyRow, keyColumn, landscape);
          // keyCode returns -1 for a position off the grid, and that value is still passed to
          // onRelease.
          keyActionListener.onRelease(keyCode(keyRow, keyColumn, landscape));
        }
        // Clearing the indices here removes the pressed highlight on the redraw below.
        keyColumn = -1;
        keyRow = -1;

        /* Update screen */
        invalidateAllKeys();
        clearFocus();
      } else return false;
    }

    return true;
  }

  /**
   * Class constructor.
   *
   * @param context The context of the view.
   */
  @SuppressWarnings("deprecation")
  public NumPadView(Context context) {
    // Null attributes leave KeyboardView at its defaults. This class never calls setKeyboard,
    // because it draws and maps the keys itself.
    super(context, null);

    this.context = context;

    // Opaque black fills any area the key rectangles do not cover, such as space above the grid in
    // a taller view.
    setBackgroundColor(0xff000000);
    setFocusableInTouchMode(true);

    // Get the accessibility manager.
    accessibilityManager =
        (AccessibilityManager) this.context.getSystemService(Context.ACCESSIBILITY_SERVICE);
  }

  /**
   * Sends the given text as accessibility event, if accessibility is enabled.
   *
   * @param text The text to announce.
   * @param eventType The accessibility event type.
   */
  private void sendAccessibilityText(String text, int eventType) {
    // Nothing is built or sent while accessibility is off.
    if (accessibilityManager.isEnabled()) {
      // Notify accessibility player that a new key was found.
      AccessibilityEvent ev = AccessibilityEvent.obtain(eventType);
      // Fills the event with this view's standard accessibility details before the label text is
      // added.
      onInitializeAccessibilityEvent(ev);
      // These lines only print event fields to standard output; they do not change the event.
      System.out.println("RecordCount: " + ev.getRecordCount());
      System.out.println("ItemCount: " + ev.getItemCount());
      System.out.println("Before Text: " + ev.getBeforeText());
      System.out.println("getContentDescription: " + ev.getContentDescription());

      // The label becomes the event text that accessibility services present to the user.
      ev.getText().add(text);
      accessibilityManager.sendAccessibilityEvent(ev);
    }
  }

  /**
   * Draws every key of the current orientation's grid with its normal image, then draws the
   * pressed image over the key at keyRow and keyColumn. Rows are placed from the bottom of the
   * view upward, so any extra height stays above the pad. KeyboardView's own drawing is not
   * called.
   */
  @Override
  public void onDraw(Canvas canvas) {
    /* Check if we have a portrait or landscape mode */
    boolean landscape =
        (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);

    int height = getHeight();

    if (landscape) {
      /* Landscape mode, 2 x 9 keys */
      int row;
      for (int column = 0; column < 9; column++) {
        for (row = 0; row < 2; row++) {
          Bitmap keyBitmap = keyBitmap(row, column, false, landscape);
          // Row r covers height - (2 - r) * keyHeight to height - (1 - r) * keyHeight. With height
          // 288 and keyHeight 144, row 0 spans 0 to 144 and row 1 spans 144 to 288.
          canvas.drawBitmap(keyBitmap, new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()),
              new Rect(column * landscapeKeyWidth, height - (2 - row) * landscapeKeyHeight,
                  (column + 1) * landscapeKeyWidth, height - (1 - row) * landscapeKeyHeight), null);
        }
      }

      /* Draw the current pressed key */
      if ((keyRow > -1) && (keyColumn > -1)) {
        Bitmap keyBitmap = keyBitmap(keyRow, keyColumn, true, landscape);

        // Skips indices off the grid, such as a touch past the ninth column.
        if (keyBitmap != null)
          canvas.drawBitmap(keyBitmap, new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()),
              new Rect(keyColumn * landscapeKeyWidth, height - (2 - keyRow) * landscapeKeyHeight,
                  (keyColumn + 1) * landscapeKeyWidth, height - (1 - keyRow) * landscapeKeyHeight),
              null);
      }
    } else {
      /* Portrait mode, 4 x 5 keys */
      int row;
      for (int column = 0; column < 5; column++) {
        for (row = 0; row < 4; row++) {
          Bitmap keyBitmap = keyBitmap(row, column, false, landscape);

          // Column 4 draws rows 0 and 1 into one rectangle two keys high, and rows 2 and 3 into
          // the one below it, so each merged key is drawn twice with the same image.
          if (column == 4) {
            if (row < 2) {
              canvas.drawBitmap(keyBitmap,
                  new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()),
                  new Rect(4 * portraitKeyWidth, height - 4 * portraitKeyHeight, 5
                      * portraitKeyWidth, height - 2 * portraitKeyHeight), null);
            } else {
              canvas.drawBitmap(keyBitmap,
                  new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()), new Rect(
                      4 * portraitKeyWidth, height - 2 * portraitKeyHeight, 5 * portraitKeyWidth,
                      height), null);
            }
          } else {
            // Example with height 584 and keyHeight 146: row 0 spans 0 to 146 and row 3 spans 438
            // to 584.
            canvas.drawBitmap(keyBitmap, new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()),
                new Rect(column * portraitKeyWidth, height - (4 - row) * portraitKeyHeight,
                    (column + 1) * portraitKeyWidth, height - (3 - row) * portraitKeyHeight), null);
          }
        }
      }

      /* Draw the current pressed key */
      if ((keyRow > -1) && (keyColumn > -1)) {
        Bitmap keyBitmap = keyBitmap(keyRow, keyColumn, true, landscape);

        if (keyBitmap != null) {
          // The pressed image uses the same merged rectangles as the grid loop, so it fully covers
          // its key.
          if (keyColumn == 4) {
            if (keyRow < 2) {
              canvas.drawBitmap(keyBitmap,
                  new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()),
                  new Rect(4 * portraitKeyWidth, height - 4 * portraitKeyHeight, 5
                      * portraitKeyWidth, height - 2 * portraitKeyHeight), null);
            } else {
              canvas.drawBitmap(keyBitmap,
                  new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()), new Rect(
                      4 * portraitKeyWidth, height - 2 * portraitKeyHeight, 5 * portraitKeyWidth,
                      height), null);
            }
          } else {
            canvas.drawBitmap(keyBitmap,
                new Rect(0, 0, keyBitmap.getWidth(), keyBitmap.getHeight()),
                new Rect(keyColumn * portraitKeyWidth, height - (4 - keyRow) * portraitKeyHeight,
                    (keyColumn + 1) * portraitKeyWidth, height - (3 - keyRow) * portraitKeyHeight),
                null);
          }
        }
      }
    }
  }

  /**
   * Stores the listener in this class's own field instead of passing it to KeyboardView, so it
   * receives key events only through the onRelease calls in onTouchEvent.
   */
  @Override
  public void setOnKeyboardActionListener(OnKeyboardActionListener listener) {
    keyActionListener = listener;
  }
}
