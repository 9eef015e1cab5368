/*
 * Runs read on a new thread and blocks the caller until that thread finishes, then returns its
 * value or rethrows what it threw.
 */
package com.mirabex.media;

public abstract class InterruptableRead<T, E extends Throwable>{
	private T data;
	private Throwable exception = null;
	private boolean dataIsReady = false;
	private Object dataIsReadyLockObject = new Object();
	
	protected abstract T read() throws E;
	
	public T get() throws InterruptedException, E {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					data = read();
				} catch (Throwable e) {
					exception = e;
				}
				
				// The flag is set before notify, so a caller that checks later sees it on the
				// first check and never waits.
				setDataIsReady(true);
				synchronized (InterruptableRead.this) {
					InterruptableRead.this.notify();
				}
			}
		},"interruptableRead").start();
		
		for(;;){
			if(isDataIsReady()){
				break;
			}
			
			synchronized(this){
				// re-check under the monitor so a notify sent before wait() is not lost
				if(!isDataIsReady()){
					// wait responds to interruption, so the caller can leave with
					// InterruptedException while the reader thread keeps running.
					wait();
				}
			}
		}
		
	
		if(exception != null){
			throw (E)exception;
		}
		
		return data;
	}

	public boolean isDataIsReady() {
		synchronized (dataIsReadyLockObject ){
			return dataIsReady;
		}
	}

	public void setDataIsReady(boolean dataIsReady) {
		synchronized (dataIsReadyLockObject) {
			this.dataIsReady = dataIsReady;
		}
	}


}
