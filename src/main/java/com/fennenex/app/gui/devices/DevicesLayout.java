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
		// Three fixed rows of title height stacked below the top offset, for example offset 10 and
		// height 50 gives 10 to 60, 60 to 110 and 110 to 160.
		screen.header.layout(0, BluetoothStateHandler.topOffset, right,
				BluetoothStateHandler.topOffset + ButtonSizes.titleHeight);
		screen.body.layout(0, BluetoothStateHandler.topOffset + ButtonSizes.titleHeight, right,
				ButtonSizes.titleHeight * 2 + BluetoothStateHandler.topOffset);
		screen.footer.layout(0,
				ButtonSizes.titleHeight * 2 + BluetoothStateHandler.topOffset, right,
				ButtonSizes.titleHeight * 3 + BluetoothStateHandler.topOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = View.MeasureSpec.getSize(widthMeasureSpec);
		int height = View.MeasureSpec.getSize(heightMeasureSpec);
		// Every row is measured at title height regardless of the available height.
		screen.header.measure(width, ButtonSizes.titleHeight);
		screen.footer.measure(width, ButtonSizes.titleHeight);
		screen.body.measure(width, ButtonSizes.titleHeight);
		setMeasuredDimension(width, height);
	}
}
