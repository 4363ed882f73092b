/*
 * Static helpers for hashing strings, loading stored push parameters by name, re-flagging stored
 * parameters as changed, checking for Play services and formatting bytes as escape text.
 * getParameter reads through a caller-supplied map before querying the database, and writes any
 * result back into that map. As a result, repeated calls that share one map hit the database once
 * per name.
 */
package com.valdedex.emitter.utils;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.valdedex.emitter.dbmobileconnect.R1PushDBHelper;
import com.valdedex.emitter.dbmobileconnect.R1PushDBParameter;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Formatter;
import java.util.Map;

public class Utils {
	/**
	 * Returns the lowercase 32-character hex MD5 of the UTF-8 bytes. It returns an empty string
	 * for null input or when MD5 is unavailable. Being static synchronized, it locks the Utils
	 * class, so it also blocks concurrent sha1 calls.
	 */
	public synchronized static String md5(String s) {
        if (s == null) {
            return "";
        }
        try {
            MessageDigest dig = MessageDigest.getInstance("MD5");
            byte[] bytes = null;
            try {
            	bytes = s.getBytes("UTF-8");
            } catch (UnsupportedEncodingException e) {
            	bytes = s.getBytes();
            }
            if (bytes == null) {
                return "";
            }
            if (dig == null) {
                return "";
            }

            dig.reset();
            dig.update(bytes, 0, bytes.length);
            byte[] messageDigest = dig.digest();
            StringBuffer hexString = new StringBuffer();
            for (int i = 0; i < messageDigest.length; i++) {
                String h = Integer.toHexString(0xFF & messageDigest[i]);
                // Integer.toHexString drops leading zeros: byte 0x0A gives "a", which is padded to
                // "0a" so each byte takes exactly two characters.
                while (h.length() < 2)
                    h = "0" + h;
                hexString.append(h);
            }
            return hexString.toString();
        } catch (NoSuchAlgorithmException e1) {
            e1.printStackTrace();
        }
        return "";
    }
	
	/**
	 * Looks first in parametersMap, then for the database row whose parameter_name equals name,
	 * and otherwise builds a new parameter flagged as changed. Only on these non-cached paths is a
	 * null or empty value replaced by defaultValue, so a map hit is returned unchanged even if the
	 * caller passes a different default. A null map just skips caching.
	 */
	public static R1PushDBParameter getParameter(R1PushDBHelper dbHelper, Map<String, R1PushDBParameter> parametersMap, String name, String defaultValue) {
		R1PushDBParameter parameter = null;
		if (parametersMap != null) {
			parameter = parametersMap.get(name);
		}
		
		if (parameter == null) {
			parameter = R1PushDBParameter.getMobileConnectDBParameter(dbHelper, "parameter_name=?", new String[] { name }, 0);
			if (parameter == null) {
				parameter = new R1PushDBParameter();
				parameter.setChanged(true);
				parameter.setParameterName(name);
			}
			
			if (TextUtils.isEmpty(parameter.getParameterValue())) {
				parameter.setParameterValue(defaultValue);
			}
			
			if (parametersMap != null) {
				parametersMap.put(name, parameter);
			}
		}
		
		return parameter;
	}
	
	/**
	 * Same lookup and caching without a default, so a newly built parameter keeps whatever value
	 * its constructor gives.
	 */
	public static R1PushDBParameter getParameter(R1PushDBHelper dbHelper, Map<String, R1PushDBParameter> parametersMap, String name) {
		R1PushDBParameter parameter = null;
		if (parametersMap != null) {
			parameter = parametersMap.get(name);
		}
		
		if (parameter == null) {
			parameter = R1PushDBParameter.getMobileConnectDBParameter(dbHelper, "parameter_name=?", new String[] { name }, 0);
			if (parameter == null) {
				parameter = new R1PushDBParameter();
				parameter.setChanged(true);
				parameter.setParameterName(name);
			}
			
			if (parametersMap != null) {
				parametersMap.put(name, parameter);
			}
		}
		
		return parameter;
	}
	
	/**
	 * Returns null when no row matches instead of creating a parameter, so setAllChanged touches
	 * only stored rows.
	 */
	private static R1PushDBParameter getAvailableParameter(R1PushDBHelper dbHelper, String name) {
		return R1PushDBParameter.getMobileConnectDBParameter(dbHelper, "parameter_name=?", new String[] { name }, 0);
	}
	
	/**
	 * Marks each listed name that already has a database row as changed and writes it back; names
	 * without a row are skipped, not created.
	 */
	public static void setAllChanged(Context context) {
		String[] params = {
				"ptype", "os", "model",
				"advertiser_id", "app_id", "bunble_id",
				"client_key", "country", "user_id",
				"timezone", "tags", "sdk_ver", 
				"push_id", "ptype", "os_ver",
				"model", "location", "language"
		};
		
		R1PushDBHelper helper = R1PushDBHelper.getDBHelper(context);
		R1PushDBParameter parameter = null;
		for (String name : params) {
			parameter = Utils.getAvailableParameter(helper, name);
			if (parameter != null) {
				parameter.setChanged(true);
				parameter.insertOrUpdate(helper);
			}
		}
	}
    
    /**
     * True only for ConnectionResult.SUCCESS; any other code, or any Throwable thrown by the
     * check, gives false.
     */
    public static boolean checkPlayServices(Context context) {
        boolean result = false;
        try {
        	int code = GooglePlayServicesUtil.isGooglePlayServicesAvailable(context);
        	if (code == ConnectionResult.SUCCESS) {
                result = true;
            }
        } catch (Throwable e) {
        }
        return result;
    }
    
    /**
     * Lowercase 40-character hex SHA-1 of the UTF-8 bytes; any exception yields an empty string.
     * %02x prints a byte as its unsigned value, so 0xF0 gives "f0".
     */
    public synchronized static String sha1(String s) {
        if (s == null) {
            return "";
        }
        try {
            MessageDigest crypt = MessageDigest.getInstance("SHA-1");
            crypt.reset();
            crypt.update(s.getBytes("UTF-8"));
            byte[] dig = crypt.digest();
            Formatter formatter = new Formatter();
            for (byte b : dig) {
                formatter.format("%02x", b);
            }
            String res = formatter.toString();
            formatter.close();
            return res;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }
    
    private final static char[] hexArray = "0123456789ABCDEF".toCharArray();
	/**
	 * Appends a six-character escape per byte with uppercase digits: a backslash, "u00", then two
	 * hex digits. For 0xAB, v=171, 171>>>4=10 picks 'A' and 171&0x0F=11 picks 'B'. A null array
	 * throws.
	 */
	public static String toHexString(byte[] bytes) {
	    char[] hexChars = new char[2];
	    StringBuilder sb = new StringBuilder();
	    for ( int j = 0; j < bytes.length; j++ ) {
	        int v = bytes[j] & 0xFF;
	        
	        hexChars[0] = hexArray[v >>> 4];
	        hexChars[1] = hexArray[v & 0x0F];
	        
	        sb.append("\\u00").append(hexChars[0]).append(hexChars[1]);
	    }
	    return sb.toString();
	}
}
