/*
 * Stand-in for the logger of the maker's common library (com.ibm.android.analyzer.common.Log),
 * which no package registry serves. It holds only the members that Logger calls and writes real
 * log lines: time, level, tag, message and an exception's stack trace, to <logsFolder>/<fileName>.
 * Past maxLogFileSize the file is rolled to <fileName>.1 (and .1 to .2 and so on), keeping
 * maxLogFiles files in all. It never writes to System.err, since Logger redirects System.err here.
 * Lines logged before init are dropped.
 */
package com.ibm.android.analyzer.common;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public final class Log
{
	private static File logFile = null;
	private static int maxLogFileSize;
	private static int maxLogFiles;
	private static PrintWriter writer = null;

	/**
	 * The third argument is passed as false by its only caller and has no meaning known here.
	 */
	public static synchronized void init(String logsFolder, String fileName, boolean unused, int maxLogFileSize, int maxLogFiles)
	{
		new File(logsFolder).mkdirs();
		Log.logFile = new File(logsFolder, fileName);
		Log.maxLogFileSize = maxLogFileSize;
		Log.maxLogFiles = maxLogFiles;
		open();
	}

	public static synchronized void flushLogs()
	{
		if (writer != null)
		{
			writer.flush();
		}
	}

	public static void d(String tag, String msg) { write("DEBUG", tag, msg, null); }
	public static void i(String tag, String msg) { write("INFO", tag, msg, null); }
	public static void w(String tag, String msg) { write("WARN", tag, msg, null); }
	public static void w(String tag, String msg, Exception ex) { write("WARN", tag, msg, ex); }
	public static void e(String tag, String msg) { write("ERROR", tag, msg, null); }
	public static void e(String tag, String msg, Exception ex) { write("ERROR", tag, msg, ex); }

	private static synchronized void write(String level, String tag, String msg, Exception ex)
	{
		if (writer == null)
		{
			return;
		}
		StringWriter line = new StringWriter();
		line.append(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date()))
			.append(' ').append(level).append(' ').append(tag).append(": ").append(msg)
			.append(System.lineSeparator());
		if (ex != null)
		{
			ex.printStackTrace(new PrintWriter(line, true));
		}
		if (logFile.length() + line.getBuffer().length() > maxLogFileSize)
		{
			rotate();
		}
		writer.print(line);
		writer.flush();
	}

	private static void rotate()
	{
		writer.close();
		String path = logFile.getPath();
		new File(path + "." + (maxLogFiles - 1)).delete();
		for (int i = maxLogFiles - 2; i >= 1; i--)
		{
			new File(path + "." + i).renameTo(new File(path + "." + (i + 1)));
		}
		logFile.renameTo(new File(path + ".1"));
		open();
	}

	private static void open()
	{
		try
		{
			writer = new PrintWriter(new FileWriter(logFile, true));
		}
		catch (Exception ex)
		{
			writer = null;
		}
	}
}
