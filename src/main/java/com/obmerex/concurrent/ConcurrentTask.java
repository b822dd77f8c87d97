package com.obmerex.concurrent;

/**
 * Title: 并发任务接口 <br>
 * Description: 用于处理线程池中的任务的定义的接口<br>
 */
public interface ConcurrentTask {
	
	/**
	 * Left to each task; this interface fixes no unit or range.
	 */
	public long leftHealthyTime();
	
	/**
	 * 销毁任务，框架调用此方法销毁事务<br>
	 * 在此方法中，请增加销毁任务的逻辑，同时，要善于使用此机会调用任务的interrupt方法，
	 * 以使任务中的wait()或者sleep()方法响应中断<br>
	 * 
	 */
	public void destroyTask();
	
	/**
	 * 拒绝任务，框架调用此方法拒绝事务<br>
	 * 在此方法中，请增加拒绝任务的逻辑<br>
	 * 
	 */
	public void rejectTask();
}
