/*
 * Parses one two-byte scale weight frame, 1500 steps of 0.05 kg, under both values of the
 * settings' visible flag and checks the kg and pound results.
 */
package com.fennenex.lib.devices.ble;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.fennenex.lib.devices.ble.scale.Bf700Scale;
import com.fennenex.lib.measurement.Measurement;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The scale's weight frame (0.05 kg steps) in kg or, with the profile in lbs, in pounds. */
@RunWith(RobolectricTestRunner.class)
public class ScaleUnitTest {
	@Test
	public void weightInKgOrLbsFollowsTheUnitTheHandlerSets() {
		Context ctx = RuntimeEnvironment.getApplication();
		Bf700Scale scale = new Bf700Scale();
		scale.initSettings();
		byte[] frame = { 0x05, (byte) 0xDC }; // 1500 x 0.05 kg
		scale.getSettings().setVisible(true); // metric
		assertEquals("75", ((Measurement) scale.parse(frame, scale.getSettings(), ctx).get(0)).getLight().getValue());
		scale.getSettings().setVisible(false);
		// 75 kg times about 2.2046 is 165.35 lb, shown with one decimal as 165.3.
		assertEquals("165.3", ((Measurement) scale.parse(frame, scale.getSettings(), ctx).get(0)).getLight().getValue());
	}
}
