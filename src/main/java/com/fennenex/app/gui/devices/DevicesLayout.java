/*
 * Lays out three controls of the handler as full-width rows, each one title height tall, stacked
 * from the top padding: pair toggle, action button, option toggle.
 */
package com.fennenex.app.gui.devices;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.fennenex.app.dimens.ButtonSizes;

class DevicesLayout extends ViewGroup {
	final BluetoothStateHandler screen;

	public DevicesLayout(BluetoothStateHandler screen, Context context) {
		super(context);
		this.screen = screen;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		// With padding 10 and title height 50 the rows span 10–60, 60–110 and 110–160.
		screen.pairToggle.layout(0, BluetoothStateHandler.padding, right,
				BluetoothStateHandler.padding + ButtonSizes.titleHeight);
		screen.actionButton.layout(0, BluetoothStateHandler.padding + ButtonSizes.titleHeight, right,
				ButtonSizes.titleHeight * 2 + BluetoothStateHandler.padding);
		screen.optionToggle.layout(0,
				ButtonSizes.titleHeight * 2 + BluetoothStateHandler.padding, right,
				ButtonSizes.titleHeight * 3 + BluetoothStateHandler.padding);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// This view keeps the whole offered size; each child is measured at that width and one
		// title height.
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		screen.pairToggle.measure(width, ButtonSizes.titleHeight);
		screen.optionToggle.measure(width, ButtonSizes.titleHeight);
		screen.actionButton.measure(width, ButtonSizes.titleHeight);
		setMeasuredDimension(width, height);
	}
}
