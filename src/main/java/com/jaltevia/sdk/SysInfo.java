/*
 * Gathers device, app, locale, screen, advertising-ID, carrier and network facts once and writes
 * them out as URL-encoded query parameters. long_init must run before fill_url_params, because
 * fill_url_params reads displayMetrics and throws a NullPointerException while it is still null.
 * Each lookup in long_init has its own try block or a fallback such as "NA" or "None", so one
 * failed lookup does not stop the later ones. Values are encoded as UTF-8 and appended as
 * "&name=value" pairs, so the caller's builder gets an ampersand before the first pair too.
 */
package com.jaltevia.sdk;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Locale;
import java.util.Map;

class SysInfo {
	Context _context;
	public SysInfo(Context context)
	{
		_context = context;
	}
	public void long_init()
	{
		try {
				// Defaults are set first, so a failure anywhere in the reflective chain leaves
				// "NA" in both fields.
				advertisingId = "NA";
				advertisingTrackingEnabled = "NA";

				// getPackageInfo throws when the package is not installed, which jumps straight to
				// the catch; the version itself is only logged.
				int gmsVersion = _context.getPackageManager().getPackageInfo("com.google.android.gms", 0).versionCode;
				AppLog.v("SysInfo", "Google Play Service version: " + Integer.toString(gmsVersion));

				// Looked up by reflection, so this code does not link against the ads library; a
				// missing class ends in the catch with the "NA" defaults.
				Class<?> AdvertisingIdClientClass = Class
						.forName("com.google.android.gms.ads.identifier.AdvertisingIdClient");
				
				Method getAdvertisingIdInfoMethod = AdvertisingIdClientClass.getMethod("getAdvertisingIdInfo",Context.class);
				Object adInfo = getAdvertisingIdInfoMethod.invoke(null,_context);

				Method isLimitAdTrackingEnabledMethod = adInfo.getClass().getMethod("isLimitAdTrackingEnabled");
				Boolean isLimitAdTrackingEnabled = (Boolean)isLimitAdTrackingEnabledMethod.invoke(adInfo);
				
				// Inverts the limit flag so the stored string means tracking allowed: a limit
				// value of true is stored as "false".
				isLimitAdTrackingEnabled = !isLimitAdTrackingEnabled;
				advertisingTrackingEnabled = isLimitAdTrackingEnabled.toString();
			
				Method getIdMethod = adInfo.getClass().getMethod("getId");
				advertisingId = getIdMethod.invoke(adInfo).toString();
		}
		catch(Exception e)
		{
			String errDesc = "getAdvertising fail: ";
			// Reflective invoke wraps the real error, so only the cause's message is logged; an
			// exception with no cause logs just the prefix.
			Throwable cause = e.getCause();
			if(cause != null)
				errDesc += cause.getMessage();
			AppLog.e("SysInfo", errDesc);
		}

		language = Locale.getDefault().toString();

		androidVersion = android.os.Build.VERSION.RELEASE;
		appPackageName = _context.getPackageName();
		
		/* Phone model taking */		
		phoneModel = Build.MANUFACTURER
				+ "," + Build.MODEL
				+ "," + Build.BRAND
				+ "," + Build.HARDWARE
				+ "," + Build.PRODUCT
				+ "," + Build.CPU_ABI;
		
		// getMetrics fills this object in place; this step has no try block, so a failure here
		// propagates out of long_init.
		displayMetrics = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) _context.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(displayMetrics);

		appVersion = "None";
		try {
			PackageInfo pInfo = _context.getPackageManager().getPackageInfo(
					_context.getPackageName(), 0);
			appVersion = pInfo.versionName;
		} catch (Exception e) {
			AppLog.e("SysInfo",
					"PackageInfo fail:" + e.getMessage());
		}

