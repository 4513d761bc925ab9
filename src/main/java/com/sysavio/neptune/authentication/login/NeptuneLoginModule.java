/*
 * Authenticates users against a user table for a JBoss username/password login module, and then
 * loads their roles from the database. initialize reads the module options into a property map, a
 * data source name and an OAuth flag. validatePassword looks up the user row, decides between the
 * internal and the default authentication service, and delegates the password check to it.
 * getRoleSets turns module and permission names into role principals. Both queries share the
 * connection held by the ConnectionManager, which commit and abort always close at the end of a
 * login attempt.
 */
package com.sysavio.neptune.authentication.login;

import com.sysavio.neptune.LoginModuleConstants;
import com.sysavio.neptune.usermgmt.external.IUserAuthenticationService;
import com.sysavio.neptune.usermgmt.external.UserConfigurationFactory;
import com.sysavio.neptune.usermgmt.internal.ConnectionManager;

import java.security.acl.Group;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

import org.apache.log4j.Logger;
import org.jboss.security.SimpleGroup;
import org.jboss.security.auth.spi.UsernamePasswordLoginModule;

/**
 * The expected password is never compared here; success depends only on whether the authentication
 * service throws.
 */
public class NeptuneLoginModule extends UsernamePasswordLoginModule {
   
   private static final Logger logger = Logger.getLogger(NeptuneLoginModule.class.getName());
   private static final String UNAUTHENTICATED_IDENTITY = "_nobody_";
   private static final String AUTH_PROPERTY_PREFIX = "authService.";

   protected String dataSourceName = null;
   protected Map<String, String> authenticationProperties = new HashMap<String, String>();
   protected ConnectionManager connectionManager;
   protected boolean oAuthIntegration = false;
   
