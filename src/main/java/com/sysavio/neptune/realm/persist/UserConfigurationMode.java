/*
 * The three ways users can be configured; UserConfigurationFactoryTest checks which one getFactory
 * reports.
 */
package com.sysavio.neptune.realm.persist;

public enum UserConfigurationMode {
    Internal,
    External,
    Hybrid
}
