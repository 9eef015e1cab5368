/*
 * Declares access to an object's raw JSON text and a flag for whether its load has completed.
 */
package com.mirabex.tunekast3.utils;

public interface JsonStorable {
	public String 		getJsonData();
	
	public void 		setJsonData(String data);

	public boolean 		getLoadComplete();

	public void 		setLoadComplete(boolean loadComplete);

}
