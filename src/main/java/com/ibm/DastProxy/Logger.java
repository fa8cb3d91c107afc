/*
 * Static logging facade over the shared Log class, writing to rotating files under the Logs
 * folder, plus console output for command-line messages. init must run before logging so that Log
 * has its files. It also routes everything written to System.err into the debug log through a pipe
 * read by a background thread.
 */
package com.ibm.DastProxy;

import com.ibm.android.analyzer.common.Log;

import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.util.Scanner;

import org.apache.commons.lang3.StringUtils;

public final class Logger 
{		
	private static boolean isMsgCodeMode = false;
	
	public static void init()
	{
		// 50 × 1024 × 1024 gives 52,428,800 bytes per file, with at most 10 files kept.
		final int maxLogFileSize = 1024 * 1024 * 50; // 50 MB
		final int maxLogFiles = 10;
		Log.init(getLogsFolder(), "DastProxy.log", false, maxLogFileSize, maxLogFiles);
		
        // Redirect BrowserMobProxy log to DastProxy log as well
        redirectBrowserMobProxyLogs();		
	}
	
	private static void redirectBrowserMobProxyLogs()
	{
		try
		{
			
	        final PipedOutputStream pipeOut = new PipedOutputStream();
	        final PipedInputStream pipeIn = new PipedInputStream(pipeOut); 
	        
	        new Thread(){
	          public void run(){
	            Scanner scannerIn = null;
	            try 
	            {
	              scannerIn = new Scanner(pipeIn);
	              // Each non-empty line written to stderr becomes a debug entry under a fixed tag;
	              // the Scanner's exception when the pipe ends is swallowed, and the thread then
	              // closes the Scanner and exits.
	              while (true)
	              {
	            	String logMsg = scannerIn.nextLine();
	            	if (!StringUtils.isEmpty(logMsg))
	            	{
	            		Logger.logDebug("Slf4j_BrowserMobProxyLog", logMsg);
	            	}
	              }
	            }
	            catch (Exception ex) {} 
	            finally 
	            {
	            	if (scannerIn != null)
	            	{
	            		scannerIn.close();
	            	}
	            }
	          }
	        }.start();
	         
	        // Redirect all error prints (System.err.println(...)) into our piped stream :  
	        PrintStream ps = new PrintStream(pipeOut, true);
	        // Autoflush pushes each println through the pipe at once. A failure before this point
	        // leaves System.err unchanged, and the catch below discards it.
	        System.setErr(ps);
		}
		catch (Exception ex)
		{
		}
	}
	
	public static String getLogsFolder()
	{
		return Utils.combinePath(Utils.getMainFolder(), "Logs");
	}
	
	public static void setMsgCodeMode(boolean value)
	{
		isMsgCodeMode = value;
	}
	
	public static void flush()
	{
		Log.flushLogs();
	}
	
	public static void logDebug(String tag, String msg)
	{		
		Log.d(tag, msg);
	}

	public static void logInfo(String tag, String msg)
	{
		Log.i(tag, msg);
	}
		
	public static void logWarning(String tag, String msg)
	{
		Log.w(tag, msg);
	}
	
	public static void logWarning(String tag, String msg, Exception ex)
	{
		Log.w(tag, msg, ex);
	}	

	public static void logError(String tag, String msg)
	{
		Log.e(tag, msg);
	}

	public static void logError(String tag, String msg, Exception ex)
	{
		Log.e(tag, msg, ex);
	}

	public static void cmdPrint(MessageCodeEnum msgCode, String msg)
	{
		// In message-code mode only messages whose code is not NONE are printed, prefixed with the
		// code's string form and a colon; outside that mode every message is printed without its
		// code.
		if (isMsgCodeMode && msgCode != MessageCodeEnum.NONE)
		{
			System.out.println(msgCode + ":" + msg);
		}
		else if (!isMsgCodeMode)
		{
			System.out.println(msg);
		}
	}
}
