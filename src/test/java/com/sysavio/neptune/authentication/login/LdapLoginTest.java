/*
 * Runs logins against the in-memory directory for users stored with an empty password or with an
 * external key. The tests switch ldapConfiguration.xml between the search form and the
 * authenticate-only form. A user's local row still decides the roles: keyed gets cms_read from
 * role 11, and the others get none.
 */
package com.sysavio.neptune.authentication.login;

import static org.junit.Assert.assertEquals;

import com.sysavio.neptune.LoginTestSupport;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;

import org.junit.Before;
import org.junit.Test;

public class LdapLoginTest extends LoginTestSupport {

    private static final String ALLOWED = "<createInternalUserAllowed>true</createInternalUserAllowed>";

    @Before
    public void addExternalUsers() throws Exception {
        // keyed binds with its EXTERNALKEY; the others have no key and an empty password.
        sql(DATASOURCE, "INSERT INTO CMS_USER VALUES "
                + "(3, 'keyed', NULL, '1', 'uid=carol,ou=people,dc=example,dc=com'), "
                + "(4, 'carol', '', '1', NULL), (5, 'twin', '', '1', NULL), (6, 'ghost', '', '1', NULL)",
                "INSERT INTO CMS_USERROLES VALUES (3, 11)");
    }

    @Test
    public void externalUsersLogInThroughTheDirectory() throws Exception {
        writeLdapConfiguration(ALLOWED, SEARCH);
        // keyed's EXTERNALKEY is carol's DN, so carol's directory password logs keyed in.
        assertEquals("keyed [cms_read]", describe(login("keyed", "ldap-secret")));
        assertEquals("carol []", describe(login("carol", "ldap-secret")));

        writeLdapConfiguration(ALLOWED, AUTHENTICATE_ONLY);
        // Without a search, carol's DN is built from userDNPrefix and userDNSuffix around her
        // name.
        assertEquals("carol []", describe(login("carol", "ldap-secret")));
    }

    @Test
    public void directoryRefusals() throws Exception {
        writeLdapConfiguration(ALLOWED, SEARCH);
        assertRefused(FailedLoginException.class, "Invalid username / password.", "carol", "wrong");
        // An empty password must not pass as an anonymous bind; openContext(userDN, password)
        // refuses it.
        assertRefused(FailedLoginException.class, "Invalid username / password.", "keyed", "");
        // A local row with no directory entry is reported like an unknown local user.
        assertRefused(AccountNotFoundException.class, "The user name is invalid.", "ghost", "ldap-secret");
        // Three entries share the uid and the password: the query must find one.
        assertRefused(FailedLoginException.class, null, "twin", "twin-secret");

        writeLdapConfiguration(ALLOWED, AUTHENTICATE_ONLY);
        assertRefused(FailedLoginException.class, "Invalid username / password.", "carol", "");
    }

    @Test
    public void authenticationNeedsExactlyOneWay() throws Exception {
        // Configuring both ways, or neither, is refused even for carol's right password.
        writeLdapConfiguration(ALLOWED, SEARCH + AUTHENTICATE_ONLY);
        assertRefused(FailedLoginException.class, null, "carol", "ldap-secret");

        writeLdapConfiguration(ALLOWED, "");
        assertRefused(FailedLoginException.class, null, "carol", "ldap-secret");
    }
}
