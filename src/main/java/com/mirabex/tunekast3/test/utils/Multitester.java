/*
 * Forwards every tester call to each added child in insertion order, so several testers observe
 * the same test points at once.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;

import java.util.ArrayList;

public class Multitester extends SimpleTester
{
	private ArrayList<Tester> tests = new ArrayList<Tester>();

	public Multitester(TestingHelper helper)
	{
		super(helper);
	}
	
	public void add(Tester tester)
	{
		tests.add(tester);
	}
	
	public void remove(Tester tester)
	{
		tests.remove(tester);
	}
	
	@Override
	public Object prepareTestData(int testId, Object model, Object... args)
	{
		for (Tester tester : tests)
		{
			// Children's return values are dropped and the original model is returned, so only
			// changes a child makes to the model object itself take effect.
			tester.prepareTestData(testId, model, args);
		}
		return model;
	}
	
	@Override
	public void executeTest(int id, Object... args)
	{
		for (Tester tester : tests)
		{
			tester.executeTest(id, args);
		}
	}
	
	@Override
	public String getName()
	{
		return "Multitester";
	}
	
	@Override
	public void startTest()
	{
		for (Tester tester : tests)
		{
			tester.startTest();
		}
	}
	
	@Override
	public void stopTest()
	{
		for (Tester tester : tests)
		{
			tester.stopTest();
		}
	}
}
