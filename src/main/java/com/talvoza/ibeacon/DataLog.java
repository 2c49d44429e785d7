/*
 * Appends text records to CSV files in the external storage root and asks the media scanner to
 * index them so they become visible to other apps. Write_CSV_File does the appending, RefreshFile
 * triggers the scan for the same name, and getFlieName maps a MAC string to a file name,
 * unchanged.
 */
package com.talvoza.ibeacon;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.UnsupportedEncodingException;

public class DataLog {
	String FlieName;
	static String TAG="DataLogFile";


	/**
	 * Does nothing when /sdcard/ is missing; opens in append mode, so every call adds GBK-encoded
	 * bytes to the end of path + ".csv", and write errors are only logged.
	 */
	public static void Write_CSV_File(String data, String path){
		byte[] buffer =null;
		String sdpath = "/sdcard/";
		boolean sdpathv=new File(sdpath).exists();
		if(sdpathv==false) return ;
		
		try {
			buffer = data.getBytes("GBK");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
			return;
		}
		// Both streams are closed even when the write or flush fails.
		try(FileOutputStream out = new FileOutputStream(sdpath+path+".csv",true);
			BufferedOutputStream outb=new BufferedOutputStream(out)){
			outb.write(buffer);
			outb.flush();

		}catch (Exception e){
			Log.e("m", "file write error");
		}

	}
	/**
	 * Must get the same path as Write_CSV_File; the callbacks only log.
	 */
	public static void RefreshFile(Context mContext,String path){
	    MediaScannerConnection.scanFile(mContext, new String[]{new File("/sdcard/"+path+".csv").getAbsolutePath()},  
	            null,  
	            new MediaScannerConnection.MediaScannerConnectionClient() { 

	                @Override  
	                public void onMediaScannerConnected() {  
	                 	Log.e(TAG, "MediaScannerConnected ");
	                }  
	  
	                @Override  
	                public void onScanCompleted(String path, Uri uri) { 
	                	Log.e(TAG, "onScanCompleted");
	                }  
	            }  
	    );  		
	}
	public static String getFlieName(String MAC) {
		return MAC;
	}

}
