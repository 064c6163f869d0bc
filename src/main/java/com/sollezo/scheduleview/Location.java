/*
 * Represents a location by uuid and label; its identity is the uuid compared without regard to
 * case, and the label is shortened for display.
 */
package com.sollezo.scheduleview;

import android.text.TextUtils;

public class Location {
	public String uuid;
	public String label;

	public Location(String uuid, String label) {
		this.uuid = uuid;
		this.label = label;
	}

	public String getLabel() {

		String value = truncateLabel(label);
		return value;
	}

	public String getUuid() {
		return uuid;
	}

	private String truncateLabel(final String label) {

		if (TextUtils.isEmpty(label))
			return label;

		// Labels over 15 characters keep their first 15 and gain "...", so a 20-character label
		// comes back as 18 characters; null and empty labels pass through unchanged.
		if (label.length() > 15) {
			return label.substring(0, 15).concat("...");

		} else {
			return label;
		}
	}

	@Override
	public String toString() {

		return uuid;
	}

	@Override
	public boolean equals(final Object obj) {

		return obj instanceof Location && ((Location) obj).uuid.equalsIgnoreCase(uuid);
	}

	@Override
	public int hashCode() {
		int h = 0;
		// Upper- then lower-casing each char mirrors equalsIgnoreCase, so uuids that are equal
		// ignoring case hash alike: "AB" and "ab" both give 97*31+98 = 3105.
		for (int i = 0; i < uuid.length(); i++)
			h = 31 * h + Character.toLowerCase(Character.toUpperCase(uuid.charAt(i)));
		return h;
	}
}
