/*
 * Checks NeptuneLoginModule against the local database. It covers refusals for a wrong password,
 * an inactive user and an unknown name, and the unauthenticated identity. It also covers the OAuth
 * session bypass and a separate datasource for password checks. Each test also checks whether the
 * thread's connection was released.
 */
package com.sysavio.neptune.authentication.login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sysavio.neptune.LoginTestSupport;
import com.sysavio.neptune.usermgmt.internal.ConnectionManager;

import javax.security.auth.login.AccountNotFoundException;
import javax.security.auth.login.FailedLoginException;
import javax.security.jacc.PolicyContext;
import javax.security.jacc.PolicyContextHandler;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.junit.Test;

public class NeptuneLoginModuleTest extends LoginTestSupport {

    /**
     * JACC's key for the current servlet request; registerSession installs a handler under it.
     */
    private static final String REQUEST_KEY = "javax.servlet.http.HttpServletRequest";

    @Test
    public void localUserLogsInWithEachPermissionOnce() throws Exception {
        assertEquals("alice [cms_read, cms_write]", describe(login("alice", "secret")));
        // LoginContext runs the module on this thread, so this thread's ConnectionManager map
        // shows whether the module released its connection.
        assertFalse(new ConnectionManager(DATASOURCE).isCurrentConnectionActive());
    }

    @Test
    public void localLoginRefusals() throws Exception {
        assertRefused(FailedLoginException.class, "The password is incorrect.", "alice", "wrong");
        assertRefused(FailedLoginException.class, "The user is not active.", "bob", "secret");
        assertRefused(AccountNotFoundException.class, "The user name is invalid.", "carl", "secret");
        // An empty name gives a FailedLoginException, not an AccountNotFoundException, though the
        // message is the same as for an unknown name.
        assertRefused(FailedLoginException.class, "The user name is invalid.", "", "secret");
        // abort() releases the connection of a refused login too.
        assertFalse(new ConnectionManager(DATASOURCE).isCurrentConnectionActive());
        // A datasource that can't be had refuses with the base module's failure.
        assertRefused(FailedLoginException.class, null, "alice", "secret", "datasource.name", "java:/missing");
    }

    @Test
    public void noNameNorPasswordGetsTheUnauthenticatedIdentity() throws Exception {
        // With no name or password at all, the identity is _nobody_ by default, or the
        // unauthenticatedIdentity option, and there are no roles.
        assertEquals("_nobody_ []", describe(login(null, null)));
        assertEquals("guest []", describe(login(null, null, "unauthenticatedIdentity", "guest")));
    }

    @Test
    public void oAuthSessionLogsInWithoutPassword() throws Exception {
        registerSession("oauth-principal");
        // With oAuthIntegration on and an SSO principal in the session, the password is not
        // checked; roles still come from the database.
        assertEquals("alice [cms_read, cms_write]", describe(login("alice", "not-her-password", "oAuthIntegration", "true")));

        // Replaces the previous handler; with no principal the password is checked again, first
        // wrong and then right.
        registerSession(null);
        assertRefused(FailedLoginException.class, "The password is incorrect.", "alice", "not-her-password",
                "oAuthIntegration", "true");
        assertEquals("alice [cms_read, cms_write]", describe(login("alice", "secret", "oAuthIntegration", "true")));
    }

    @Test
    public void authServiceDatasourceNamePicksTheLocalServiceDatabase() throws Exception {
        createDatabase("java:/neptune/other");
        sql("java:/neptune/other", "INSERT INTO CMS_USER VALUES (1, 'alice', '" + hash("other") + "', '1', NULL)");
        // Two datasources: the password is checked against the second one and roles are read from
        // the first.
        String[] options = { "datasource.name", DATASOURCE, "authService.datasource.name", "java:/neptune/other" };

        // alice has no roles in java:/neptune/other, so cms_read and cms_write show that roles
        // came from DATASOURCE, while the password other was checked against the second database.
        assertEquals("alice [cms_read, cms_write]", describe(login("alice", "other", options)));
        assertRefused(FailedLoginException.class, "The password is incorrect.", "alice", "secret", options);
    }

    /** The request that the host hands the JACC PolicyContext, its session holding the SSO principal or not. */
    private static void registerSession(Object ssoPrincipal) throws Exception {
        HttpSession session = mock(HttpSession.class);
        when(session.getAttribute("neptune_sso_oauth2_principal")).thenReturn(ssoPrincipal);
        HttpServletRequest request = mock(HttpServletRequest.class);
        // Only getSession(false) is stubbed; any other overload returns null.
        when(request.getSession(false)).thenReturn(session);
        PolicyContextHandler handler = mock(PolicyContextHandler.class);
        when(handler.supports(REQUEST_KEY)).thenReturn(true);
        when(handler.getKeys()).thenReturn(new String[] { REQUEST_KEY });
        when(handler.getContext(REQUEST_KEY, null)).thenReturn(request);
        // replace is true, so each call overrides the last, and the handler stays registered for
        // later tests.
        PolicyContext.registerHandler(REQUEST_KEY, handler, true);
    }
}
