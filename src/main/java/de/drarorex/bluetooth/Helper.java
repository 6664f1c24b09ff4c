/*
 * Static utilities: hex formatting of byte arrays, logging tagged with the caller's stack frame,
 * and toasts posted to the main thread from any thread.
 */
package de.drarorex.bluetooth;

import android.content.Context;
import android.os.Handler;
import android.util.Log;
import android.widget.Toast;

public class Helper {
	
	protected final static char[] m_chHexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Two uppercase hex digits per byte: {0x0A, (byte)0xF1} gives "0AF1". A null array throws.
	 */
	public static String bytesToHex(byte byBytes[]) {
		char[] chHexChars = new char[byBytes.length * 2];
		
		for (int j = 0; j < byBytes.length; j++ ) {
		    int v = byBytes[j] & 0xFF;
 		    chHexChars[j * 2] = m_chHexArray[v >>> 4];
	        chHexChars[j * 2 + 1] = m_chHexArray[v & 0x0F];
	    }
	    return new String(chHexChars);
	}
	
	public static void myLogger(String myString) {
	}
	
	public static void myPrintln(int level, String myString) {
		    Throwable t = new Throwable();
		    // Frame 0 is this method, so frame 1 names the caller and becomes the log tag.
		    Log.println(level, t.getStackTrace()[1].toString(), myString);
	}
	
	public static void makeToastOnUiThread(final Context context, final int stringId) {
	    Runnable showToastOnUiThread = new Runnable(){
	        @Override
	        public void run(){
	            Toast.makeText(context, stringId, Toast.LENGTH_LONG).show();
	           }

	       };
	    
	    Handler h = new Handler(context.getMainLooper());
	    h.post(showToastOnUiThread);
	}
}
