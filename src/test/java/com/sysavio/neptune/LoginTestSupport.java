/*
 * Stands in for the application server around NeptuneLoginModule. Once per class it starts an
 * in-memory LDAP directory and points default JNDI at a mock factory backed by a static name map.
 * Before each test it points jboss.server.config.dir at a fresh temporary folder and rebuilds and
 * seeds the H2 database bound under DATASOURCE. Tests then write ldapConfiguration.xml if they
 * need LDAP, call login or assertRefused, and compare the text from describe.
 */
package com.sysavio.neptune;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import com.sysavio.neptune.authentication.login.NeptuneLoginModule;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;

import java.io.File;
import java.nio.file.Files;
import java.security.Principal;
import java.security.acl.Group;
import java.sql.Connection;
import java.sql.Statement;
import java.util.Collections;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.TreeSet;

import javax.naming.Context;
import javax.naming.NameNotFoundException;
import javax.naming.spi.InitialContextFactory;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.h2.jdbcx.JdbcDataSource;
import org.jboss.security.auth.spi.Util;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

/**
 * What the host gives the login module: H2 datasources in JNDI, a directory and the configuration
 * directory; and a JAAS login through NeptuneLoginModule.
 */
public abstract class LoginTestSupport {

    /**
     * The only datasource bound by setUpHost, so logins without a datasource.name option read
     * users and roles from it.
     */
    public static final String DATASOURCE = "java:/neptune/datasource";
    protected static final String SEARCH = "<searchAndAuthenticate><findByUserNameQuery><baseDN>dc=example,dc=com"
            + "</baseDN><filterExpression>(uid={0})</filterExpression></findByUserNameQuery></searchAndAuthenticate>";
    /**
     * The prefix and suffix surround a name to give an entry DN such as
     * uid=carol,ou=people,dc=example,dc=com.
     */
    protected static final String AUTHENTICATE_ONLY = "<authenticateOnly><userDNPrefix>uid=</userDNPrefix>"
            + "<userDNSuffix>,ou=people,dc=example,dc=com</userDNSuffix></authenticateOnly>";
    /**
     * Static because JNDI, not the test, creates TestInitialContextFactory; entries stay for the
     * life of the JVM, and createDatabase rebinds them.
     */
    private static final Map<String, Object> jndi = new HashMap<String, Object>();
    private static InMemoryDirectoryServer directory;

    /**
     * A new folder for each test, removed afterwards, so an ldapConfiguration.xml written in one
     * test is gone by the next and getFactory falls back to internal mode.
     */
    @Rule
    public TemporaryFolder configDirectory = new TemporaryFolder();

    /**
     * Public and static with a no-argument constructor because JNDI instantiates it by class name.
     * Every context it returns answers lookup from the jndi map, and its other methods keep
     * Mockito's defaults.
     */
    public static class TestInitialContextFactory implements InitialContextFactory {
        @Override
        public Context getInitialContext(Hashtable<?, ?> environment) throws javax.naming.NamingException {
            Context context = mock(Context.class);
            when(context.lookup(anyString())).thenAnswer(call -> {
                if (!jndi.containsKey(call.getArgument(0))) {
                    throw new NameNotFoundException(call.getArgument(0));
                }
                return jndi.get(call.getArgument(0));
            });
            return context;
        }
    }

