/*
 * A custom ViewGroup that shows a centered title with optional left and right buttons, placed by
 * hand in fixed fractions of the width. setItem reads a NavItemConfig to pick, style and attach
 * each side's button. onMeasure and onLayout then size and place the title and whichever buttons
 * are set. onDraw stretches a shared bar bitmap over the whole view. Buttons come from per-mode
 * cached instances, so switching modes back and forth reuses the same Button objects.
 */
package com.fennenex.app.gui.lib.navbar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.fennenex.app.R;
import com.fennenex.lib.DrawableCache;
import com.fennenex.lib.UnitFormatter;
import com.fennenex.lib.BleUtils;

public class NavigationBar extends ViewGroup
{
	/**
	 * 44 dp converted to pixels and truncated: at density 2.0 this is 88 px, at 1.5 it is 66 px.
	 */
	public static final int barHeight = (int) (BleUtils.getDisplayMetrics().density * 44.0F);
	/**
	 * Buttons take the full bar height; the mode 2 width rule in setItem compares against it.
	 */
	public static final int buttonHeight = barHeight;
	
	private static final Bitmap plusIcon = BleUtils.loadBitmap(R.drawable.grid_navigation_plus);
	private static final Bitmap plusPressedIcon = 
			BleUtils.loadBitmap(R.drawable.grid_navigation_plus_pressed);
	
	/**
	 * Covers the whole shared navigation bar bitmap and is computed once, at class load.
	 */
	private static final Rect sourceRect = new Rect(0, 0, 
			DrawableCache.getNavigationBar().getWidth(), 
			DrawableCache.getNavigationBar().getHeight());
			
	/**
	 * Static and shared by every bar; onDraw rewrites its right and bottom to the view's size
	 * before each draw, so only its origin stays fixed.
	 */
	private static final Rect destRect = new Rect(0, 0, 0, 0);
	
	private Context context;
	private TextView titleView;

	/**
	 * The button currently shown on each side; each points at one of the cached instances below,
	 * or is null.
	 */
	private Button leftButton = null;
	private Button rightButton = null;
	/**
	 * Per-mode instances created on first use and kept while a side is hidden, so a later setItem
	 * in the same mode reuses them.
	 */
	private Button leftPlainButton = null;
	private Button leftIconButton = null;
	private Button rightPlainButton = null;
	private Button rightIconButton = null;
	private GrayNavButton rightAddButton = null;
	/**
	 * Mode last applied per side; setItem restyles a side only when the mode differs or no button
	 * is current.
	 */
	private int leftMode = 0;
	private int rightMode = 0;
	/**
	 * Read only by onMeasure; onLayout positions any non-null button regardless of these flags.
	 */
	private boolean leftVisible = false;
	private boolean rightVisible = false;
	/**
	 * Width of the mode 2 add button, -1 until mode 2 is first chosen; it is read only in that
	 * mode.
	 */
	private int rightButtonWidth = -1;

	public void onReset()
	{
		
	}
	
	/**
	 * Detaches both buttons but keeps leftButton and rightButton set, unlike the hidden-side
	 * branches of setItem, which also null them.
	 */
	public void clearButtons()
	{
		if (this.leftButton != null)
			this.removeView(this.leftButton);

		if (this.rightButton != null)
			this.removeView(this.rightButton);
		
		this.leftVisible = false;
		this.rightVisible = false;
	}

	/**
	 * Shrinks against the title's current width, which is 0 before the first layout; onLayout
	 * repeats the shrink with the laid-out width.
	 */
	public void setTitleText(String title)
	{
		this.titleView.setText(title);
		this.titleView.setContentDescription(title);
		
		UnitFormatter.shrinkTextSize(this.titleView, this.titleView.getWidth(), 20);
	}
	
	public void showBackButton()
	{
		if (this.leftButton != null)
			this.leftButton.setVisibility(View.VISIBLE);
	}
	
	public void hideBackButton()
	{
		if (this.leftButton != null)
			this.leftButton.setVisibility(View.INVISIBLE);
	}
	
	public Button getLeftButton()
	{
		return this.leftButton;
	}
	
	public Button getRightButton()
	{
		return this.rightButton;
	}

