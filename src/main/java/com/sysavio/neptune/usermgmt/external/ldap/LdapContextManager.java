/*
 * Wraps JNDI access to the LDAP server at the configured provider URL. Both forms of openContext
 * go through createContext, which builds a new environment on each call. The no-argument form uses
 * the service account, or an anonymous bind, for searches. The two-argument form binds as a user
 * to check that user's password. Callers pass getBaseDN and buildSearchControls into search, which
 * keys an ExternalUser by each DN found, and must hand every context they open to closeContext.
 */
package com.sysavio.neptune.usermgmt.external.ldap;

import com.sysavio.neptune.realm.persist.ExternalUser;
import com.sysavio.neptune.usermgmt.external.ldap.conf.LdapConfiguration;
import com.sysavio.neptune.usermgmt.external.ldap.conf.LdapQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.SizeLimitExceededException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

import org.apache.log4j.Logger;

/**
 * Opens, searches and closes LDAP contexts on the directory of ldapConfiguration.xml.
 */
public class LdapContextManager {
    
    private static final Logger logger = Logger.getLogger(LdapContextManager.class);
    private final LdapConfigurationManager configurationManager;
    
    public LdapContextManager(LdapConfigurationManager configurationManager) {
        this.configurationManager = configurationManager;
    }
    
    /**
     * Opens a context as the configured bind DN, anonymously when none is configured.
     */
    public LdapContext openContext() throws NamingException {
        LdapConfiguration configuration = configurationManager.getConfiguration();
        return createContext(configuration.getBindDN(), configuration.getBindPassword());
    }
    
    /**
     * Opens a context as the given user. An empty password is refused: LDAP would take it as
     * an anonymous bind.
     */
    public LdapContext openContext(String userDN, String password) throws NamingException {
        if (password == null || password.isEmpty()) {
            throw new NamingException("An empty password is not accepted for " + userDN);
        }
        return createContext(userDN, password);
    }
    
    private LdapContext createContext(String principal, String credentials) throws NamingException {
        Hashtable<String, String> environment = new Hashtable<String, String>();
        // Naming the factory here overrides any java.naming.factory.initial system property, so
        // this always reaches an LDAP server even when the default JNDI factory is replaced.
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        environment.put(Context.PROVIDER_URL, configurationManager.getConfiguration().getProviderURL());
        // No principal means no credentials are sent at all.
        if (principal == null) {
            environment.put(Context.SECURITY_AUTHENTICATION, "none");
        }
        else {
            environment.put(Context.SECURITY_AUTHENTICATION, "simple");
            environment.put(Context.SECURITY_PRINCIPAL, principal);
            environment.put(Context.SECURITY_CREDENTIALS, credentials == null ? "" : credentials);
        }
        // With simple authentication the bind happens while the context is built, so a wrong
        // password surfaces here as a NamingException.
        return new InitialLdapContext(environment, null);
    }
    
    public String getBaseDN(LdapQuery query) {
        // An empty name names the context itself, so the search starts at whatever the provider
        // URL points to.
        return query.getBaseDN() == null ? "" : query.getBaseDN();
    }
    
    public SearchControls buildSearchControls(LdapQuery query) {
        SearchControls controls = new SearchControls();
        // Subtree scope finds entries at any depth below the base. Under dc=example,dc=com, both
        // uid=twin,ou=people and uid=twin,ou=staff match, as well as the one directly beneath.
        controls.setSearchScope(SearchControls.SUBTREE_SCOPE);
        return controls;
    }
    
    /**
     * An ExternalUser for each entry found. The filter arguments fill the filter's {0}, {1}...
     * escaped by the provider. Reaching the count limit ends the list.
     */
    public List<ExternalUser> search(LdapContext context, String baseDN, String filter,
            Object[] filterArguments, SearchControls controls) throws NamingException {
        List<ExternalUser> users = new ArrayList<ExternalUser>();
        // With the filter (uid={0}) and the arguments {"carol"}, JNDI sends (uid=carol).
        NamingEnumeration<SearchResult> results = context.search(baseDN, filter, filterArguments, controls);
        try {
            while (results.hasMore()) {
                // getNameInNamespace gives the full DN, such as
                // uid=carol,ou=people,dc=example,dc=com, not the name relative to baseDN.
                users.add(new ExternalUser(results.next().getNameInNamespace()));
            }
        }
        catch (SizeLimitExceededException e) {
            // Reached when hasMore or next throws at the size limit; the entries read before that
            // are still returned.
            logger.debug("LDAP search of " + baseDN + " reached its count limit.");
        }
        finally {
            results.close();
        }
        return users;
    }
    
    public void closeContext(LdapContext context) {
        // Accepts null and never throws, so it can run in a finally block after an openContext
        // that failed.
        if (context != null) {
            try {
                context.close();
            }
            catch (NamingException e) {
                logger.warn("Failed to close LDAP context.", e);
            }
        }
    }
}
