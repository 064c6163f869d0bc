package com.sollezo.licenses;

public class LicenseItem {

	private String title, copyright, text, link;

	public LicenseItem(String title, String copyright, String text, String link) {
		this.title = title;
		this.copyright = copyright;
		this.text = text;
		this.link = link;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getCopyright() {
		return copyright;
	}

	public void setCopyright(String copyright) {
		this.copyright = copyright;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public String getLink() {
		return link;
	}

	public void setLink(String link) {
		this.link = link;
	}
}
