/*
 * Holds the key of a directory user, the full DN of its entry, fixed at construction and returned
 * unchanged.
 */
package com.sysavio.neptune.realm.persist;

/**
 * A user found in the external directory.
 */
public class ExternalUser {

    private final String key;

    public ExternalUser(String key) {
        this.key = key;
    }

    /**
     * The full DN of the user's directory entry.
     */
    public String getKey() {
        return key;
    }
}
