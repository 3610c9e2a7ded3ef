/*
 * A link entry in the TOC that adds three things: whether the link opens in a new window, whether
 * its URL is absolute, and a target. The four- and five-argument constructors leave target at
 * "content", while the six-argument one overwrites it.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * Link item in the TOC.
 */
public class TOCItem extends TOCElement {

	/**
	 * if the menu item should open in a new window.
	 */
	private boolean openInNewWindow;

	/**
	 * if the link is absolute.
	 */
	private boolean absoluteLink;

	private String target = "content";

	public TOCItem(String plainTitle, String name, boolean openInNewWindow, String url, boolean absoluteLink, String target) {
		super(plainTitle, name, url);
		// No constructor touches the inherited top flag.
		this.openInNewWindow = openInNewWindow;
		this.absoluteLink = absoluteLink;
		// A null target passed here replaces the "content" default.
		this.target = target;
	}

	public TOCItem(String plainTitle, boolean openInNewWindow, String url, boolean absoluteLink) {
		// The title doubles as the name here, so it keeps its case and spaces instead of being
		// derived as TOCElement does when the name is null.
		super(plainTitle, plainTitle, url);
		this.openInNewWindow = openInNewWindow;
		this.absoluteLink = absoluteLink;
	}

	/**
	 * The constructor.
	 *
	 * @param plainTitle     the title of this item
	 * @param name           the name of this item
	 * @param openInNewWindow if the item opens in a new window
	 * @param url            the url for this item
	 * @param absoluteLink   if this is an absolute link
	 */
	public TOCItem(String plainTitle, String name, boolean openInNewWindow, String url, boolean absoluteLink) {
		super(plainTitle, name, url);
		this.openInNewWindow = openInNewWindow;
		this.absoluteLink = absoluteLink;
	}


	public boolean isOpenInNewWindow() {
		return openInNewWindow;
	}

	public boolean isAbsoluteLink() {
		return absoluteLink;
	}

	public String getTarget() {
		return target;
	}
}
