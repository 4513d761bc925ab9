/*
 * Builds the LDAP-backed user services from one LdapConfigurationManager. The constructor creates
 * that manager, pointing it at ldapConfiguration.xml in the Neptune configuration directory. The
 * authentication service and the external user provider it creates share that manager, and the
 * mode and internal-user answers are read from its configuration.
 */
package com.sysavio.neptune.usermgmt.external.ldap;

import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.usermgmt.external.IExternalUserProvider;
import com.sysavio.neptune.usermgmt.external.IUserAuthenticationService;
import com.sysavio.neptune.usermgmt.external.UserConfigurationFactory;
import com.sysavio.neptune.usermgmt.external.ldap.conf.ModeType;

import java.io.File;

public class LdapUserConfigurationFactory extends UserConfigurationFactory {
    
    private final LdapConfigurationManager configurationManager;

    private static final String CONFIG_FILE_NAME = "ldapConfiguration.xml";
    
    public LdapUserConfigurationFactory() {
        configurationManager = buildConfigurationManager();
    }
    
    public UserConfigurationMode getUserConfigurationMode() {
        UserConfigurationMode mode = UserConfigurationMode.External;
        // Any mode other than HYBRID, including a null mode, maps to External.
        if (ModeType.HYBRID.equals(configurationManager.getConfiguration().getMode())) {
            mode = UserConfigurationMode.Hybrid;
        }
        return mode;
    }

    @Override
    public IUserAuthenticationService createUserAuthenticationService() {
        // Each call returns a new service, but every service shares this factory's configuration
        // manager.
        return new LdapUserAuthenticationService(configurationManager);
    }

    public IExternalUserProvider createExternalUserProvider() {
        return new LdapExternalUserProvider(configurationManager);
    }

    public boolean allowCreateInternalUser() {
        // Whether internal users may also be created is taken directly from the LDAP
        // configuration.
        return configurationManager.getConfiguration().isCreateInternalUserAllowed();
    }
    
    private LdapConfigurationManager buildConfigurationManager() {
        File configDirectory = UserConfigurationFactory.getNeptuneConfigurationDirectory();
        File configFile = new File(configDirectory, CONFIG_FILE_NAME);
        return new LdapConfigurationManager(configFile);
    }
}
