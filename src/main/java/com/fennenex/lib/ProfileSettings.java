/*
 * Reads and writes the user's profile settings in the private SharedPreferences file "Profile"
 * through one shared instance. Each setter commits at once, either directly or through BleUtils
 * helpers, and each getter returns a fixed default when its key is absent. The two 24-slot arrays
 * are stored as one float key per slot.
 */
package com.fennenex.lib;

import android.content.Context;
import android.content.SharedPreferences;

import com.fennenex.lib.BleUtils;

public class ProfileSettings {
	private static ProfileSettings instance;
	private SharedPreferences preferencesProfile;

	private ProfileSettings(Context context) {
		this.preferencesProfile = context.getSharedPreferences(
				"Profile", 0);
	}

	/**
	 * The context is used only on the first call; later calls return the same instance whatever
	 * context they pass.
	 */
	public static ProfileSettings getInstance(Context context) {
		if (instance == null) {
			instance = new ProfileSettings(context);
		}
		return instance;
	}

	public void setBolusTotalFormat(int bolusTotalFormat) {
		BleUtils.commitInt(preferencesProfile, "BolusTotalFormat", bolusTotalFormat);
	}

	/**
	 * Needs at least 24 elements: each slot is committed separately, so a shorter array throws
	 * after the earlier slots are already saved.
	 */
	public void setCorrectionRules(float[] rules) {
		for (int i = 0; i < 24; i++) {
			this.preferencesProfile.edit().putFloat(
					BleUtils.indexedKey("CorrectionRules", i), rules[i])
					.commit();
		}
	}

	public void setKg(boolean kg) {
		BleUtils.commitBoolean(preferencesProfile, "Kg", kg);
	}

	/**
	 * Stored as a float under WirkdauerBolusF; getBolusDuration reads the same key back as an int.
	 */
	public void setBolusEffectDuration(float bolusEffectDuration) {
		this.preferencesProfile.edit().putFloat("WirkdauerBolusF",
				bolusEffectDuration).commit();
	}

	public String getExchangeUnit() {
		return this.preferencesProfile.getString("AustauschEinheit", "BE");
	}

	/**
	 * Returns 12 when no factor has been stored.
	 */
	public float getExchangeFactor() {
		return this.preferencesProfile.getFloat("AustauschFaktor", 12);
	}

	/**
	 * Reads keys BeFactors0 to BeFactors23; a slot never written comes back as -1.
	 */
	public float[] getBeFactors() {
		float[] float1 = new float[24];
		for (int i = 0; i < float1.length; i++) {
			float1[i] = this.preferencesProfile.getFloat("BeFactors" + i, -1);
		}
		return float1;
	}

	public int getBloodGlucoseUnit() {
		return this.preferencesProfile.getInt("BlutZuckerEinheit", 0);
	}

	/**
	 * Defaults when unset: target max 150, target min 50 (below), limit max 200.
	 */
	public int getBloodGlucoseTargetMax() {
		return this.preferencesProfile.getInt("BlutZuckerZielBereichMax", 150);
	}

	public int getBloodGlucoseTargetMin() {
		return this.preferencesProfile.getInt("BlutZuckerZielBereichMin", 50);
	}

	public int getBloodGlucoseLimitMax() {
		return this.preferencesProfile.getInt("BlutZuckerZielGrenzbereichMax",
				200);
	}

	public int getBolusTotalFormat() {
		return this.preferencesProfile.getInt("BolusTotalFormat", 0);
	}

	/**
	 * Same layout as getBeFactors, with unset slots returned as -1.
	 */
	public float[] getCorrectionRules() {
		float[] rules = new float[24];
		for (int i = 0; i < 24; i++) {
			rules[i] = this.preferencesProfile.getFloat("CorrectionRules" + i,
					-1);
		}
		return rules;
	}

	/**
	 * Each time getter returns its own fixed int default when its key is absent, 2000 here.
	 */
	public int getTimeAfterEvening() {
		return preferencesProfile.getInt("UhrzeitenNachAbend", 2000);
	}

	public int getTimeAfterBreakfast() {
		return preferencesProfile.getInt("UhrzeitenNachFruehstueck", 900);
	}

	public int getTimeAfterLunch() {
		return preferencesProfile.getInt("UhrzeitenNachMittag", 1400);
	}

	public int getNightStartTime() {
		return preferencesProfile.getInt("UhrzeitenNachtVon", 2300);
	}

	public int getTimeBeforeEvening() {
		return preferencesProfile.getInt("UhrzeitenVorAbend", 1700);
	}

	public int getTimeBeforeBreakfast() {
		return preferencesProfile.getInt("UhrzeitenVorFruehstueck", 600);
	}

	public int getTimeBeforeLunch() {
		return preferencesProfile.getInt("UhrzeitenVorMittag", 1100);
	}

	/**
	 * Whole hours of the float key "WirkdauerBolusF" that setBolusEffectDuration writes.
	 */
	public int getBolusDuration() {
		// The cast truncates: a stored 2.75 gives 2, and an unset key gives 0.
		return (int) preferencesProfile.getFloat("WirkdauerBolusF", 0);
	}

	public boolean isExchangeUnitEnabled() {
		return preferencesProfile.getBoolean("IsAustauschEinheit", false);
	}

	/**
	 * Defaults to true until setKg(false) is stored.
	 */
	public boolean isWeightInKg() {
		return preferencesProfile.getBoolean("Kg", true);
	}

	public void setExchangeUnit(String exchangeUnit) {
		BleUtils.commitString(preferencesProfile, "AustauschEinheit", exchangeUnit);
	}

	public void setExchangeUnitEnabled(boolean exchangeUnitEnabled) {
		BleUtils.commitBoolean(preferencesProfile, "IsAustauschEinheit", exchangeUnitEnabled);
	}

	public void setExchangeFactor(float exchangeFactor) {
		preferencesProfile.edit().putFloat("AustauschFaktor", exchangeFactor).commit();
	}

	/**
	 * Same 24-slot rule as setCorrectionRules: one commit per slot, and a shorter array fails
	 * part-way.
	 */
	public void setBeFactors(float[] beFactors) {
		for (int i = 0; i < 24; i++)
			this.preferencesProfile.edit().putFloat(BleUtils.indexedKey("BeFactors", i), beFactors[i]).commit();
	}

	public void setBloodGlucoseUnit(int bloodGlucoseUnit) {
		BleUtils.commitInt(preferencesProfile, "BlutZuckerEinheit", bloodGlucoseUnit);
	}

	public void setBloodGlucoseTargetMax(int bloodGlucoseMax) {
		BleUtils.commitInt(preferencesProfile, "BlutZuckerZielBereichMax", bloodGlucoseMax);
	}

	public void setBloodGlucoseTargetMin(int bloodGlucoseMin) {
		BleUtils.commitInt(preferencesProfile, "BlutZuckerZielBereichMin", bloodGlucoseMin);
	}
}