    @BeforeClass
    public static void startDirectory() throws Exception {
        // Affects only contexts that use the default factory, like ConnectionManager's.
        // LdapContextManager names its own factory, so LDAP still reaches the real server started
        // below.
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, TestInitialContextFactory.class.getName());
        InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With no schema, entries with only a uid or ou and a password, and no objectClass, are
        // accepted.
        config.setSchema(null);
        directory = new InMemoryDirectoryServer(config);
        directory.add("dn: dc=example,dc=com", "dc: example");
        directory.add("dn: ou=people,dc=example,dc=com", "ou: people");
        directory.add("dn: ou=staff,dc=example,dc=com", "ou: staff");
        directory.add("dn: uid=carol,ou=people,dc=example,dc=com", "uid: carol", "userPassword: ldap-secret");
        // Three entries for twin: a search for it reaches its count limit of 2.
        for (String parent : new String[] { "ou=people,", "ou=staff,", "" }) {
            directory.add("dn: uid=twin," + parent + "dc=example,dc=com", "uid: twin", "userPassword: twin-secret");
        }
        directory.startListening();
    }

    @AfterClass
    public static void stopDirectory() {
        directory.shutDown(true);
    }

    @Before
    public void setUpHost() throws Exception {
        System.setProperty("jboss.server.config.dir", configDirectory.getRoot().getPath());
        // Rebuilt for each test, so rows from other tests are gone. In the seed below, permission
        // names join module and permission, so module cms with read and write gives cms_read and
        // cms_write. CMS_USER columns run id, name, password hash, active flag and external key.
        createDatabase(DATASOURCE);
        // alice: roles 10 and 11 both grant cms_read; bob is inactive.
        sql(DATASOURCE, "INSERT INTO CMS_MODULE VALUES (1, 'cms')",
                "INSERT INTO CMS_PERMISSION VALUES (1, 1, 'read'), (2, 1, 'write')",
                "INSERT INTO CMS_ROLEPERMISSIONS VALUES (10, 1), (10, 2), (11, 1)",
                "INSERT INTO CMS_USER VALUES (1, 'alice', '" + hash("secret") + "', '1', NULL), "
                        + "(2, 'bob', '" + hash("secret") + "', '0', NULL)",
                "INSERT INTO CMS_USERROLES VALUES (1, 10), (1, 11)");
    }

    /** An empty database from schema.sql, bound in JNDI under the name. */
    protected void createDatabase(String name) throws Exception {
        JdbcDataSource dataSource = new JdbcDataSource();
        // Non-word characters become underscores, so java:/neptune/datasource becomes the
        // in-memory database java__neptune_datasource. DB_CLOSE_DELAY=-1 keeps it alive between
        // connections.
        dataSource.setURL("jdbc:h2:mem:" + name.replaceAll("\\W", "_") + ";DB_CLOSE_DELAY=-1");
        jndi.put(name, dataSource);
        // The database outlives each connection and each test, so everything is dropped before
        // schema.sql is run again from the classpath.
        sql(name, "DROP ALL OBJECTS", "RUNSCRIPT FROM 'classpath:/schema.sql'");
    }

    protected void sql(String dataSourceName, String... statements) throws Exception {
        // Statements run in order on one statement with JDBC's default auto-commit, so the rows
        // are visible to the module's own connection.
        try (Connection connection = ((JdbcDataSource) jndi.get(dataSourceName)).getConnection();
                Statement statement = connection.createStatement()) {
            for (String sql : statements) {
                statement.execute(sql);
            }
        }
    }

    protected static String hash(String password) {
        // A SHA digest encoded as hex; alice logging in with secret shows that the module accepts
        // this form.
        return Util.createPasswordHash("SHA", "HEX", null, null, password);
    }

    protected File writeLdapConfiguration(String modeAndAllowed, String authentication) throws Exception {
        // The name that getFactory looks for; each call overwrites the previous file.
        File file = new File(configDirectory.getRoot(), "ldapConfiguration.xml");
        // The parts are spliced in as given. An empty authentication string leaves an empty
        // element, and modeAndAllowed may be malformed on purpose, as in
        // unreadableConfigurationNamesTheFile.
        Files.write(file.toPath(), ("<ldapConfiguration>" + modeAndAllowed + "<providerURL>ldap://localhost:"
                + directory.getListenPort() + "</providerURL><authenication>" + authentication
                + "</authenication></ldapConfiguration>").getBytes("UTF-8"));
        return file;
    }

    /** Logs in through a JAAS LoginContext naming NeptuneLoginModule, as the host does. */
    protected Subject login(String userName, String password, String... options) throws LoginException {
        Map<String, String> moduleOptions = new HashMap<String, String>();
        // Options come as key and value pairs, so "datasource.name", "java:/missing" becomes one
        // entry; an odd count runs past the end of the array.
        for (int i = 0; i < options.length; i += 2) {
            moduleOptions.put(options[i], options[i + 1]);
        }
        // Returns the same single REQUIRED entry for any name, so no JAAS configuration file is
        // read and the name neptune only labels the context.
        Configuration configuration = new Configuration() {
            @Override
            public AppConfigurationEntry[] getAppConfigurationEntry(String name) {
                return new AppConfigurationEntry[] { new AppConfigurationEntry(NeptuneLoginModule.class.getName(),
                        LoginModuleControlFlag.REQUIRED, moduleOptions) };
            }
        };
        Subject subject = new Subject();
        // A null userName is passed on as it is. Every callback other than NameCallback is cast to
        // PasswordCallback, and a null password leaves it unset.
        new LoginContext("neptune", subject, callbacks -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(userName);
                }
                else if (password != null) {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        }, configuration).login();
        return subject;
    }

    protected void assertRefused(Class<? extends LoginException> type, String message, String userName,
            String password, String... options) {
        LoginException error = assertThrows(LoginException.class, () -> login(userName, password, options));
        // The exact class is checked because assertThrows also accepts subclasses, and
        // AccountNotFoundException and FailedLoginException must not pass for each other.
        assertEquals(type, error.getClass());
        // A null message skips the text check where the module's wording is not pinned.
        if (message != null) {
            assertEquals(message, error.getMessage());
        }
    }

    /** "identity [role, ...]": the Subject's principal and the sorted members of its "Roles" group. */
    protected static String describe(Subject subject) {
        String identity = null;
        TreeSet<String> roles = null;
        // Any Group other than Roles is skipped, and the last plain principal becomes the
        // identity.
        for (Principal principal : subject.getPrincipals()) {
            if (!(principal instanceof Group)) {
                identity = principal.getName();
            }
            else if ("Roles".equals(principal.getName())) {
                // Sorted so the text is stable, as in alice [cms_read, cms_write]; with no Roles
                // group the roles print as null.
                roles = new TreeSet<String>();
                for (Principal role : Collections.list(((Group) principal).members())) {
                    roles.add(role.getName());
                }
            }
        }
        return identity + " " + roles;
    }
}
