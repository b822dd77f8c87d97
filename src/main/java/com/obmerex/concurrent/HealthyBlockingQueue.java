/*
 * Abstract blocking queue that adds a background health check over its elements.
 * startTaskHealthyCheck runs healthyCheckConcurrentTask on a newly created thread, and
 * endTaskHealthyCheck interrupts that thread and clears the reference; finalize also calls
 * endTaskHealthyCheck.
 */
package com.obmerex.concurrent;

import edu.emory.mathcs.backport.java.util.AbstractQueue;
import edu.emory.mathcs.backport.java.util.concurrent.BlockingQueue;

/**
 * Title: 有健康检查的阻塞队列<br>
 * Description: 有健康检查的阻塞队列<br>
 * 即该队列是一个BlockingQueue，但是该队列在提取元素的时候，附带健康检查的功能。<br>
 * <br>
 * 在此类中，默认增加了finalize()的方法，调用endTaskHealthyCheck();方法。<br>
 * 但因为JVM不能保证finalize()方法的调用，所以可以在系统正常停止的过程中（例如调用了shutdown方法），
 * 显式的去调用endTaskHealthyCheck()方法，来释放启动的线程。<br>
 */
public abstract class HealthyBlockingQueue extends AbstractQueue implements BlockingQueue {

	/**
	 * 取出所有的元素，进行健康检查。<br>
	 * 应当用另一个线程，启动本方法。会一直占用一个线程。<br> 
	 * 
	 */
	protected abstract void healthyCheckConcurrentTask();
    
	public abstract long getDestroyTaskCount();
	
	protected void finalize() throws Throwable {
		super.finalize();
		endTaskHealthyCheck();
	}	
    /**
     * 执行健康检查的线程
     */
    protected Thread checkTimeOutThread = null;
    /**
     * Skipped while a thread reference is held, so repeated calls start one thread; once
     * endTaskHealthyCheck clears the field, the next call starts a fresh thread.
     */
    public void startTaskHealthyCheck() {
    	if(this.checkTimeOutThread!=null)
    		return;
    	this.checkTimeOutThread = new Thread(new TaskHealthyCheck());
    	this.checkTimeOutThread.start();
    }
    /**
     * Interruption is the only stop signal, so the thread ends only if healthyCheckConcurrentTask
     * returns when interrupted.
     */
    public void endTaskHealthyCheck() {
    	if(this.checkTimeOutThread!=null){
    		this.checkTimeOutThread.interrupt();
        	this.checkTimeOutThread = null;
    	}
    }
    private class TaskHealthyCheck implements Runnable {
    	public void run(){
    		HealthyBlockingQueue.this.healthyCheckConcurrentTask();
    	}
    }


}
