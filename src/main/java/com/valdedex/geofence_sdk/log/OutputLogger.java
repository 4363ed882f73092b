/*
 * Per-class logger that writes lines with a level tag, timestamp and thread id to the Android log
 * under the tag "R1SDK|" plus the class name. Nothing is written unless the static IsDebugMode
 * flag is true. The level number indexes both level_strings and android_level_map, so debug, info
 * and error map to DEBUG, INFO and ERROR.
 */
package com.valdedex.geofence_sdk.log;

import android.annotation.SuppressLint;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

@SuppressLint("SimpleDateFormat")
public class OutputLogger {

	private static final int[] android_level_map = {Log.VERBOSE, Log.DEBUG, Log.INFO, Log.WARN, Log.ERROR};
	private static Object outputLock = new Object();
	public final static String[] level_strings = new String[]{"TRACE ", "DEBUG ", "INFO  ", "WARN  ", "ERROR "};
	private static boolean IsDebugMode = true; 
	private String mClassname;
	
	/**
	 * SimpleDateFormat is not thread-safe, so every format call goes through the static
	 * outputLock.
	 */
	private SimpleDateFormat tsf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
	
	public OutputLogger(String classname) {
		mClassname = classname;
	}
	
	//Levels are indexes into level_strings and android_level_map
	public void debug(String msg) {
		doLog(msg, 1);
		
	}

	public void info(String msg) {
		doLog(msg, 2);
		
	}
	public void error(String msg) {
		doLog(msg, 4);
		
	}
	
	private void doLog(String msg, final int level)
	{
		if(IsDebugMode)
		{
			Date now = new Date();
			String ts;
			synchronized(outputLock) 
			{
				ts = tsf.format(now);
			}

			String pad = "";
			// With a one-character template, padding applies only to an empty class name, giving a
			// single space.
			if(mClassname.length() < " ".length())
				pad = " ".substring(mClassname.length());
			// Three zeros follow the milliseconds, so the line looks like "INFO  <date
			// time>.123000 | [7]  | msg".
			String line = level_strings[level] + ts + "000 | [" + Thread.currentThread().getId() + "] " + pad + " | " + msg;

			synchronized(outputLock) 
			{
				//Print to console
				Log.println(android_level_map[level],"R1SDK|" + mClassname, line);
			}
			
		}
		
	}
	
	
	
	
	

}
