/*
 * Parses ldapConfiguration.xml into an LdapConfiguration once, in the constructor, and keeps the
 * file so later errors can name it. A file that JAXB can't read fails construction with the
 * IllegalStateException built by createConfigurationException, with the JAXB error as its cause.
 */
package com.sysavio.neptune.usermgmt.external.ldap;

import com.sysavio.neptune.usermgmt.external.ldap.conf.LdapConfiguration;

import java.io.File;

import javax.xml.bind.JAXBContext;
import javax.xml.bind.JAXBException;

/**
 * Reads ldapConfiguration.xml.
 */
public class LdapConfigurationManager {
    
    private final File configFile;
    private final LdapConfiguration configuration;
    
    public LdapConfigurationManager(File configFile) {
        this.configFile = configFile;
        try {
            JAXBContext context = JAXBContext.newInstance(LdapConfiguration.class);
            configuration = (LdapConfiguration) context.createUnmarshaller().unmarshal(configFile);
        }
        catch (JAXBException e) {
            // Prefers the linked exception's message, which a parse error carries, over JAXB's own
            // message.
            String cause = e.getLinkedException() != null ? e.getLinkedException().getMessage() : e.getMessage();
            throw (RuntimeException) createConfigurationException("ldapConfiguration", "cannot be read: " + cause).initCause(e);
        }
    }
    
    public LdapConfiguration getConfiguration() {
        return configuration;
    }
    
    /**
     * Returned rather than thrown, so the caller throws it, or first attaches a cause as the
     * constructor does.
     */
    public RuntimeException createConfigurationException(String element, String message) {
        return new IllegalStateException("LDAP configuration file " + configFile + ", element '" + element + "': " + message);
    }
}
