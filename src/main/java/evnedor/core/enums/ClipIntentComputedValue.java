/*
 * Tone values computed for clips, each with the intent name it matches, a minimum score and a
 * fallback value. Positive and negative tones fall back to neutral, and neutral has no fallback,
 * which is how isNotNeutralIntent tells them apart. Values can be resolved by position, by intent
 * name, or from a comma-separated list of positions.
 */
package evnedor.core.enums;

import evnedor.commons.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public enum ClipIntentComputedValue {
	TOM_NEUTRO("TomNeutro", 0, null),
	TOM_POSITIVO("TomPositivo", .5F, TOM_NEUTRO),
	TOM_NEGATIVO("TomNegativo", .5F, TOM_NEUTRO);

	private final String intentDisplayName;
	private final float minValue;
	private final ClipIntentComputedValue fallback;

	ClipIntentComputedValue(String intentDisplayName, float minValue, ClipIntentComputedValue fallback) {
		this.intentDisplayName = intentDisplayName;
		this.minValue = minValue;
		this.fallback = fallback;
	}

	public String getIntentDisplayName() {
		return intentDisplayName;
	}

	public float getMinValue() {
		return minValue;
	}

	public ClipIntentComputedValue getFallback() {
		return fallback;
	}

	public static ClipIntentComputedValue get(int value) {
		for (ClipIntentComputedValue st : ClipIntentComputedValue.values())
			if (st.ordinal() == value)
				return st;
		return null;
	}

	public static ClipIntentComputedValue getByIntent(String intent) {
		for (ClipIntentComputedValue st : ClipIntentComputedValue.values())
			if (StringUtils.equalsIgnoreCase(st.intentDisplayName, intent))
				return st;
		return null;
	}

	/**
	 * Only a matched positive or negative tone returns true; neutral and unknown names both return
	 * false.
	 */
	public static boolean isNotNeutralIntent(final String intentDisplayName) {
		for (ClipIntentComputedValue st : ClipIntentComputedValue.values())
			if (StringUtils.equalsIgnoreCase(st.intentDisplayName, intentDisplayName))
				return st.fallback != null;
		return false;
	}

	/**
	 * Each comma-separated item is parsed as a position, and items outside 0..2, such as 7, are
	 * skipped; null input gives an empty list, and a non-numeric item throws
	 * NumberFormatException.
	 */
	public static List<ClipIntentComputedValue> list(String valores) {
		List<ClipIntentComputedValue> ret = new ArrayList<>();
		if (valores != null) {
			String[] vs = StringUtils.split(valores,',');
			for (String v : vs) {
				int indice = Integer.parseInt(v);
				if (indice >= 0 && indice  < ClipIntentComputedValue.values().length) {
					ret.add(ClipIntentComputedValue.values()[indice]);
				}
			}
		}
		return ret;
	}
}
