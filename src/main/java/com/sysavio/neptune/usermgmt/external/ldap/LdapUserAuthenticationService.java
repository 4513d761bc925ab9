/*
 * Checks a user's password against an LDAP directory by binding to it as that user.
 * authenticateUser first checks that the shared configuration selects exactly one of two modes,
 * then works out the user's DN. A given externalKey is used as the DN directly. Otherwise,
 * searchAndAuthenticate finds the DN with a configured query, and authenticateOnly wraps the user
 * name in a configured prefix and suffix. Opening a context with that DN and the password is the
 * authentication itself, and every context is opened and closed through an LdapContextManager
 * built on the same configuration manager.
 */
package com.sysavio.neptune.usermgmt.external.ldap;

import com.sysavio.neptune.realm.persist.ExternalUser;
import com.sysavio.neptune.usermgmt.external.IUserAuthenticationService;
import com.sysavio.neptune.usermgmt.external.ldap.conf.AuthenticationConfiguration;
import com.sysavio.neptune.usermgmt.external.ldap.conf.LdapQuery;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.ldap.LdapContext;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;

public class LdapUserAuthenticationService implements IUserAuthenticationService {
    
    private static final Logger logger = Logger.getLogger(LdapUserAuthenticationService.class);
    private final LdapConfigurationManager configurationManager;
    private final LdapContextManager contextManager;
    private final Map<String, String> properties;
    private static final String AUTH_ELEMENT = "authenication";

    
    /**
     * The context manager is built from the same configuration manager, so lookups and binds read
     * one configuration.
     */
    public LdapUserAuthenticationService(LdapConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
        contextManager = new LdapContextManager(configurationManager);
        properties = new HashMap<String, String>();
    }
    
    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        // Replaces rather than merges the held properties; a null argument leaves the map empty.
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    @Override
    public void authenticateUser(String userName, String password, String externalKey) throws LoginException {
        validateConfiguration();
        
        // A non-null externalKey is taken as the complete DN, which skips both the search query
        // and the prefix/suffix build.
        String userDN = externalKey;
        if (userDN == null) {
            // validateConfiguration has already ensured that exactly one of these two branches
            // applies.
            if (isSearchAndAuthenticate()) {
                userDN = searchForUserDN(userName);
            }
            else if (isAuthenticateOnly()) {
                userDN = buildUserDN(userName);
            }
        }
        
        authenticateCredentials(userDN, password);
    }
    
    private AuthenticationConfiguration getConfiguration() {
        // Fetched on every call rather than stored; it may be null, which the mode checks below
        // treat as neither mode being set.
        return configurationManager.getConfiguration().getAuthenication();
    }
    
    private boolean isSearchAndAuthenticate() {
        AuthenticationConfiguration configuration = getConfiguration();
        return configuration != null && configuration.getSearchAndAuthenticate() != null;
    }
    
    private boolean isAuthenticateOnly() {
        AuthenticationConfiguration configuration = getConfiguration();
        return configuration != null && configuration.getAuthenticateOnly() != null;
    }
    
    private void validateConfiguration() {
        // Both modes present and both absent are configuration errors. The exception comes from
        // the configuration manager and must be unchecked because this method declares no throws
        // clause, so it is not a LoginException.
        if (isSearchAndAuthenticate() && isAuthenticateOnly()) {
            String msg = "authentication must specify only one of 'searchAndAuthenticate' and 'authenticateOnly'";
            throw configurationManager.createConfigurationException(AUTH_ELEMENT, msg);
        }
        
        if (!isSearchAndAuthenticate() && !isAuthenticateOnly()) {
            String msg = "authentication must specify one of 'searchAndAuthenticate' or 'authenticate";
            throw configurationManager.createConfigurationException(AUTH_ELEMENT, msg);
        }
    }
 
    /**
     * The 'findByUserNameQuery' searches the LDAP service provider based on the user name,
     * and return the user entry's DN path.
     * 
     */
    private String searchForUserDN(String userName) throws LoginException {
        AuthenticationConfiguration authConfig = getConfiguration();
        LdapQuery query = authConfig.getSearchAndAuthenticate().getFindByUserNameQuery();
        String userDN = null;
        LdapContext context = null;
        try {
            context = contextManager.openContext();
            String baseDN = contextManager.getBaseDN(query);
            String filterExpression = query.getFilterExpression();
            String[] filterArguments = new String[] { userName };
            SearchControls searchControls = contextManager.buildSearchControls(query);
            // A limit of two is enough to tell a single match from several without fetching every
            // match.
            searchControls.setCountLimit(2);
            List<ExternalUser> users = contextManager.search(
                    context, baseDN, filterExpression, filterArguments, searchControls);
            // Several matches mean the query is not unique and are reported as a configuration
            // problem; no match at all is an unknown account.
            if (users.size() > 1) {
                String name = "findByUserNameQuery";
                String msg = "query returns more than 1 record when only 1 record is expected.";
                throw configurationManager.createConfigurationException(name, msg);
            }
            if (users.size() == 0) {
                throw new AccountNotFoundException("The user name is invalid.");
            }
            // The key of the single matching ExternalUser is the DN used for the bind.
            userDN = users.get(0).getKey();
        }
        catch(NamingException e) {
            // The directory error goes only to the log, and the caller gets a generic
            // LoginException.
            logger.error("Failed to query LDAP to determine user DN based on the user name.", e);
            throw new LoginException("Authentication failure.");
        }
        finally {
            // Runs on every path, including the not-unique and not-found throws; context is still
            // null if openContext itself threw.
            contextManager.closeContext(context);
        }
        
        return userDN;
    }
    
    /**
     *  In certain LDAP configure style, user entry can be prefix and/or suffix to the user name 
     *  to form a unique user DN path.
     * 
     */
    private String buildUserDN(String userName) {
        // For example, prefix "uid=" and suffix ",ou=people" turn alice into uid=alice,ou=people;
        // a missing prefix or suffix counts as empty.
        return getUserDNPrefix() + userName + getUserDNSuffix();
    }
    
    private String getUserDNPrefix() {
        String prefix = getConfiguration().getAuthenticateOnly().getUserDNPrefix();
        return prefix == null ? "" : prefix;
    }
    
    private String getUserDNSuffix() {
        String suffix = getConfiguration().getAuthenticateOnly().getUserDNSuffix();
        return suffix == null ? "" : suffix;
    }
    
    /**
     * Authenticates a specified user on LDAP.  This is done by simply connecting to the 
     * LDAP service provider with the specified user's DN and credentials.  If the DN and
     * credentials are valid, the authentication is successful.
     * 
     */
    private void authenticateCredentials(String userDN, String password)
            throws LoginException {
        
        LdapContext context = null;
        try {
            // Opening the context with these credentials is the whole check; nothing is read from
            // it, and it is closed straight away.
            context = contextManager.openContext(userDN, password);
        }
        catch(NamingException e) {
            // Any NamingException becomes the same FailedLoginException, and the cause is logged
            // only at debug level.
            logger.debug("User[" + userDN + "]: LDAP authentication failed.", e);
            throw new FailedLoginException("Invalid username / password.");
        }
        finally {
            contextManager.closeContext(context);
        }
    }
}
