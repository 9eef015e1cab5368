/*
 * Marks hosted screens that carry out their own closing in closeActivity instead of being removed
 * directly by their host.
 */
package com.mirabex.tunekast3.activities;

/**
 * A hosted screen that closes itself (for example after a closing animation) and then pops
 * itself from its BaseExtendedActivity.
 */
public interface ResponsibleForClose {
    void closeActivity();
}
