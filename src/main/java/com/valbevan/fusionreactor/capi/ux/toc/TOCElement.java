/*
 * Base type for table-of-contents entries. Each entry carries display text, a name, a URL, an
 * optional parent and an optional visibility authority, plus placement hints. Placement pairs an
 * ordinal from the POS_ constants with an optional positionName for the element that POS_BEFORE or
 * POS_AFTER refers to. Identity rests on the name alone, so equals and hashCode ignore text, URL
 * and placement.
 */
package com.valbevan.fusionreactor.capi.ux.toc;

/**
 * An item in the TOC.
 */
abstract public class TOCElement {
	/**
	 * Position before other element.
	 */
	public static final int POS_BEFORE = 0;
	/**
	 * Position after other element.
	 */
	public static final int POS_AFTER = 1;
	/**
	 * Position first in a list.
	 */
	public static final int POS_FIRST = 2;
	/**
	 * Position last in the list.
	 */
	public static final int POS_LAST = 3;
	/**
	 * Position is undefined.
	 */
	public static final int POS_UNDEFINED = 4;

	/**
	 * The display text.
	 */
	private final String text;
	/**
	 * The name for this item.
	 */
	private final String name;
	/**
	 * The location/ordinal of this item within its parent
	 */
	private int ordinal = POS_UNDEFINED;
	/**
	 * if the ordinal value relates to a child item, then this is the name of
	 * that child
	 */
	private String positionName = null;
	/**
	 * The visibility of this element.
	 */
	private IVisibilityAuthority visibilityAuthority = null;
	/**
	 * the parent element.
	 */
	private TOCElement parent;

	private boolean top = false;
	/**
	 * The url for this item.
	 */
	private String url;

	/**
	 * The constructor.
	 *
	 * @param plainTitle the title of this item
	 * @param name       the name of this item; if null it is derived from the title
	 * @param url        the url for this item
	 */
	public TOCElement(String plainTitle, String name, String url) {
		this.text = plainTitle;
		this.url = url;
		if (name == null) {
			// The derived name is lowercased with the default locale and has only space characters
			// removed, so "Request History" becomes "requesthistory". A null title combined with a
			// null name throws NullPointerException.
			this.name = plainTitle.toLowerCase().replaceAll(" ", "");
		} else {
			this.name = name;
		}
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getText() {
		return text;
	}

	public int getPositionOrdinal() {
		return ordinal;
	}

	public void setPositionOrdinal(int ordinal) {
		this.ordinal = ordinal;
	}

	public String getPositionName() {
		return positionName;
	}

	public void setPositionName(String positionName) {
		this.positionName = positionName;
	}

	public IVisibilityAuthority getVisibilityAuthority() {
		return visibilityAuthority;
	}

	public void setVisibilityAuthority(IVisibilityAuthority visibilityAuthority) {
		this.visibilityAuthority = visibilityAuthority;
	}

	public boolean isTop() {
		return this.top;
	}

	public void setTop(boolean top) {
		this.top = top;
	}

	public TOCElement getParent() {
		return parent;
	}

	/**
	 * Package-private, so only code in this package can attach a parent.
	 */
	void setParent(TOCElement parent) {
		this.parent = parent;
	}

	/**
	 * The instanceof test lets instances of different subclasses compare equal when their names
	 * match.
	 */
	public boolean equals(Object o) {
		if (this == o) return true;
		if (!(o instanceof TOCElement)) return false;

		TOCElement that = (TOCElement) o;

		if (name != null ? !name.equals(that.name) : that.name != null) return false;

		return true;
	}

	public int hashCode() {
		return (name != null ? name.hashCode() : 0);
	}
}
