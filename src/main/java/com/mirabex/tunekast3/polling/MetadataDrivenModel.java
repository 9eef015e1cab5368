/*
 * Only the setter is declared; reading and clearing the flag is left to the implementing model.
 */
package com.mirabex.tunekast3.polling;

/**
 * A polled model that can be marked to count as changed on the next comparison, so a forced
 * refresh updates the UI even when the new data equals the old.
 */
public interface MetadataDrivenModel {

	public void setNeedRefresh(boolean needRefresh);

}
