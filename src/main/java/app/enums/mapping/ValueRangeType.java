package app.enums.mapping;

/**
 * The value ranges InputValidator checks, in the order of its switch; each range has the type
 * code its callers pass (1 glucose mg/dl 10-1000, 2 carbohydrates and averages 1-300, 3 and 4
 * quantities up to 100 and 150, 5 weight kg 2-250, 6 weight lbs 5-500, 7 systole 70-240,
 * 8 diastole 40-140, 9 pulse 40-240, 10 exchange units 1-25).
 */
public enum ValueRangeType {
	/**
	 * ordinalOf returns the position in this declaration order, so reordering changes which range
	 * InputValidator applies.
	 */
	GLUCOSE(1), CARBOHYDRATES(2), QUANTITY_100(3), QUANTITY_150(4), WEIGHT_KG(5), WEIGHT_LBS(6),
	SYSTOLE(7), DIASTOLE(8), PULSE(9), EXCHANGE_UNITS(10);

	private final int code;

	ValueRangeType(int code) {
		this.code = code;
	}

	/** The ordinal of the range with this type code, or -1 for an unknown code. */
	public static int ordinalOf(int code) {
		// The codes are unique, so the first match is the only one.
		for (ValueRangeType type : values()) {
			if (type.code == code) {
				return type.ordinal();
			}
		}
		return -1;
	}
}
