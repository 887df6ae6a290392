/*
 * Static logging helpers that send messages to Android's log under a tag prefixed with "JDP_".
 * Each message is prefixed with the class and method name of the code that called log or error,
 * read from the current thread's stack trace. The boolean flags, tag strings and level are shared
 * constants for callers.
 */
package common.utils;

import android.util.Log;

public class Debug {
	public static final boolean VERBOSE = false;
	public static final boolean DEBUG = false;
	public static final boolean WARN = false;
	public static final boolean ERROR = true;
    
	public static final String CALL = "CALL";
	
	public static final String ENTER = "ENTER";
	public static final String LEAVE = "LEAVE";
	
	public static final String STAMP = "STAMP";
	public static final String DUMP = "DUMP";
	
	public static final String UI = "UI";
	public static final String LOGIC = "LOGIC";
	
	public static final String XML = "XML";
	public static final String FILE = "FILE";
	public static final String DOWNLOAD = "DOWNLOAD";
	public static final String CAMERA = "CAMERA";
	
	public static final int LOGLEVEL = 0;
	
    
    
  public static void log(String tag, String message) {
	  // Index 3 is taken as the caller's frame, past the stack-walking calls and this method.
	  // Wrapping log in another helper would shift the frames and name that helper instead of the
	  // real caller.
	  StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	  Log.d("JDP_"+tag,new StringBuilder()
	  .append(stackTraceElement.getClassName())
	  .append(".")
	  .append(stackTraceElement.getMethodName())
	  .append(" - ")
	  .append(message)
	  .toString());
  }
  
  /**
   * Same frame lookup as log, but the message is written at error priority.
   */
  public static void error(String tag, String message) {
	  StackTraceElement stackTraceElement = Thread.currentThread().getStackTrace()[3];
	  Log.e("JDP_"+tag,new StringBuilder()
	  .append(stackTraceElement.getClassName())
	  .append(".")
	  .append(stackTraceElement.getMethodName())
	  .append(" - ")
	  .append(message)
	  .toString());
  }
  
}
