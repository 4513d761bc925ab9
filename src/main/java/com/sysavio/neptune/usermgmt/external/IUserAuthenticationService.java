/*
 * Contract for checking a user's credentials against an external directory, configured through a
 * string property map before any authentication.
 */
package com.sysavio.neptune.usermgmt.external;

import java.util.Map;

import javax.security.auth.login.LoginException;

public interface IUserAuthenticationService {

    void setProperties(Map<String, String> properties);

    /**
     * Returns normally when the user is authenticated, else throws a LoginException.
     */
    void authenticateUser(String userName, String password, String externalKey) throws LoginException;
}