	/**
	 * A null config clears both sides, as clearButtons does. Otherwise isEnabled drives the left
	 * button and isVisible the right. Each shown side gets its text, a shrink to fit and the
	 * config's click listener, and each hidden side is detached and reset to mode 0.
	 */
	public void setItem(NavItemConfig config)
	{
		if (config == null)
		{
			if (this.leftButton != null)
				this.removeView(this.leftButton);

			if (this.rightButton != null)
				this.removeView(this.rightButton);
			
			this.leftVisible = false;
			this.rightVisible = false;
			
			return;
		}
		
			if (config.isEnabled())
			{
				int mode = config.getIconResId();
				
				this.leftVisible = true;
				
				if (this.leftButton == null || mode != this.leftMode)
				{
					this.leftMode = mode;
					
					// On the left, mode 1 is the blue button and mode 0 the gray one; the right
					// side uses the opposite numbering.
					if (mode == 1)
					{
						if (this.leftPlainButton == null)
							this.leftPlainButton = new BlueNavButton(this.context);
						
						this.leftButton = this.leftPlainButton;
					}
					else if (mode == 0)
					{
						if (this.leftIconButton == null)
							this.leftIconButton = new GrayNavButton(this.context);
						
						this.leftButton = this.leftIconButton;
					}

					// Styling runs only when a button is (re)chosen, since the cached instances
					// keep it across calls.
					this.leftButton.setPadding(5, 0, 5, 0);
	
					this.leftButton.setTextColor(Color.WHITE);
					this.leftButton.setGravity(Gravity.CENTER);
					this.leftButton.setSingleLine();
				}
				
				this.addView(this.leftButton);
				
				String leftText = config.getTitle();
				
				this.leftButton.setText(leftText);
				// Shrinks against the width from the last layout.
				UnitFormatter.shrinkTextSize(this.leftButton, this.leftButton.getWidth(), 16);
				
				View.OnClickListener leftAction = config.getLeftClickListener();
				this.leftButton.setOnClickListener(leftAction);
			}
			else
			{
				// The view is removed from this group and the reference dropped.
				if (this.leftButton != null)
					this.removeView(this.leftButton);
				this.leftButton = null;
				this.leftVisible = false;
				this.leftMode = 0;
			}
			
			if (config.isVisible())
			{
				int mode = config.getLabelResId();
				
				this.rightVisible = true;
				
				if (this.rightButton == null || mode != this.rightMode)
				{
					this.rightMode = mode;
					
					// Right side: mode 0 is the blue button, mode 1 the gray one, and mode 2 a
					// gray button with the plus icons.
					if (mode == 0)
					{
						if (this.rightPlainButton == null)
							this.rightPlainButton = new BlueNavButton(this.context);
						
						this.rightButton = this.rightPlainButton;
					}
					else if (mode == 1)
					{
						if (this.rightIconButton == null)
							this.rightIconButton = new GrayNavButton(this.context);
						
						this.rightButton = this.rightIconButton;
					}
					else if (mode == 2)
					{
						// Mode 2 has its own GrayNavButton slot, so it never meets mode 0's
						// BlueNavButton.
						if (this.rightAddButton == null)
							this.rightAddButton = new GrayNavButton(this.context);
						
						this.rightAddButton.setIcon(NavigationBar.plusIcon);
						this.rightAddButton.setPressedIcon(NavigationBar.plusPressedIcon);
						
						this.rightButton = this.rightAddButton;
						
						// Button width from the icon width, at least the button height
						int buttonWidth = NavigationBar.plusIcon.getWidth() + 10;
						// An icon narrower than the height minus 10 gets the button height, plus 1
						// when the icon width is odd. With a height of 88, an icon of 30 gives 88,
						// 31 gives 89, and 90 gives 100.
						buttonWidth = (buttonWidth < buttonHeight) ? (((NavigationBar.plusIcon.getWidth() % 2) 
								!= 0) ? (buttonHeight + 1) : buttonHeight) : buttonWidth;
						this.rightButtonWidth = buttonWidth;
					}
					
					this.rightButton.setPadding(5, 0, 5, 0);

					this.rightButton.setTextColor(Color.WHITE);
					this.rightButton.setGravity(Gravity.CENTER);
					this.rightButton.setSingleLine();
				}
				
				this.addView(this.rightButton);
				
				String rightText = config.getDescription();
				
				this.rightButton.setText(rightText);
				UnitFormatter.shrinkTextSize(this.rightButton, this.rightButton.getWidth(), 16);
				
				View.OnClickListener rightAction = config.getRightClickListener();
				this.rightButton.setOnClickListener(rightAction);
			}
			else
			{
				if (this.rightButton != null)
					this.removeView(this.rightButton);
				this.rightButton = null;
				this.rightVisible = false;
				this.rightMode = 0;
			}
	}

