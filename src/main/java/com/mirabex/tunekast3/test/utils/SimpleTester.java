package com.mirabex.tunekast3.test.utils;

import com.mirabex.tunekast3.modules.TestingHelper;
import com.mirabex.tunekast3.test.Tester;
import com.mirabex.tunekast3.utils.RunnableWithParams;

/**
 * Base tester. Status goes from NOT_STARTED through EXECUTE to SUCCESSFUL or FAIL.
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
		status = TesterStatus.NOT_STARTED;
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
		status = TesterStatus.EXECUTE;
	}
	
	@Override
	public void stopTest()
	{
		// A test that has already ended keeps its result
		if (TesterStatus.canContinue(status))
			status = TesterStatus.SUCCESSFUL;
	}
	
	/**
	 * stopTest runs first and sets SUCCESSFUL; status is then overwritten to FAIL, so failure
	 * wins over completion.
	 */
	protected void Fail(String message, Object ...args)
	{
		stopTest();
		resultMessage = "Fail: " + message;
		status = TesterStatus.FAIL;
		notifyComplete();
	}
	
	/**
	 * A subclass overriding stopTest still has it called here before the result is recorded.
	 */
	protected void Success(String message)
	{
		stopTest();
		resultMessage = "Success : " + message;
		status = TesterStatus.SUCCESSFUL;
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
