package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.RunnableWithParams;

/**
 * Base tester. Status goes 0 not started, 1 in progress, 2 completed, 3 failed.
 */
public class SimpleTester implements Tester
{
	protected TestingHelper testingHelper;
	
	protected int status;
	protected String resultMessage;
	
	protected RunnableWithParams<Tester> onCompleteListener;

	public SimpleTester(TestingHelper testingHelper)
	{
		this.testingHelper = testingHelper;
		// 0 = not started
		status = 0;
		resultMessage = "This is just dummy - no results";
	}
	
	@Override
	public int getStatus()
	{
		return status;
	}

	@Override
	public Object prepareTestData(int testId, Object model, Object... args)
	{
		return model;
	}

	@Override
	public void executeTest(int id, Object... args)
	{
		
	}

	@Override
	public String getName()
	{
		return "SimpleTest";
	}

	@Override
	public String getDescription()
	{
		return "This is just dummy class for testing. This test does doing nothing";
	}

	@Override
	public String getResult()
	{
		return resultMessage;
	}

	@Override
	public void setListener(RunnableWithParams<Tester> onComplete)
	{
		onCompleteListener = onComplete;
	}
	

	@Override
	public void startTest()
	{
		// 1 = in progress
		status = 1;
	}
	
	@Override
	public void stopTest()
	{
		// 2 = completed; a test that has already ended keeps its result
		if (TesterStatus.canContinue(status))
			status = 2;
	}
	
	/**
	 * stopTest runs first and sets 2; status is then overwritten to 3, so failure wins over
	 * completion.
	 */
	protected void Fail(String message, Object ...args)
	{
		stopTest();
		resultMessage = "Fail: " + message;
		// 3 = failed
		status = 3;
		notifyComplete();
	}
	
	/**
	 * A subclass overriding stopTest still has it called here before the result is recorded.
	 */
	protected void Success(String message)
	{
		stopTest();
		resultMessage = "Success : " + message;
		status = 2;
		notifyComplete();
	}

	/**
	 * Tells the listener (the TestingSequence this test was appended to) that the test has ended.
	 */
	private void notifyComplete()
	{
		if (onCompleteListener != null)
		{
			onCompleteListener.setParam(this);
			onCompleteListener.run();
		}
	}
}
