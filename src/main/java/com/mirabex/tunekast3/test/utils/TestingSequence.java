/*
 * Runs appended testers one at a time. startTest copies allTests into testsQueue and starts its
 * head as currentTest. A child ends either through the completion listener that appendTest
 * installs or when the SINGLE_TEST_COMPLE point arrives. Both paths call completeCurrent, which
 * drops the head, starts the next tester, and stops the sequence itself once the queue is empty.
 * Only currentTest receives prepareTestData and executeTest calls.
 */
package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.TestPoint;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.RunnableWithParams;
import com.axhive.logging.LogFactory;

import java.util.ArrayList;

public class TestingSequence extends SimpleTester
{
	protected ArrayList<Tester> allTests = new ArrayList<Tester>();

	protected ArrayList<Tester> testsQueue = new ArrayList<Tester>();

	protected String description = "This is squence of many tests";

	protected String name = "Test sequence";
	
	protected Tester currentTest;

	public TestingSequence(TestingHelper helper)
	{
		super(helper);
	}
	
	public void appendTest(Tester tester)
	{
		allTests.add(tester);
		tester.setListener(onCurrentTestComplete);
		
	}
	
	public ArrayList<Tester> getTests()
	{
		return allTests;
	}
	
	public void clear()
	{
		allTests.clear();
		testsQueue.clear();
		currentTest = null;
	}
	
	private RunnableWithParams<Tester> onCurrentTestComplete = new RunnableWithParams<Tester>() {
		
		@Override
		public void run()
		{
			if (getParam()!=null)
			{
				if (currentTest == getParam())
				{
					completeCurrent();
				}
				else
				{
					LogFactory.get().e(TestingSequence.class, "OnCurrentComplete, but current test!=getParam, remove test and continue");
					// A tester that finishes out of turn is only dropped from the queue, so it
					// will not be started later in this run.
					testsQueue.remove(getParam());
				}
			}
			else
			{
				LogFactory.get().e(TestingSequence.class, "OnCurrentComplete, but getParam == null");
			}
		}
	};
	
	public void completeCurrent()
	{
		// Stops the finished test, then removes the queue head, which is currentTest while the
		// sequence runs.
		if (currentTest!=null)
		{
			currentTest.stopTest();
		}
		
		if (testsQueue.size()>0)
		{
			testsQueue.remove(0);
		}
		
		if (testsQueue.size() > 0)
		{
			currentTest = testsQueue.get(0);
			currentTest.startTest();
		}
		else
		{
			currentTest = null;
			stopTest();
		}
	}
	
	@Override
	public Object prepareTestData(int testId, Object model, Object... args)
	{
		if (currentTest!=null)
		{
			currentTest.prepareTestData(testId, model, args);
		}
		return model;
	}
	
	@Override
	public void executeTest(int id, Object... args)
	{
		// Captured before dispatch because the child may finish inside executeTest and advance
		// currentTest through the listener. Comparing afterwards keeps one completion point from
		// also skipping the next test.
		Tester test = currentTest;
		if (currentTest != null)
		{
			currentTest.executeTest(id, args);
		}
		// check if test complete
		switch (id)
		{
			case TestPoint.TestControls.SINGLE_TEST_COMPLE:
			{
				if (currentTest == test)
				{
					completeCurrent();
				}
				break;
			}
		}
	}
	
	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public String getDescription()
	{
		return description;
	}
	
	public void setDescription(String description)
	{
		this.description = description;
	}
	
	public void setName(String name)
	{
		this.name = name;
	}
	
	@Override
	public void startTest()
	{
		testsQueue.clear();
		testsQueue.addAll(allTests);
		// A leftover currentTest from an unfinished run is restarted instead of the queue head.
		if (currentTest!=null)
		{
			currentTest.startTest();
		}
		else
		{
			if (testsQueue.size()>0)
			{
				currentTest = testsQueue.get(0);
				currentTest.startTest();
			}
			else
			{
				stopTest();
			}
		}
	}

}
