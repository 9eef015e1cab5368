/*
 * Adds a getter and setter for the metadata flag and for the last metadata text, so the adapter
 * itself holds this state.
 */
package com.mirabex.tunekast3.polling;

/**
 * Model adapter that also keeps the stream's metadata: whether the stream sends it and the last
 * text received.
 */
public interface MetadataDrivenModelAdapter<T> extends ModelAdapter<T> {

	public boolean hasMetadata();

	public void setHasMetadata(boolean hasMetadata);

	public String getMetadata();

	public void setMetadata(String metadata);

}