	/**
	 * Only the title is added here; buttons are added later by setItem.
	 */
	public NavigationBar(Context context)
	{
		super(context);
		
		this.context = context;
		
		this.setBackgroundColor(Color.WHITE);
		
		// title
		this.titleView = new TextView(context);
		this.titleView.setTypeface(Typeface.DEFAULT_BOLD);
		this.titleView.setTextColor(Color.WHITE);
		this.titleView.setSingleLine();
		this.titleView.setPadding(0, 0, 0, 0);
		this.titleView.setGravity(Gravity.CENTER);
		
		this.addView(this.titleView);
	}
	
	@Override
	public void onDraw(Canvas canvas)
	{
		if (canvas == null)
			return;
		
		// The bar bitmap is stretched from sourceRect over the full view after the default
		// drawing, covering the white background.
		super.onDraw(canvas);
		
		destRect.right = this.getWidth();
		destRect.bottom = this.getHeight();
		
		canvas.drawBitmap(DrawableCache.getNavigationBar(), sourceRect, destRect, null);
	}
	
	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		// The width is split into quarters, and the title spans the middle half from fourth to
		// titleRight; for a width of 1080, fourth is 270 and titleRight is 810.
		final int width = right - left, fourth = width >> 2, titleRight = (width >> 1) + fourth;
		final TextView titleText = this.titleView;
		
		// title
		titleText.layout(fourth, 0, titleRight, barHeight);
		UnitFormatter.shrinkTextSize(titleText, titleText.getWidth(), 20);
		
		// left button
		Button innerView = this.leftButton;
		
		if (innerView != null)
		{
			// A fifth of the width, centered in the first quarter: for 1080 it is 216 wide at
			// offset (270 - 216) / 2 = 27.
			final int buttonWidth = width / 5;
			final int leftOffset = (fourth - buttonWidth) >> 1;
			innerView.layout(leftOffset, 0, leftOffset + buttonWidth, buttonHeight);
			UnitFormatter.shrinkTextSize(innerView, innerView.getWidth(), 16);
		}
		
		innerView = this.rightButton;
		
		if (innerView != null)
		{
			// Only mode 2 uses rightButtonWidth; every other mode gets a fifth-width slot.
			if (this.rightMode != 2)
			{
				final int buttonWidth = width / 5;
				// Centered in the last quarter the same way: for 1080, from 837 to 1053.
				final int leftOffset = titleRight + ((fourth - buttonWidth) >> 1);
				innerView.layout(leftOffset, 0, leftOffset + buttonWidth, buttonHeight);
				UnitFormatter.shrinkTextSize(innerView, innerView.getWidth(), 16);
			}
			else
			{
				// 10 px margin to the right edge.
				innerView.layout(right - this.rightButtonWidth - 10, 0, right - 10, buttonHeight);
			}
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// Both sizes come straight from the specs, and the bar reports exactly them as its
		// measured size.
		final int width = MeasureSpec.getSize(widthMeasureSpec), height = MeasureSpec.getSize(heightMeasureSpec); 
		
		// left button
		Button innerView = this.leftButton;
		
		// A visible button gets a fifth of the width and the button height, matching the slot
		// onLayout gives it.
		if (innerView != null && this.leftVisible)
		{
			final int buttonWidth = width / 5;
			innerView.setWidth(buttonWidth);
			innerView.setHeight(buttonHeight);
			innerView.measure(buttonWidth, buttonHeight);
		}
		
		// right button
		innerView = this.rightButton;
		
		if (innerView != null && this.rightVisible)
		{
			// Special sizing rules if an icon is shown.
			if (this.rightMode == 2)
			{
				innerView.setWidth(this.rightButtonWidth);
				innerView.setHeight(buttonHeight);
				innerView.measure(this.rightButtonWidth, buttonHeight);
			}
			else
			{
				final int buttonWidth = width / 5;
				innerView.setWidth(buttonWidth);
				innerView.setHeight(buttonHeight);
				innerView.measure(buttonWidth, buttonHeight);
			}
		}
		
		// title
		final TextView titleText = this.titleView;
		// Half the width, the same span onLayout gives the title between the first and last
		// quarters.
		final int titleWidth = width / 2;
		titleText.setWidth(titleWidth);
		titleText.setHeight(barHeight);
		titleText.measure(titleWidth, barHeight);

		this.setMeasuredDimension(width, height);
	}
}
