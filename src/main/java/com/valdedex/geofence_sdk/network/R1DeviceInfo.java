/*
 * Static helpers that read device, carrier, app and advertising-id properties as strings for the
 * device payload built by the network manager. Most take a Context and return an empty string when
 * it is null; the MAC lookup returns null instead. getUsersName reads the profile display name
 * through the SDK manager's application context rather than a parameter.
 */
package com.valdedex.geofence_sdk.network;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.valdedex.geofence_sdk.R1GeofenceSDKManager;

import java.io.IOException;
import java.util.Locale;

class R1DeviceInfo {
	
	public static String getManufacturer() {
		return Build.MANUFACTURER;
	}

	public static String getModel() {
		return Build.MODEL;
	}
	
	/**
	 * For example, SDK_INT 23 yields "23".
	 */
	public static String getSDKVersionNumber() {
		return String.valueOf(Build.VERSION.SDK_INT);
	}
	
	/**
	 * Reads the Settings.Secure ANDROID_ID value; the network manager sends it as device_id only
	 * when no advertising id is available.
	 */
	public static String getDeviceId(Context context) {
		String device = "";
		if (context != null) {
			device = Settings.Secure.getString(context.getContentResolver(),  Settings.Secure.ANDROID_ID);
            
		}
		
		return device;
	}
	
	public static String getNetworkCountryIso(Context context) {
		String isoCode = "";
		if (context != null) {
			TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			isoCode = telManager.getNetworkCountryIso();
		}
		return isoCode;
	}
	
	/**
	 * TelephonyManager returns the mobile country code followed by the network code as a single
	 * digit string.
	 */
	public static String getNetworkOperator(Context context) {
		String networkOperator = "";
		if (context != null) {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			networkOperator = tm.getNetworkOperator();
		}
		return networkOperator;
	}
	
	public static String getLocale(){
		return Locale.getDefault().toString();
	}
	
	public static String getPackageName(Context context) {
		
		String packageName = "";
		
		if (context != null) {
			packageName = context.getPackageName();
		}
		return packageName;
	}
	
	/**
	 * Throws NameNotFoundException when the package is not installed; the caller catches it and
	 * leaves app_version out of the payload.
	 */
	public static String getVersionName(Context context, String packageName) throws PackageManager.NameNotFoundException  {
		String versionName = "";
		if (context != null) {
			PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
			versionName = pInfo.versionName;
		}
		return versionName;
	}
	
	public static String getScreenDensity(Context context) {
		String density = "";
		if (context != null) {
			// The display scale factor as a float string; for example, 1.5f becomes "1.5".
			density = String.valueOf(context.getResources().getDisplayMetrics().density);
		}
		return density;
	}
	
	public static String getMacAddress(Context context) {
		String macAddress = null;
		// Returns null unless the context is non-null and ACCESS_WIFI_STATE is granted.
		if (context != null && context.checkCallingOrSelfPermission(android.Manifest.permission.ACCESS_WIFI_STATE) == PackageManager.PERMISSION_GRANTED) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			macAddress = wifiInfo.getMacAddress();
		}
		
			return macAddress;
	}
	
	/**
	 * True only when the advertising info could be fetched and carries a non-empty id; any failure
	 * inside getAdvertisementInfo yields false.
	 */
	public static boolean isAdIdImplemented(Context context) {
		if (context != null) {
			AdvertisingIdClient.Info adInfo = R1DeviceInfo.getAdvertisementInfo(context);
			return adInfo != null && !TextUtils.isEmpty(adInfo.getId());
		}
		return false;		
	}
	
	/**
	 * Each failure from the Play services client is printed and swallowed, so callers get null;
	 * the client throws IllegalStateException when it is invoked on the main thread.
	 */
	public static AdvertisingIdClient.Info getAdvertisementInfo(Context context) {
		AdvertisingIdClient.Info adInfo = null;
		if (context != null) {
			try {
				adInfo =  AdvertisingIdClient.getAdvertisingIdInfo(context);
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesRepairableException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (GooglePlayServicesNotAvailableException e) {
				e.printStackTrace();
			}
		}
		
		return adInfo;
	}

    /**
     * The profile provider used here exists from Ice Cream Sandwich on, which the annotation
     * declares to lint.
     */
    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    public static String getUsersName() {
        String name = "";

        // Without READ_PROFILE granted, the query is skipped and the empty string is returned.
        if (R1GeofenceSDKManager.getInstance().getApplicationContext().checkCallingOrSelfPermission("android.permission.READ_PROFILE") == PackageManager.PERMISSION_GRANTED) {

            String[] PROJECTION = new String[] { ContactsContract.Profile.DISPLAY_NAME };

            Uri uri = Uri.withAppendedPath(ContactsContract.Profile.CONTENT_URI, ContactsContract.Contacts.Data.CONTENT_DIRECTORY);
            Cursor cursor = R1GeofenceSDKManager.getInstance().getApplicationContext().getContentResolver().query(uri, PROJECTION, null, null, null);
            try {
                // Only the first row's display name is used, and the finally block closes the
                // cursor even if reading it throws.
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(ContactsContract.Profile.DISPLAY_NAME));
                }
            } finally {
                cursor.close();
            }
        }

        return name;
    }


}
