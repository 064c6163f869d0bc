/*
 * Holds the state of one row in a sectioned attendee list: its original and decoded positions,
 * view type, section label and index, a top count, and the cursor of the section's child rows. The
 * decoded position is one-based over the child cursor, so getChildCursor moves the cursor to
 * decodedPosition - 1 before returning it. clear resets every int to -1 and the references to
 * null, so one instance can be reused.
 */
package com.sollezo.nativenetworking.list;

import android.database.Cursor;

public class AttendeeSectionInfo {
	
	protected AttendeeSectionInfo() {
	}
	
	@Override
	public AttendeeSectionInfo clone() {
		AttendeeSectionInfo clonedObject = new AttendeeSectionInfo();
		// The clone shares the same cursor object, so positioning it through one instance moves it
		// for the other too.
		clonedObject.setChildCursor(this.childCursor);
		clonedObject.setOriginalPosition(this.originalPosition);
		clonedObject.setDecodedPosition(this.decodedPosition);
		clonedObject.setViewType(this.viewType);
		clonedObject.setSectionLabel(this.sectionLabel);
		clonedObject.setTopCount(this.topCount);
		clonedObject.setSectionIndex(this.sectionIndex);
		
		return clonedObject;
	}

	/**
	 * Returns null for a missing or closed cursor, a decoded position of zero or below, or one
	 * past the end: with 2 child rows, decoded position 3 fails because 2 > 2 is false, while
	 * position 2 moves to row 1.
	 */
	public Cursor getChildCursor() {
		if (this.childCursor != null && 
				getDecodedPosition() > 0 && 
				!this.childCursor.isClosed() && 
				this.childCursor.getCount() > (this.getDecodedPosition() - 1)) {
			
			this.childCursor.moveToPosition(this.getDecodedPosition() - 1);
			return this.childCursor;
		}
		
		return null;
	}
	
	public void setChildCursor(Cursor childCursor) {
		this.childCursor = childCursor;
	}
	
	/**
	 * Zero when there is no cursor or it is closed, matching the cases where getChildCursor gives
	 * null.
	 */
	public int getChildCount() {
		if (this.childCursor != null && !this.childCursor.isClosed()) {
			return this.childCursor.getCount();
		}
		
		return 0;
	}
	
	public void clear() {
		this.setDecodedPosition(-1);
		this.setOriginalPosition(-1);
		this.setChildCursor(null);
		this.setViewType(-1);
		this.setSectionLabel(null);
		this.setTopCount(-1);
		this.setSectionIndex(-1);
	}
	
	public int getViewType() {
		return this.viewType;
	}
	
	public void setViewType(int viewType) {
		this.viewType = viewType;
	}
	
	public String getSectionLabel() {
		return sectionLabel;
	}
	
	public void setSectionLabel(String sectionLabel) {
		this.sectionLabel = sectionLabel;
	}


	public int getTopCount() {
		return topCount;
	}


	public void setTopCount(int topCount) {
		this.topCount = topCount;
	}


	private Cursor childCursor;
	private int viewType;
	private String sectionLabel;
	private int topCount;
	public int getDecodedPosition() {
		return decodedPosition;
	}

	public void setDecodedPosition(int decodedPosition) {
		this.decodedPosition = decodedPosition;
	}

	public int getOriginalPosition() {
		return originalPosition;
	}

	public void setOriginalPosition(int originalPosition) {
		this.originalPosition = originalPosition;
	}

	private int decodedPosition;
	private int originalPosition;
	private int sectionIndex;
	
	public int getSectionIndex() {
		return sectionIndex;
	}

	public void setSectionIndex(int sectionIndex) {
		this.sectionIndex = sectionIndex;
	}
}
