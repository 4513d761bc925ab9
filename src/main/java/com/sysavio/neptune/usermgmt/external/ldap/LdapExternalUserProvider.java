/*
 * Exposes the directory named in ldapConfiguration.xml as the external user source; so far it only
 * keeps the configuration manager it is given.
 */
package com.sysavio.neptune.usermgmt.external.ldap;

import com.sysavio.neptune.usermgmt.external.IExternalUserProvider;

/**
 * Gives access to the users of the directory that ldapConfiguration.xml names.
 */
public class LdapExternalUserProvider implements IExternalUserProvider {
    
    private final LdapConfigurationManager configurationManager;
    
    public LdapExternalUserProvider(LdapConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }
}
