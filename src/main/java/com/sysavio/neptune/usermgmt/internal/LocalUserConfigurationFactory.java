/*
 * Supplies the database-backed setup: Internal mode, a new LocalUserAuthenticationService on each
 * call, no external user provider, and internal user creation always allowed.
 */
package com.sysavio.neptune.usermgmt.internal;

import com.sysavio.neptune.realm.persist.UserConfigurationMode;
import com.sysavio.neptune.usermgmt.external.IExternalUserProvider;
import com.sysavio.neptune.usermgmt.external.IUserAuthenticationService;
import com.sysavio.neptune.usermgmt.external.UserConfigurationFactory;

public class LocalUserConfigurationFactory extends UserConfigurationFactory {
    

    public UserConfigurationMode getUserConfigurationMode() {
        return UserConfigurationMode.Internal;
    }

    @Override
    public IUserAuthenticationService createUserAuthenticationService() {
        return new LocalUserAuthenticationService();
    }

    public IExternalUserProvider createExternalUserProvider() {
        // Internal mode has no external directory, so callers receive null here instead of a
        // provider.
        return null;
    }
    
    public boolean allowCreateInternalUser() {
        return true;
    }
}