   /* (non-Javadoc)
    * @see org.jboss.security.auth.spi.AbstractServerLoginModule#initialize(javax.security.auth.Subject, javax.security.auth.callback.CallbackHandler, java.util.Map, java.util.Map)
    */
   @Override
   public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState, Map<String, ?> options)
   {
      // The hash algorithm option is not passed on to the base module.
      Map<String, Object> optionsCopy = new HashMap<String, Object>(options);
      // Removing the option means the base module hands validatePassword the password exactly as
      // the user typed it.
      optionsCopy.remove("hashAlgorithm");
      super.initialize(subject, callbackHandler, sharedState, optionsCopy);
      
      // Create the unauthenticated identity.
      if (unauthenticatedIdentity == null)
      {
         // The identity is only created when the options did not already supply one; initialize
         // cannot throw checked exceptions, so a failure becomes a RuntimeException.
         try
         {
            unauthenticatedIdentity = this.createIdentity(UNAUTHENTICATED_IDENTITY);
         }
         catch (Exception e)
         {
            String msg = "Failure creating the required unauthenticated identity: " + e.getMessage();
            logger.error(msg, e);
            throw new RuntimeException(msg, e);
         }
      }
      
      // Grab any properties that were prefixed with authService.
      for (String name : options.keySet())
      {
         if (name != null && name.startsWith(AUTH_PROPERTY_PREFIX))
         {
            // For example, an option "authService.ldap.url" is stored under the key "ldap.url"; a
            // non-String value would fail the cast.
            String key = name.substring(AUTH_PROPERTY_PREFIX.length());
            String value = (String) options.get(name);
            authenticationProperties.put(key, value);
         }
      }
      
      
      if (options.get(LoginModuleConstants.CONFIG_OAUTH_SSO_INTEGRATION) != null) {
          // Boolean.valueOf is true only for "true" in any case, so any other text turns
          // integration off.
          oAuthIntegration = Boolean.valueOf((String) options.get(LoginModuleConstants.CONFIG_OAUTH_SSO_INTEGRATION));
      }
      
      // Grab the datasource name from the options.
      dataSourceName = (String)options.get("datasource.name");
      if (dataSourceName == null || dataSourceName.trim().isEmpty())
      {
    	  dataSourceName = "java:/neptune/datasource";
      }
      // An explicit "authService.datasource.name" option takes precedence over the resolved data
      // source name.
      if (!authenticationProperties.containsKey("datasource.name"))
      {
         authenticationProperties.put("datasource.name", dataSourceName);
      }
      
      // Create the connection manager.
      connectionManager = new ConnectionManager(dataSourceName);
   }
   
   /* (non-Javadoc)
    * @see org.jboss.security.auth.spi.AbstractServerLoginModule#login()
    */
   @Override
   public boolean login() throws LoginException
   {
      try
      {
         return super.login();
      }
      catch (LoginException e)
      {
         // The base login reports only a generic failure, so the specific error saved by
         // validatePassword (for example AccountNotFoundException) is rethrown instead when it is
         // a LoginException.
         Throwable error = this.getValidateError();
         if (error instanceof LoginException)
            throw (LoginException)error;
         else
            throw e;
      }
   }
   
   /* (non-Javadoc)
    * @see org.jboss.security.auth.spi.AbstractServerLoginModule#commit()
    */
   @Override
   public boolean commit() throws LoginException
   {
      try
      {
         return super.commit();
      }
      finally
      {
         // Closes the connection opened during validation and role lookup, whether commit succeeds
         // or throws.
         connectionManager.closeCurrentConnection();
      }
   }
   
   /* (non-Javadoc)
    * @see org.jboss.security.auth.spi.AbstractServerLoginModule#abort()
    */
   @Override
   public boolean abort() throws LoginException
   {
      try
      {
         return super.abort();
      }
      finally
      {
         // Abort also ends the attempt, so the shared connection is released here too.
         connectionManager.closeCurrentConnection();
      }
   }
   
   @Override
   protected String getUsersPassword() throws LoginException
   {
      // The stored password is not read, because validatePassword checks credentials through the
      // authentication service.
      return "";
   }
   
   /* (non-Javadoc)
    * @see org.jboss.security.auth.spi.UsernamePasswordLoginModule#validatePassword(java.lang.String, java.lang.String)
    */
   @Override
   protected boolean validatePassword(String inputPassword, String expectedPassword)
   {  
      try
      {
         String userName = this.getUsername();
         if (userName == null || userName.isEmpty())
            throw new FailedLoginException("The user name is invalid.");
         
         if (inputPassword == null)
            throw new FailedLoginException("The password is invalid.");
         
         // Determine if the user is valid.
    	 UserValidationData validationData = getUserValidationData(userName);
    	 if (!validationData.isValid)
    		 throw new AccountNotFoundException("The user name is invalid.");
         
         // Any failed check raises an exception, so reaching the return means the user is
         // authenticated.
         this.authenticateUser(userName, inputPassword, validationData.externalKey, validationData.isLocal);
         
         // If the authentication was not successful an exception is thrown, otherwise continue processing.
         
         return true;
      }
      catch (Throwable error)
      {
         // Every failure, including runtime errors, is recorded for login to rethrow; returning
         // false makes the base module reject the login.
         this.setValidateError(error);
         return false;
      }
   }
   
   /**
    * A missing row leaves isValid false. A row always yields isValid true, even when the password
    * is null.
    */
   private UserValidationData getUserValidationData(String userName)
   {
	  boolean isValid = false;
	  boolean isLocal = false;
	  String externalKey = null;
      PreparedStatement sqlStatement = null;
      
      try
      {
         Connection connection = connectionManager.getCurrentConnection();
         String sql = "SELECT PASSWORD, EXTERNALKEY FROM CMS_USER WHERE USERNAME = ?";
         sqlStatement = connection.prepareStatement(sql);
         sqlStatement.setString(1, this.getUsername());
         ResultSet results = sqlStatement.executeQuery();
         
         if (results.next())
         {
	        isValid = true;
	        String password = results.getString(1);
	        externalKey = results.getString(2);  
      
	        if ( oAuthIntegration ) {
	            // With OAuth integration the stored key is replaced by the SSO marker, which makes
	            // isLocal false for every user.
	            externalKey = LoginModuleConstants.LOGIN_MODULE_OAUTH_SSO_EXTERNAL_KEY;
	        }

	        // Example: a null EXTERNALKEY with password "abc" is local; a non-null key, or a null
	        // or empty password, means the user is not local.
	        isLocal = externalKey == null && password != null && !password.isEmpty();
         }
      }
      catch (SQLException e)
      {
         String errMsg = "Failed to determine if user name exists in the local database: " + e.getLocalizedMessage();
         // Unchecked so it reaches validatePassword's catch and is saved as the validate error.
         throw new RuntimeException(errMsg, e);
      }
      finally
      {
         connectionManager.closeSQLStatement(sqlStatement);
      }
      return new UserValidationData(isValid, isLocal, externalKey);
   }
   
   private void authenticateUser(String userName, String password, String externalKey, boolean isLocal) throws LoginException
   {
	  UserConfigurationFactory factory = null;
	  // Local users go to the internal-mode factory; all others go to the default factory.
	  if (isLocal)
	  {
		  factory = UserConfigurationFactory.getInternalModeFactory();
	  }
	  else
	  {
		  factory = UserConfigurationFactory.getFactory();
	  }
	  
	  IUserAuthenticationService userAuthService = factory.createUserAuthenticationService();
	  if (userAuthService == null) 
	  {
		  throw new RuntimeException("Failed to get instance of user authentication service.");
	  }
	  
	  // The properties include "datasource.name", which is always filled during initialize.
	  userAuthService.setProperties(authenticationProperties);
	  userAuthService.authenticateUser(userName, password, externalKey);
   }
   
   /* (non-Javadoc)
    * @see org.jboss.security.auth.spi.UsernamePasswordLoginModule#getRoleSets()
    */
   @Override
   protected Group[] getRoleSets() throws LoginException
   {
      // A single group named "Roles" is always returned; it stays empty for the unauthenticated
      // identity.
      SimpleGroup roleGroup = new SimpleGroup("Roles");
      
      // If the request was to authenticate as the unauthenticated identity, then do not provide
      // any roles back and just leave the roles group empty.
      if (!getUnauthenticatedIdentity().equals(getIdentity()))
      {
         Connection connection = null;
         PreparedStatement sqlStatement = null;
         
         try
         {
            connection = connectionManager.getCurrentConnection();
            // Each role name is the module name and the permission name joined by an underscore,
            // for example module "CMS" and permission "EDIT" give "CMS_EDIT".
            String sql = "SELECT M.MODULENAME || '_' || P.PERMISSIONNAME AS ROLE_NAME " +
                         "FROM CMS_USER U, CMS_USERROLES UR, CMS_ROLEPERMISSIONS RP, CMS_PERMISSION P, " +
                         "CMS_MODULE M WHERE U.USERID = UR.USERID AND UR.ROLEID = RP.ROLEID AND " +
                         "RP.PERMISSIONID = P.PERMISSIONID AND P.MODULEID = M.MODULEID AND U.USERNAME = ?";
            sqlStatement = connection.prepareStatement(sql);
            sqlStatement.setString(1, this.getUsername());
            ResultSet results = sqlStatement.executeQuery();
            
            // A set removes duplicates when several of the user's roles grant the same permission.
            Set<String> roles = new HashSet<String>();
            while(results.next())
            {
               String roleName = results.getString(1);
               roles.add(roleName);
            }
            
            // Convert them to roles.
            for (String roleName : roles)
               roleGroup.addMember(super.createIdentity(roleName));
         }
         catch (Throwable e)
         {
            String errMsg = "Failed to get roles for user[" + getUsername() + "]: " + e.getLocalizedMessage();
            // Any failure, including a missing connection, becomes a FailedLoginException that
            // keeps the original cause.
            LoginException loginError = new FailedLoginException(errMsg);
            loginError.initCause(e);
            throw loginError;
         }
         finally
         {
            connectionManager.closeSQLStatement(sqlStatement);
         }
      }
      return new Group[]{ roleGroup };
   }
   
   /**
    * Immutable result of the user lookup, carrying the flags and external key to authenticateUser.
    */
   private static final class UserValidationData 
   {
	   final boolean isValid;
	   final boolean isLocal;
	   final String externalKey;
	   
	   UserValidationData(boolean isValid, boolean isLocal, String externalKey)
	   {
		   this.isValid = isValid;
		   this.isLocal = isLocal;
		   this.externalKey = externalKey;
	   }
   }
}
