/*
 * Checks that getFactory follows whether ldapConfiguration.xml is present in the per-test
 * configuration folder and what it contains. It also checks that an unreadable file fails with a
 * message that names the file.
 */
package com.sysavio.neptune.usermgmt.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.sysavio.neptune.LoginTestSupport;
import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.usermgmt.external.ldap.LdapExternalUserProvider;

import java.io.File;

import org.junit.Test;

public class UserConfigurationFactoryTest extends LoginTestSupport {

    @Test
    public void factoryFollowsTheLdapConfigurationFile() throws Exception {
        // No file yet: internal mode, internal users allowed, and no external provider.
        UserConfigurationFactory factory = UserConfigurationFactory.getFactory();
        assertEquals(UserConfigurationMode.Internal, factory.getUserConfigurationMode());
        assertTrue(factory.allowCreateInternalUser());
        assertNull(factory.createExternalUserProvider());

        // HYBRID in the file reads as Hybrid, and the createInternalUserAllowed flag is taken as
        // written.
        writeLdapConfiguration("<mode>HYBRID</mode><createInternalUserAllowed>false</createInternalUserAllowed>",
                SEARCH);
        factory = UserConfigurationFactory.getFactory();
        assertEquals(UserConfigurationMode.Hybrid, factory.getUserConfigurationMode());
        assertFalse(factory.allowCreateInternalUser());
        assertTrue(factory.createExternalUserProvider() instanceof LdapExternalUserProvider);
        // getInternalModeFactory ignores the file.
        assertEquals(UserConfigurationMode.Internal,
                UserConfigurationFactory.getInternalModeFactory().getUserConfigurationMode());

        // With no mode element the mode is External.
        writeLdapConfiguration("<createInternalUserAllowed>true</createInternalUserAllowed>", AUTHENTICATE_ONLY);
        factory = UserConfigurationFactory.getFactory();
        assertEquals(UserConfigurationMode.External, factory.getUserConfigurationMode());
        assertTrue(factory.allowCreateInternalUser());
    }

    @Test
    public void unreadableConfigurationNamesTheFile() throws Exception {
        // An unclosed <mode> makes the XML malformed, so getFactory itself throws, and the message
        // must include the file's path.
        File file = writeLdapConfiguration("<mode>", SEARCH);
        RuntimeException error = assertThrows(RuntimeException.class, UserConfigurationFactory::getFactory);
        assertTrue(error.getMessage(), error.getMessage().contains(file.getPath()));
    }
}
