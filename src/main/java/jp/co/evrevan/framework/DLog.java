/*
 * Static logger that writes Android log entries under a tag built from a name, prefixing each
 * message with the caller's source file and line and optionally the thread id. Debug output is
 * dropped unless setForceDebugLog(true) was called, and init turns it off again. Where
 * android.util.Log can't be loaded, output falls back to standard out or a printed stack trace.
 * tag is null until init or setAppname sets it, so one of them should run before logging.
 */
package jp.co.evrevan.framework;

import android.content.Context;
import android.util.Log;

import java.util.ArrayList;

import jp.co.evrevan.framework.util.FrameworkUtility;

public class DLog {
    private static String tag;
    /**
     * Gate for every debug overload: while false, _debug returns before any formatting is done.
     */
    private static boolean enable_force_debug_log = false; /**<true:常にデバッグログ出力*/
    private static boolean enable_print_threadid = false;  /**<true:スレッドIDをログ出力する*/
    private static boolean enable_print_stacktrace_by_debug = false;  /**<true:DebugログにStackTraceログを出す*/

    /**
     * 初期化
     * @param context
     */
    public static void init(Context context) {
    	// This default is overwritten at once by setAppname; for example a package com.example.app
    	// gives the tag com.example.app_log.
    	tag = "default_log";
    	setAppname(context.getPackageName());
    	setForceDebugLog(false);
    	setPrintThreadId(false);
    }

    /**
     * ログ出力のTAGを設定する
     * @param appname
     */
    public static void setAppname(String appname) {tag = appname + "_log";    	}

    /**
     * INFOログ出力
     * @param msg
     */
    public static void info(String msg) {
    	msg = _make_message(msg);
    	try {
    		Log.i(tag,msg);
    	} catch (NoClassDefFoundError e) {
    		System.out.println(msg);
    	}
    }

    /**
     * 強制的にDEBUGログ出力をさせるか否か
     * @param enable
     */
    public static void setForceDebugLog(boolean enable) { enable_force_debug_log = enable; }
    /**
     * ログ出力時の最初にThreadIDを出力するか否か
     * @param enable
     */
    public static void setPrintThreadId(boolean enable) { enable_print_threadid = enable; }

    /**
     * DEBUGログ出力
     * @param msg
     */
    public static void debug(String msg) { _debug(msg); }
    /**
     * DEBUGログ出力
     * @param bytes
     */
    public static void debug(byte[] bytes) { _debug(FrameworkUtility.hexString(bytes,true)); }
    /**
     * DEBUGログ出力
     * @param list
     */
    public static void debug(ArrayList<?> list){
    	// Each element goes out as its own debug line; null entries are skipped, while a null list
    	// throws NullPointerException.
    	for (Object obj : list) {
    		if ( obj != null) {
    			_debug(obj.toString());
    		}
    	}
    }
    /**
     * DEBUGログ出力
     * @param val
     */
    public static void debug(int val) { debug(""+val); }

    private static void _debug(String msg) {
    	if ( enable_force_debug_log == false ) {
    		return;
    	}
    	
    	msg = _make_message(msg);
    	
    	try {
    		Log.d(tag,msg);
    	} catch (NoClassDefFoundError e) {
    		System.out.println(msg);
    	}
    	
    	if ( enable_print_stacktrace_by_debug ) {
    		printStackTrace();
    	}
    }

    /**
     * StackTraceを標準エラー出力に書き出す
     */
	public static void printStackTrace() {
        // The Throwable is never thrown; it only captures the current call stack so it can be
        // printed to standard error.
        final Throwable t = new Throwable();
        t.printStackTrace();
	}

	/**
	 * ERRORログ出力
	 * @param msg
	 */
    public static void error(String msg) {
    	try {
    		msg = _make_message(msg);
    		Log.e(tag,msg);
    	} catch (NoClassDefFoundError e) {
    		// Without Android logging, the message is wrapped in an Exception so it is printed to
    		// standard error together with a stack trace.
    		Exception ex = new Exception(msg);
    		ex.printStackTrace();
    	}
    }

    /**
     * ERRORログ出力
     * @param th 例外オブジェクト
     */
    public static void error(Exception th) {
    	try {
    		// The message is empty; the exception and its stack trace carry the content.
    		Log.e(tag,"",th);
    	} catch (NoClassDefFoundError e) {
    		th.printStackTrace();
    	}
    }

    /**
     * ログ出力時の標準メッセージを作成する
     * @param msg
     * @return
     */
    private static String _make_message(String msg)
    {
        String id = "";

    	if ( msg == null) {
    		msg = "";
    	}
    	// DLog自身とリフレクションのフレームを飛ばして呼び出し元を探す
        final Throwable t = new Throwable();
        final StackTraceElement[] elements = t.getStackTrace();
        // elements[0] is this method's own frame, so its class name is DLog's, which lets any DLog
        // frame be skipped.
        final String blackList = elements[0].getClassName();

        for ( StackTraceElement element : elements ) {
        	final String className = element.getClassName();
        	if ( className.equals(blackList) == true || className.equals("java.lang.reflect.Method") == true ) {
        		continue ;
        	}
        	if ( enable_print_threadid == true ) {
        		id = "[" + Thread.currentThread().getId() + "]";
        	}
        	msg = id + "[" + element.getFileName() + ":" + element.getLineNumber() + "] " + msg;
        	break;
        }

    	// If every frame was skipped, msg comes back without any prefix.
    	return msg;
    }
}
