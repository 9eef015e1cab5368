/*
 * The contract for a test driven by test-point ids, with integer status codes and a readable name
 * for each.
 */
package com.mirabex.tunekast3.test;

import com.mirabex.tunekast3.utils.RunnableWithParams;

public interface Tester {
	public static class TesterStatus {
		public static final int NOT_STARTED = 0;
		public static final int EXECUTE = 1;
		public static final int SUCCESSFUL = 2;
		public static final int FAIL = 3;

		public static String toString(int number){
			String status = "unknown";
			// Any code other than the four constants returns "unknown".
			switch (number) {
			case NOT_STARTED:
				status = "not started";
				break;
			case EXECUTE:
				status = "executing";
				break;
			case SUCCESSFUL:
				status = "successful";
				break;
			case FAIL:
				status = "fail";
				break;
			}
			return status;
		}
		
		/**
		 * True only for NOT_STARTED and EXECUTE, so SUCCESSFUL, FAIL and unknown codes all stop
		 * the test.
		 */
		public static boolean canContinue(int status){
			return status == TesterStatus.EXECUTE || status == TesterStatus.NOT_STARTED; 
		}
	}

	public void setListener(RunnableWithParams<Tester> listener);

	public void executeTest(int point, Object... params);
	
	public Object prepareTestData(int point, Object data, Object...parrams);

	public String getDescription();
	
	public String getName();

	public int getStatus();

	public void startTest();
	
	public void stopTest();
	
	public String getResult();
}
