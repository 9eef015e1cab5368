/*
 * Declares the prompts a location flow relies on. The caller passes its next steps as runnables,
 * so the flow goes on only once the implementation runs one of them.
 */
package com.mirabex.tunekast3.location;

/**
 * Asks the user whether the app may use location and whether to open the location settings; each
 * question is answered by running one of the two runnables.
 */
public interface AllowLocationDelegate {

    void showDialog(Runnable allowed, Runnable disallowed);

    void showEnableGPSDialog(Runnable allowed, Runnable disallowed);

    void cantOpenEnableGPSDialog();
}