		carrierName = "None";
		carrierCountry = "None";
		try {
			TelephonyManager tmgr = (TelephonyManager) _context
					.getSystemService(Context.TELEPHONY_SERVICE);
			carrierName = tmgr.getNetworkOperatorName();
			carrierCountry = tmgr.getNetworkCountryIso();
			
			// Empty results, for example with no SIM, are turned into the same "None" used for
			// failures.
			if(carrierName.length() == 0)
				carrierName = "None";
			if(carrierCountry.length() == 0)
				carrierCountry = "None";
		}
		catch(Exception e) {
			AppLog.e("SysInfo",
					"TelephonyManager fail:" + e.getMessage());
		}

		connectionType = "None";
		
		try {
			ConnectivityManager mConnectivity = ((ConnectivityManager) _context
	                .getSystemService(Context.CONNECTIVITY_SERVICE));
	        
			NetworkInfo info = mConnectivity.getActiveNetworkInfo();
			// A null active network keeps "None"; a null or empty subtype leaves just the type
			// name.
			if (info != null)
			{
				String cType = info.getTypeName();
				String cSubtype = info.getSubtypeName();
				connectionType = cType;
				if(cSubtype != null && cSubtype.length() > 0)
				{
					connectionType += "_" + cSubtype;
				}
			}
		} 
		catch (SecurityException e) {
			AppLog.e("JalteVia", e.getMessage());
		}
		catch (Exception e) {
			AppLog.e("SysInfo", "ConnectivityManager fail:"
					+ e.getMessage());
		}
		
	}
	String androidVersion;
	String appPackageName;
	String phoneModel;
	String language;
	DisplayMetrics displayMetrics;
	String advertisingId;
	String advertisingTrackingEnabled;
	String connectionType;
	String appVersion;
	String carrierName = "None";
	String carrierCountry= "None";
	
	/**
	 * Null becomes "", so a missing value is sent as "name=" rather than "name=null"; form
	 * encoding turns spaces into "+", e.g. "en US" becomes "en+US".
	 */
	String urlEncode(String data) throws Exception
	{
		if(null == data)
			return "";
		return URLEncoder.encode(data, "UTF-8");
	}
	
	/**
	 * Only the value is encoded; the key goes into the map unchanged.
	 */
	void param(Map<String, String> params, String name, String value) throws Exception {
		params.put(name, urlEncode(value));
	}

	/**
	 * Each call prefixes "&", so pairs can be appended one after another in any count.
	 */
	void param(StringBuilder sb, String name, String value) throws Exception {
		sb.append("&" + name + "=" + urlEncode(value));
	}
	
	public void fill_url_params(StringBuilder c) throws Exception {
		    param(c, "os_name", "Android");
			param(c, "os_version", androidVersion);
			param(c, "jailbroken", "1");
			param(c, "app_bundle_name", appPackageName);
			param(c, "app_version", appVersion);
			param(c, "phone_model", phoneModel);
			param(c, "language", language);
			// Screen size is in raw pixels from the metrics captured by long_init.
			param(c, "screen_width", Integer.toString(displayMetrics.widthPixels));
			param(c, "screen_height", Integer.toString(displayMetrics.heightPixels));
			
			// The float dpi values are rounded to whole numbers, e.g. 440.7 becomes "441".
			param(c, "density_x", Integer.toString(Math.round(displayMetrics.xdpi)));
			param(c, "density_y", Integer.toString(Math.round(displayMetrics.ydpi)));
			param(c, "density", Integer.toString(Math.round(displayMetrics.densityDpi)));
			param(c, "idfa", advertisingId);
			param(c, "google_ad_tracking_enabled", advertisingTrackingEnabled);
			/* network_connection_type holds the network type name (e.g. WIFI, MOBILE),
	   			followed by "_" and the subtype name when there is one, e.g. MOBILE_UMTS.
	   			"None" when there is no active network.
			*/
			param(c, "network_connection_type", connectionType);
			param(c, "sdk_version", "2.0.2");		
			/*
			 	These values may be unavailable,
			 	in which case the string "None" is passed up to the server,
			 	e.g. when no SIM card is installed
			  */
			param(c, "carrier_name", carrierName);
			param(c, "carrier_country", carrierCountry);		
	}

}
