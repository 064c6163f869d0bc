/*
 * Pairs a bottom-label identifier with the drawable resource id of its icon; an id of -1 means no
 * icon is drawn, and toString gives the identifier's enum name.
 */
package com.sollezo.adapters.listbottomlabel;

public class BottomLabel {

	// Variables
	private ListViewBottomLabelUtils.BottomLabelIdentifier identifier = null;
	private int labelIconID = -1;
	
	public BottomLabel(ListViewBottomLabelUtils.BottomLabelIdentifier identifier, int labelIconID) {
		this.identifier = identifier;
		this.labelIconID = labelIconID;
	}
	
	public ListViewBottomLabelUtils.BottomLabelIdentifier getIdentifier() {
		return this.identifier;
	}
	
	public int getLabelIconID() {
		return this.labelIconID;
	}

	@Override
	public String toString() {
		return this.identifier.name();
	}
}
