/*
 * Static log helpers that look up the log4j logger for CommClientLogger on each call and forward
 * the level, message and optional throwable.
 */
package com.obmerex.comm;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class CommClientLogger {
    
	public static void log(Level level, String msg, Throwable t) {
		Logger logger = Logger.getLogger(CommClientLogger.class);
		if(logger!=null){
			logger.log(level, msg, t);
		}
	}

	
	public static void log(Level level, String msg) {
		Logger logger = Logger.getLogger(CommClientLogger.class);
		if(logger!=null){
			logger.log(level, msg);
		}
	}
}
