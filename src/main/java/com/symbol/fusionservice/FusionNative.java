/*
 * Bridges to the FusionServiceJni native library for component versions, band and channel data, a
 * country table and logging control; construction calls open, and finalization calls close.
 */
package com.symbol.fusionservice;

import java.util.HashMap;

public class FusionNative 
{
	static {
		System.loadLibrary("FusionServiceJni");
	}
	/**
	 * Zero means no native handle is held, so finalize skips close.
	 */
	private long context = 0;
	
	public FusionNative() {
		open();
	}
	
	@Override
	public void finalize() {
		if (context != 0) {
			close();
		}
	}
	
	public long getContext() {
		return context;
	}
	
	public native boolean open();
	public native boolean close();
	public native HashMap<String, String> GetAllComponentVersions();
	public native String GetComponentVersion(String component);
	public native int getSupportedBands(String regDomain);
	public native int[] getChannelListAPI(boolean is24Ghz, String regDomain);
	public native Country[] getCountryTable();
	public native int StartLogging();
	public native int StopLogging();
	

}
