/*
 * Defines a three-state answer: true, false, or null for not yet decided.
 */
package com.mirabex.tunekast3.location;

/**
 * Keeps the user's answer about location use; null means not decided yet.
 */
public interface AllowedStorage {

    Boolean getAllowed();

    void setAllowed(Boolean allowed);
}
