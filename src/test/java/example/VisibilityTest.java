/*
 * Checks how visibility authorities combine with roles, editions and negation, using the authority
 * classes nested in IVisibilityAuthority.
 */
package example;

import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority.AdministratorRoleMinimum;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority.CompositeAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority.EnterpriseEditionAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority.FRAMEditionAuthority;
import com.valbevan.fusionreactor.capi.ux.toc.IVisibilityAuthority.InstanceAdministratorRoleMinimum;
import com.valbevan.fusionreactor.plugin.security.Role;
import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class VisibilityTest
{
	@Test
	public void compositeNeedsEveryAuthority()
	{
		CompositeAuthority composite = new CompositeAuthority().add(new EnterpriseEditionAuthority()).add(new AdministratorRoleMinimum());
		// A composite is expected to be visible only when each added authority is, so lowering the
		// role to InstanceAdministrator or the edition to standard hides it.
		assertTrue(composite.isVisible(Role.Administrator, IVisibilityAuthority.ED_ENTERPRISE, IVisibilityAuthority.PL_INSTANCE));
		assertFalse(composite.isVisible(Role.InstanceAdministrator, IVisibilityAuthority.ED_ENTERPRISE, IVisibilityAuthority.PL_INSTANCE));
		assertFalse(composite.isVisible(Role.Administrator, IVisibilityAuthority.ED_STANDARD, IVisibilityAuthority.PL_INSTANCE));
		// An empty composite has nothing to refuse, even with a null role.
		assertTrue(new CompositeAuthority().isVisible(null, 0, 0));
	}

	@Test
	public void rolesAndNegation()
	{
		// Both roles are expected to pass; in Role's order Administrator, ordinal 1, ranks above
		// InstanceAdministrator, ordinal 0.
		assertTrue(new InstanceAdministratorRoleMinimum().isVisible(Role.Administrator, 0, 0));
		assertTrue(new InstanceAdministratorRoleMinimum().isVisible(Role.InstanceAdministrator, 0, 0));
		// NEGATE turns a pass into a refusal, and the negated edition check is expected to pass
		// for edition 0.
		assertFalse(new InstanceAdministratorRoleMinimum(IVisibilityAuthority.NEGATE).isVisible(Role.InstanceAdministrator, 0, 0));
		assertTrue(new FRAMEditionAuthority(IVisibilityAuthority.NEGATE).isVisible(null, 0, IVisibilityAuthority.PL_INSTANCE));
	}
}
