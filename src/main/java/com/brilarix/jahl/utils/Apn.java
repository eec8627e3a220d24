/*
 * Records what kind of network is active and, for WAP-type mobile APNs, which HTTP proxy host and
 * port to use, all in static fields that other code reads. checkInit runs init once, until
 * reCheckInit clears IS_INIT, so it must run before those fields are read. init sorts the
 * connection by the lowercased APN name from NetworkInfo extra info and sets proxy fields only for
 * TYPE_WAP. When the network is connected and the stored user id is not 0, it also asks
 * JApplication to check push info.
 */
package com.brilarix.jahl.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Proxy;
import android.util.Log;

import com.brilarix.jahl.JApplication;

public class Apn {

	private static final String TAG = "Apn";
	
	public static final String PROXY_CTWAP = "10.0.0.200";
	public static final String PROXY_WAP = "10.0.0.172";
	
	public static final String APN_WAP = "Wap";
	public static final String APN_NET = "Net";
	public static final String APN_WIFI = "Wlan";
	public static final String APN_UNKNOWN = "N/A";

	/**
	 * Codes are distinct bits but are stored one at a time in M_APN_TYPE and compared with ==.
	 */
	public static final int TYPE_UNKNOWN = 0x00;
	public static final int TYPE_NET = 0x01;
	public static final int TYPE_WAP = 0x02;
	public static final int TYPE_WIFI = 0x04;
	
	public static boolean IS_INIT = false;
	public static int   M_APN_PORT = 0;
	public static int   M_APN_TYPE = 0;

	public static int   M_PROXY_TYPE = 0;
	public static boolean M_USE_PROXY = false;

	public static final Integer PROXY_TYPE_CM = 0;
	public static final Integer PROXY_TYPE_CT = 1;
	
	/**
	 * Lowercased APN name of the last mobile network seen; left from earlier calls when the
	 * network is WiFi or absent.
	 */
	public static String network_type = null;
	/**
	 * Null with no active network; left from the previous call when the active network is neither
	 * mobile nor WiFi.
	 */
	private static NetworkInfo.State mConnectedState = null;
	
	public static String M_APN_PROXY = null;
	
	static {
		M_APN_PORT = 80;
		M_PROXY_TYPE = PROXY_TYPE_CM;
		M_USE_PROXY = false;
		IS_INIT = false;
	}
	
	public static String APN_CMWAP = "cmwap";
	public static String APN_CMNET = "cmnet";
	public static String APN_3GWAP = "3gwap";
	public static String APN_3GNET = "3gnet";
	public static String APN_UNIWAP = "uniwap";
	public static String APN_UNINET = "uninet";
	public static String APN_CTWAP = "ctwap";
	public static String APN_CTNET = "ctnet";
	public static String APN_777 = "#777";
	
	/**
	 * init runs at most once until reCheckInit clears IS_INIT; the flag is set only after init
	 * returns.
	 */
	public static void checkInit(Context context){
		if(!IS_INIT){
			synchronized (Apn.class) {
				if(IS_INIT){
					return;
				}
			}
			init(context);
			IS_INIT = true;
		}
	}
	
	/**
	 * Clearing the flag makes checkInit read the current network again.
	 */
	public static void reCheckInit(Context context){
		IS_INIT = false;
		checkInit(context);
	}
	
