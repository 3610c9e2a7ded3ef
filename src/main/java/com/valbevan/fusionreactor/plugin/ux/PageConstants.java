/*
 * Holds only string constants with no behaviour: a service tracker id key, a page id key and a
 * command key, then groups that each pair a requirement key with the values it can take, for user
 * level, license and edition.
 */
package com.valbevan.fusionreactor.plugin.ux;

public interface PageConstants {

	public static final String SERVICE_TRACKER_KEY = "__srv_guid";
	public static final String PAGE_ID_KEY = "__page_guid";
	public static final String CMD_KEY = "p";

	public static final String REQUIRED_USER_KEY = "user";
	public static final String ADMINISTRATOR = "administrator";
	public static final String MANAGER = "manager";
	public static final String OBSERVER = "observer";

	public static final String LICENSE_REQUIRED_KEY = "license";
	public static final String NO_LOGIN = "none";
	public static final String REST_LOGIN = "restLogin";
	public static final String NO_LICENSE = "noLicense";

	/**
	 * Its string equals that of ENTERPRISE_EDITION, so the two constants compare equal.
	 */
	public static final String EDITION_REQUIRED_KEY = "enterprise_edition";
	public static final String UNIVERSAL_EDITION = "universal_edition";
	public static final String STANDARD_EDITION = "standard_edition";
	public static final String ENTERPRISE_EDITION = "enterprise_edition";

	public static final String ACTIVE_LICENSE = "activeLicense";
	public static final String INSTALLED_LICENSE = "installedLicense";

}
