package com.valbevan.fusionreactor.plugin.security;

/**
 * User roles, from least to most privileged.
 */
public enum Role
{
	InstanceAdministrator, Administrator;

	public boolean isSufficientToAccess(Role required)
	{
		return ordinal() >= required.ordinal();
	}
}