	private static void init(Context context){
		// Reset first, so that no active network, or a mobile APN matching neither list, leaves
		// TYPE_UNKNOWN, and only a WAP APN turns the proxy on again.
		M_APN_TYPE = TYPE_UNKNOWN;
		M_USE_PROXY = false;
		
		ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = connManager.getActiveNetworkInfo();
		if(info == null)
		{
			mConnectedState = null;
		}
		else
		{
			try{
				int nType = info.getType();
				if(nType == ConnectivityManager.TYPE_MOBILE)
				{
					network_type = info.getExtraInfo().trim().toLowerCase();
					// Matching uses contains, so the keyword may appear anywhere in the name, and
					// a name matching both lists counts as WAP because WAP is tested first.
					if(network_type.contains(APN_CMWAP) || network_type.contains(APN_CTWAP) 
							|| network_type.contains(APN_3GWAP) || network_type.contains(APN_UNIWAP))
					{
						Log.d(TAG, "network WAP");
						M_APN_TYPE = TYPE_WAP;
					}
					else if(network_type.contains(APN_CMNET) || network_type.contains(APN_CTNET) 
							|| network_type.contains(APN_3GNET) || network_type.contains(APN_UNINET))
					{
						M_APN_TYPE = TYPE_NET;
						Log.d(TAG, "network 2G/3G");
					}
					mConnectedState = info.getState();
				}
				else if(nType == ConnectivityManager.TYPE_WIFI)
				{
					M_APN_TYPE = TYPE_WIFI;
					M_USE_PROXY = false;
					Log.d(TAG, "network WIFI");
					mConnectedState = info.getState();
				}
				
				// Only TYPE_WAP turns the proxy on: the fixed PROXY_WAP or PROXY_CTWAP host for
				// the listed APNs, otherwise the platform's default proxy host, and port 80 for
				// listed APNs, otherwise the default proxy port.
				if(isProxyMode(M_APN_TYPE))
				{
					M_USE_PROXY = true;
					String extro = info.getExtraInfo().trim().toLowerCase();
					
					if(extro.contains(APN_CMWAP) || extro.contains(APN_3GWAP) || extro.contains(APN_UNIWAP))
					{
						M_APN_PROXY = PROXY_WAP;
					}
					else if(extro.contains(APN_CTWAP))
					{
						M_APN_PROXY = PROXY_CTWAP;
					}
					else{
						String proxyHost = Proxy.getDefaultHost();
						M_APN_PROXY = proxyHost;
					}
					if(extro.contains(APN_CMWAP)){
						M_APN_PORT = 80;
					}else if (extro.contains(APN_3GWAP)) {
						M_APN_PORT = 80;
					}else if(extro.contains(APN_UNIWAP)){
						M_APN_PORT = 80;
					}else if(extro.contains(APN_CTWAP)){
						M_APN_PORT = 80;
					}else{
						M_APN_PORT = Proxy.getDefaultPort();
					}
					Log.d(TAG, "Proxy host "+M_APN_PROXY+" port: "+M_APN_PORT);
				}
			}catch (Exception ex) {
				// A failure keeps whatever was set before it, such as TYPE_UNKNOWN with the proxy
				// off after the reset.
				ex.printStackTrace();
			}

			// Runs after mConnectedState is stored, so isNetworkConnected sees the state just
			// read.
			if(isNetworkConnected() && SettingUtils.getInstance().getMyUserId() != 0L){
				JApplication.mApp.checkPushInfoForCurrUser();
			}
		}
			
	}
	
	private static boolean isProxyMode(int nextNetworkType)
	{
		return (nextNetworkType == TYPE_WAP);
	}
	
	public static String getApnName(int apnType)
	{
		// TYPE_NET yields lowercase "net", not APN_NET; any other unknown code yields "N/A".
		String sResult = "N/A";
		switch(apnType)
		{
			case TYPE_NET:
				sResult = "net";
				break;
				
			case TYPE_WAP:
				sResult = APN_WAP;
				break;
				
			case TYPE_WIFI:
				sResult = APN_WIFI;
				break;
				
			default:
				break;
		}
		
		return sResult;
	}
	
	public static String getNetWorkTypeString()
	{
		// Builds one line: the type name, then the APN name for mobile types, then host:port when
		// on WAP.
		StringBuffer sb = new StringBuffer();
		sb.append("网络类型 ");
		sb.append(getApnName(M_APN_TYPE)).append(" ");
		if(M_APN_TYPE == Apn.TYPE_NET ||
				M_APN_TYPE == Apn.TYPE_WAP)
		{
			sb.append(network_type).append(" ");
		}
		
		if(M_APN_TYPE == Apn.TYPE_WAP)
		{
			sb.append(M_APN_PROXY).append(":").append(M_APN_PORT);
		}
		
		return sb.toString();
	}
	
	public static boolean isNetworkConnected()
	{
		return mConnectedState != null && mConnectedState == NetworkInfo.State.CONNECTED;
	}

}
