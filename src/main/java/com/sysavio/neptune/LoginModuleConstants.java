/*
 * Shared keys: an OAuth SSO external-key marker and an OAuth-integration option name.
 */
package com.sysavio.neptune;

public class LoginModuleConstants {
   
   public static final String LOGIN_MODULE_OAUTH_SSO_EXTERNAL_KEY = "_SSO_OAuth";
   public static final String CONFIG_OAUTH_SSO_INTEGRATION = "oAuthIntegration";
}
