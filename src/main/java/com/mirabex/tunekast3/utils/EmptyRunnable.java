/*
 * Lazily created shared Runnable whose run does nothing, for callers that need a no-op task.
 */
package com.mirabex.tunekast3.utils;

public class EmptyRunnable implements Runnable
{
	private static EmptyRunnable instance;
	
	static
	{
		instance = null;
	}
	
	@Override
	public void run()
	{

	}
	
	private EmptyRunnable()
	{
		
	}

	public static EmptyRunnable get()
	{
		if (instance == null)
			instance = new EmptyRunnable();
		return instance;
	}

}
