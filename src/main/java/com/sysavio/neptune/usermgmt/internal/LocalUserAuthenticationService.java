/*
 * Authenticates users against the CMS_USER table, reached through the datasource named by the
 * datasource.name property. The supplied password is hashed first, then the stored hash and active
 * flag are fetched by user name. The comparison ends in success, a wrong-password or inactive
 * failure, or an unknown-account failure. A call that passes the OAuth SSO external key, while the
 * current HTTP session holds the SSO principal attribute, skips the password comparison.
 */
package com.sysavio.neptune.usermgmt.internal;

import com.sysavio.neptune.LoginModuleConstants;
import com.sysavio.neptune.usermgmt.external.IUserAuthenticationService;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.jacc.PolicyContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.jboss.security.auth.spi.Util;

public class LocalUserAuthenticationService implements IUserAuthenticationService {

    private static final String NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL = "neptune_sso_oauth2_principal";
    private final Map<String, String> properties = new HashMap<String, String>();

    public Map<String, String> getProperties() {
        return properties;
    }

    @Override
    public void setProperties(Map<String, String> properties) {
        this.properties.clear();
        if (properties != null) {
            this.properties.putAll(properties);
        }
    }

    @Override
    public void authenticateUser(String userName, String password, String externalKey) throws LoginException {
        boolean isExistingUser = false;
        String expectedPassword = null;
        boolean isActive = false;
        // The stored value is compared as a SHA digest in hex, so the input is hashed before any
        // lookup.
        password = hashPassword(password);
        
        // Falls back to the default datasource name when setProperties supplied none.
        String name = getPropertyValue("datasource.name", "java:/neptune/datasource");
        ConnectionManager connectionManager = new ConnectionManager(name);
        // Checked before the connection is borrowed, so that the finally block closes only a
        // connection this call opened and leaves a caller's open connection in place.
        boolean isConnectionActive = connectionManager.isCurrentConnectionActive();
        Connection connection = null;
        PreparedStatement statement = null;
        try {
            connection = connectionManager.getCurrentConnection();
            String query = "SELECT PASSWORD, ACTIVE FROM CMS_USER WHERE USERNAME = ?";
            statement = connection.prepareStatement(query);
            statement.setString(1, userName);
            ResultSet resultSet = statement.executeQuery();
            if (resultSet.next()) {
                isExistingUser = true;
                expectedPassword = resultSet.getString(1);
                // Only the string "1" counts as active; any other value, including null, is
                // inactive.
                isActive = "1".equals(resultSet.getString(2));
            }
        }
        catch(SQLException e) {
            String msg = "Failed to execute local authentication query when authenticating user "
                + userName + "error: " + e.getLocalizedMessage(); 
            // Database errors are not login failures: they surface as an unchecked
            // RuntimeException, not as a LoginException.
            throw new RuntimeException(msg, e);
        }
        finally {
            connectionManager.closeSQLStatement(statement);
            if (!isConnectionActive) {
                connectionManager.closeCurrentConnection();
            }
        }
        
        if (isExistingUser) {
        	
        	// With the OAuth SSO key and the principal attribute in an existing session, the input
        	// is replaced by the stored password, so the comparison below passes.
        	// getSession(false) never creates a session, so without one the normal check applies.
        	if (LoginModuleConstants.LOGIN_MODULE_OAUTH_SSO_EXTERNAL_KEY.equals(externalKey)) {
        		try {
	        		HttpServletRequest request = (HttpServletRequest) PolicyContext.getContext(HttpServletRequest.class
						.getName());
					HttpSession session = request.getSession(false);
	        		if (session != null) {
					 Object ssoPrincipal =session.getAttribute(NEPTUNE_SSO_OAUTH2_AUTHENTICATION_PRINCIPAL);
	        		  if (ssoPrincipal != null) {
	        		    	password = expectedPassword;
	        		  }
	        		}
        		}
        		catch(Exception e)
        		{
        			e.printStackTrace();
        		}
        			
        	}

            // The password is checked before the active flag, so an inactive user who gives a
            // wrong password gets the wrong-password error.
            if (password != null && password.equals(expectedPassword)) {
                if (!isActive) {
                    throw new FailedLoginException("The user is not active.");
                }
            }
            else {
                throw new FailedLoginException("The password is incorrect.");
            }
        }
        else {
            throw new AccountNotFoundException("The user name is invalid.");
        }
    }
    
    private String getPropertyValue(String name, String defaultValue) {
        String value = properties.get(name);
        return value != null ? value : defaultValue;
    }
    
    private static final String HASH_ALGORITHM = "SHA";
    
    private String hashPassword(String password) {
        return Util.createPasswordHash(HASH_ALGORITHM, "HEX", null, null, password);
    }
}
