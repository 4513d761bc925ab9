package com.sysavio.neptune.usermgmt.external;

/**
 * Gives access to the users of an external directory.
 */
public interface IExternalUserProvider {
}
