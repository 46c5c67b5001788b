/*
 * Provides a stable per-installation id, cached in a static field after the first lookup so that
 * all instances share it. The id is the system ANDROID_ID, unless that is null or equals one known
 * value. In those cases it comes from a DEVICEID file in the app's files directory, and a random
 * 16-character id is created and written to that file the first time.
 */
package com.ixlazo.javascript;

import android.content.Context;
import android.provider.Settings;
import android.util.Log;

import com.torrera.gulfshores.HomeActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.security.SecureRandom;
import java.util.UUID;

public class AndroidDevice {
    private static final String TAG = "AndroidDevice";
    
    // Device ID is used as Android ID (installation id) backup
    private static final String DEVICE_ID = "DEVICEID";
    
    // Android Device ID
    private static String sID = null;
    
    // Context used to save the id in case that it is not obtained from the system
    private Context context;
    
    public AndroidDevice(Context context) {
    	this.context = context;
    }

    /**
     * The cache is static, so whichever instance asks first decides the files directory used for
     * the fallback id.
     */
    public String getDeviceId() {
        if (sID == null) {
        	sID = getAndroidDeviceId();
        }
        return sID;
    }
    
    private String getAndroidDeviceId() {
    	Log.d(TAG, "getAndroidDeviceId");

    	// take android system id
    	String id = Settings.Secure.getString(HomeActivity.mApp.getContentResolver(), Settings.Secure.ANDROID_ID);      

    	// known bug on some android devices: missing id or the same id on every device
    	if(id == null || "9774d56d682e549c".equals(id)) {
    		// take deviceid file for existing
    		File deviceIdFile = new File(context.getFilesDir(), DEVICE_ID);	    	
    		// To build a new id, every hyphen of a random UUID is replaced by the same random
    		// digit from 0 to 8, and the first 16 characters are kept. For example,
    		// "123e4567-e89b-12d3-..." with digit 5 becomes "123e45675e89b512".
    		try {        
    			// if device id file exists
    			if (deviceIdFile.exists())        
    				id = readDeviceIdFile(deviceIdFile);      
    			else { 
    				// if id is not gotten under any circumstance
    				// Collisions from truncating a random UUID are possible, but unlikely.
    				id = UUID.randomUUID().toString().replace('-', String.valueOf(new SecureRandom().nextInt(9)).charAt(0)).substring(0, 16); // 16 characters
    				
    				// write the random id in DEVICE_ID file for the next time
    				writeDeviceIdFile(deviceIdFile, id);       
    			}      
    		} catch (Exception e) {       
    			// A read or write failure escapes as an unchecked exception. sID then stays null,
    			// so the next getDeviceId call tries again.
    			throw new RuntimeException(e);      
    		}
    	}
    	return id;  
    }
	
	/**
	 * Returns the whole file decoded with the platform default charset, matching the encoding that
	 * writeDeviceIdFile uses.
	 */
	private static String readDeviceIdFile(File file) throws IOException {
		RandomAccessFile f = new RandomAccessFile(file, "r");    
		byte[] bytes = new byte[(int) f.length()];    
		f.readFully(bytes);    
		f.close();    
		return new String(bytes);
	}
	
	/**
	 * Any existing file content is replaced, so the file holds exactly one id.
	 */
	private static void writeDeviceIdFile(File file, String id) throws IOException {
		FileOutputStream out = new FileOutputStream(file);    
		out.write(id.getBytes());    
		out.close();
	}
}
