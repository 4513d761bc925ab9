/*
 * Chooses how users are configured from the host's configuration directory. getFactory checks for
 * ldapConfiguration.xml there on every call and returns a new LDAP factory if the file exists,
 * else a new local one. Subclasses report the mode and whether internal users may be created, and
 * build the authentication service and the external user provider.
 */
package com.sysavio.neptune.usermgmt.external;

import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.usermgmt.external.ldap.LdapUserConfigurationFactory;
import com.sysavio.neptune.usermgmt.internal.LocalUserConfigurationFactory;

import java.io.File;

public abstract class UserConfigurationFactory {

    private static final String CONFIG_DIR_PROPERTY = "jboss.server.config.dir";
    private static final String LDAP_CONFIG_FILE_NAME = "ldapConfiguration.xml";

    public abstract UserConfigurationMode getUserConfigurationMode();

    public abstract IUserAuthenticationService createUserAuthenticationService();

    public abstract IExternalUserProvider createExternalUserProvider();

    public abstract boolean allowCreateInternalUser();

    public static File getNeptuneConfigurationDirectory() {
        // Reads jboss.server.config.dir on each call; if it is unset, new File(null) throws
        // NullPointerException.
        return new File(System.getProperty(CONFIG_DIR_PROPERTY));
    }

    public static UserConfigurationFactory getInternalModeFactory() {
        return new LocalUserConfigurationFactory();
    }

    /**
     * The LDAP factory when ldapConfiguration.xml is in the configuration directory, else the
     * internal one.
     */
    public static UserConfigurationFactory getFactory() {
        // isFile means a directory that happens to be named ldapConfiguration.xml does not select
        // LDAP.
        if (new File(getNeptuneConfigurationDirectory(), LDAP_CONFIG_FILE_NAME).isFile()) {
            return new LdapUserConfigurationFactory();
        }
        return getInternalModeFactory();
    }
}
