package com.valbevan.fusionreactor.capi.ux.toc;

import com.valbevan.fusionreactor.plugin.security.Role;

import java.util.List;
import java.util.Vector;

/**
 * Decides whether something is shown for a given role, edition code and platform code. Each nested
 * authority tests one condition, and the boolean constructor can set negate to invert that answer.
 * CompositeAuthority combines any number of authorities with AND: it stops and returns false at
 * the first member that refuses, and it returns true when every member agrees or when it holds
 * none.
 */
public interface IVisibilityAuthority {
	/**
	 * Edition and platform codes overlap in value, with ED_ENTERPRISE and PL_FRAM both 1, so each
	 * must go in its own argument position.
	 */
	int ED_ENTERPRISE = 1;
	int ED_STANDARD = 2;
	int PL_INSTANCE = 0;
	int PL_FRAM = 1;
	/**
	 * Passing NEGATE to a one-argument constructor builds the inverted check, for example new
	 * FRAMEditionAuthority(NEGATE) passes only when the platform is not PL_FRAM.
	 */
	public static final boolean NEGATE = true;

	boolean isVisible(Role currentRole, int editionType, int platformType);

	class EnterpriseEditionAuthority implements IVisibilityAuthority {
		private boolean negate = false;

		public EnterpriseEditionAuthority() {
		}

		public EnterpriseEditionAuthority(boolean negate) {
			this.negate = negate;
		}


		public boolean isVisible(Role currentRole, int editionType, int platformType) {
			// Only editionType is read; role and platform are ignored, so a null role is harmless
			// here.
			boolean ret = editionType == IVisibilityAuthority.ED_ENTERPRISE;
			return negate ? !ret : ret;
		}
	}

	class FRAMEditionAuthority implements IVisibilityAuthority {
		private boolean negate = false;

		public FRAMEditionAuthority() {
		}

		public FRAMEditionAuthority(boolean negate) {
			this.negate = negate;
		}


		public boolean isVisible(Role currentRole, int editionType, int platformType) {
			boolean ret = platformType == IVisibilityAuthority.PL_FRAM;
			return negate ? !ret : ret;
		}
	}

	class InstanceAdministratorRoleMinimum implements IVisibilityAuthority {
		private boolean negate = false;

		public InstanceAdministratorRoleMinimum() {
		}

		public InstanceAdministratorRoleMinimum(boolean negate) {
			this.negate = negate;
		}


		public boolean isVisible(Role currentRole, int editionType, int platformType) {
			// The role-based authorities call currentRole directly, so a null role throws
			// NullPointerException.
			boolean ret = currentRole.isSufficientToAccess(Role.InstanceAdministrator);
			return negate ? !ret : ret;
		}
	}

	class AdministratorRoleMinimum implements IVisibilityAuthority {
		private boolean negate = false;

		public AdministratorRoleMinimum() {
		}

		/**
		 * This constructor is private, so code outside the class can build this authority only in
		 * its non-negated form.
		 */
		private AdministratorRoleMinimum(boolean negate) {
			this.negate = negate;
		}

		public boolean isVisible(Role currentRole, int editionType, int platformType) {
			boolean ret = currentRole.isSufficientToAccess(Role.Administrator);
			return negate ? !ret : ret;
		}
	}

	class CompositeAuthority implements IVisibilityAuthority {
		/**
		 * Members are evaluated in the order they were added.
		 */
		private final List<IVisibilityAuthority> authorities = new Vector<IVisibilityAuthority>();

		/**
		 * Returns this so calls chain, as in new CompositeAuthority().add(a).add(b).
		 */
		public CompositeAuthority add(IVisibilityAuthority authority) {
			this.authorities.add(authority);
			return this;
		}

		public boolean isVisible(Role currentRole, int editionType, int platformType) {
			for (IVisibilityAuthority authority : authorities) {
				if (!authority.isVisible(currentRole, editionType, platformType)) {
					return false;
				}
			}
			return true;
		}
	}
}
