/*
 * Uncaught-exception handler that shows an error toast, turns the stack trace into a string, and
 * sends it through IxvilorApp.app.netAgent.submitBug. It then kills the process and exits with
 * status 10. It takes effect only after init registers it.
 */
package com.ixvilor.group.mine.exception;

import android.content.Context;
import android.os.Looper;
import android.widget.Toast;

import com.ixvilor.group.IxvilorApp;
import com.ixvilor.group.R;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;

@SuppressWarnings("unused")
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
	
	private static ExceptionHandler eh;
	private Writer writer;
	private Context mContext;
	private String error;
	
	private ExceptionHandler() {
		
	}
	
	/**
	 * Each call builds a new instance and replaces the static reference; no instance is reused.
	 */
	public static ExceptionHandler getInstance() {
		eh = new ExceptionHandler();
		return eh;
	}
	
	public void init(Context ctx) {
		mContext = ctx;
		// Becomes the default handler for every thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(this);
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex) {
		PrintWriter pw = null;
		try {
			writer = new StringWriter();
			pw = new PrintWriter(writer);
			ex.printStackTrace(pw);
			
			// The toast runs on a new thread that calls Looper.prepare first, because Toast needs
			// a Looper on the calling thread. Looper.loop then keeps that thread running so the
			// toast can show.
			new Thread() {
	            @Override
	            public void run() {
	                Looper.prepare();
	                
	                Toast.makeText(mContext, R.string.ixvilor_error, Toast.LENGTH_LONG).show();
	                
	                Looper.loop();
	            }
			}.start();
			
			// 等待提示显示后再提交错误并退出
			Thread.sleep(1000);
			
			error = writer.toString();
			IxvilorApp.app.netAgent.submitBug(error);
			
			android.os.Process.killProcess(android.os.Process.myPid());   
		    System.exit(10);   
		} catch (Exception e) {
			// The process ends even when the report could not be sent.
			android.os.Process.killProcess(android.os.Process.myPid());
			System.exit(10);
		} finally {
			try {
				if (pw != null) {  
		            pw.close();  
		        }
			} catch (Exception e2) {
				
			}
		}
	}
}
