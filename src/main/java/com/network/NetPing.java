/*
 * Calls a native ping routine from the "ping" library, passing the app's files directory, a tag
 * string and an IP address.
 */
package com.network;

import android.content.Context;

import java.io.File;

public class NetPing{
	private native int Ping(String srcFile, String strPingCmd, String strIP); 
	
    public boolean ping(Context context,String strTag,String strIP){
    	boolean retVal = false;
    	
    	File file = context.getFilesDir();
    	String strFileDir = file.getPath();
    	
    	// Only a native result of 1 counts as success.
    	if(Ping(strFileDir,strTag,strIP) == 1)
    		retVal = true;
    	
    	return retVal;
    }
    
	static {
        System.loadLibrary("ping");
    }
}
