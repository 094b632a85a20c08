/*
 * Static bridge between the Unity game and a pluggable game SDK, whose log lines mark each public
 * call as a JNI entry. Most calls forward to the IGameSdk stored by setGameSdk; app name and icons
 * come from the IActivity given to setActivity; permission, network and APK queries use the
 * PluginActivity from setPlugin, so those setters must run before the calls that need them.
 * Payments run pay, then payOrder, then an optional signed server order, then continuePay, then
 * the SDK's pay, and every order failure is reported through SdkCallback.doPayCallback with code
 * 12. Permission strings are split on "#", extended with the two storage permissions and handled
 * on the UI thread, and results come back through SdkCallback.doCheckPermissionCallback.
 */
package com.teltenor.game.sdk;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.easypermission.EasyPermission;
import com.easypermission.GrantResult;
import com.easypermission.PermissionRequestListener;
import com.teltenor.game.sdk.base.IActivity;
import com.teltenor.game.sdk.base.IGameSdk;
import com.teltenor.game.sdk.base.PluginActivity;
import com.teltenor.game.sdk.base.SdkCallback;
import com.unity3d.player.UnityPlayer;

import syrenix.studio.game.sdk.action.CFAction;
import syrenix.studio.game.sdk.okhttp.IHttpManager;
import syrenix.studio.game.sdk.okhttp.IRequest;
import syrenix.studio.game.sdk.okhttp.OkhttpManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkRoot {
	public static final String Tag = "SdkRoot";
	public static final int LogLevel_Error = 0;
	public static final int LogLevel_Warn = 1;
	public static final int LogLevel_Debug = 2;
	/**
	 * This and PublisherId are set only by login, from the needSendUserInfo and publisher keys of
	 * its JSON, and they keep their old values when that JSON fails to parse.
	 */
	public static boolean NeedSendUserInfo = false;
	public static int PublisherId = 0;
	/**
	 * Null until setActivity runs; the app name and icon getters dereference it without a check.
	 */
	private static IActivity iActivity = null;
	/**
	 * Null until setGameSdk runs; only the lifecycle forwarders at the end check it, while the
	 * entry calls such as initSdk and login dereference it directly.
	 */
	private static IGameSdk iSdk = null;
	/**
	 * The entry methods write their debug logs only when this equals LogLevel_Debug exactly;
	 * setLogLevel can change it while the app runs.
	 */
	public static int logLevel = LogLevel_Debug;
	/**
	 * Activity used as the context for permission requests, network queries and APK hashing; the
	 * code that uses it checks for null and then does nothing.
	 */
	private static PluginActivity plugin = null;
	
	/**
	 * Every member is static, so the private constructor keeps the class from being instantiated.
	 */
	private SdkRoot() {}
	
	/**
	 * This and the three icon getters below pass straight through to iActivity, so calling any of
	 * them before setActivity throws a NullPointerException.
	 */
	public static String getAppName() {
		return iActivity.getAppName();
	}
	
	public static int getAppIconId() {
		return iActivity.getAppIconId();
	}
	
	public static Drawable getAppIcon() {
		return iActivity.getAppIcon();
	}
	
	public static Drawable getInfoIcon() {
		return iActivity.getInfoIcon();
	}
	
	public static void setLogLevel(int level) {
		logLevel = level;
	}
	
	public static void setPlugin(PluginActivity p) {
		plugin = p;
	}
	
	public static PluginActivity getPlugin() {
		return plugin;
	}
	
	public static void setActivity(IActivity activity) {
		iActivity = activity;
	}
	
	public static void setGameSdk(IGameSdk sdk) {
		iSdk = sdk;
	}
	
	public static IGameSdk getGameSdk() {
		return iSdk;
	}
	
	public static String getImei() {
        // Reads the device id through the Unity activity's TelephonyManager and returns the fixed
        // default string below when the manager, the id or the permission is missing.
        TelephonyManager tm = (TelephonyManager) UnityPlayer.currentActivity.getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) {
            String tel = null;
            try {
                tel = tm.getDeviceId();
            } catch (SecurityException e) {
                // From Android 10 only privileged apps may read the device id
            }
            // An empty id is treated like a null one, so both fall through to the default.
            if (tel != null && tel.length() > 0)
                return tel;
        }
        return "000000000000";
	}
	
	public static void setSdkType(int sdkType) {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni setSdkType:::sdkType=" +sdkType);
	}
	
	/**
	 * This call dereferences iSdk with no check, so setGameSdk must have run first.
	 */
	public static void onCreate() {
		iSdk.onCreate();
	}

	public static void initSdk(String initConfig) {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni initSdk:::info=" + initConfig);
		iSdk.initSdk(initConfig);
	}
	
	public static void SetJobConfig(String jobconfig) {
	}
	
	public static void login(String loginConfig) {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni login:::info=" + loginConfig);
		// The flags are stored before the SDK login is started, so they are in place when it runs;
		// a config that isn't valid JSON is still passed on to the SDK unchanged.
		try {
			JSONObject jsonInfo = new JSONObject(loginConfig);
			NeedSendUserInfo = jsonInfo.optBoolean("needSendUserInfo", false);
			PublisherId = jsonInfo.optInt("publisher", 0);
		}catch(Exception e) {
			
		}
		
		iSdk.login(loginConfig);
	}

	public static void logout() {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni logout");
		iSdk.logout();
	}
	
	public static void pay(String payConfig) {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni pay:::info=" + payConfig);
		// A payment always goes through payOrder, which decides whether a server order is needed
		// before the SDK is asked to pay.
		payOrder(payConfig);
	}

	/**
	 * Final step of both payment paths: it is reached directly when needPayOrder is false, or from
	 * the order callback once the server answers with code 1.
	 */
	static void continuePay(String payConfig){
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni continuePay:::info=" + payConfig);
		iSdk.pay(payConfig);
	}

	// Places a signed order on the server first when "needPayOrder" is set, then continues with the SDK payment
	public static void payOrder(final String payConfig) {
		Log.i(Tag, "call Android Jni payOrder:::info=" + payConfig);
		try {
			JSONObject jsonInfo = new JSONObject(payConfig);
			boolean createOrder = jsonInfo.optBoolean("needPayOrder", false);
			if(!createOrder){
				continuePay(payConfig);
				return;
			}
			// getInt and getString throw when mount or payToken is missing or can't be converted,
			// which lands in the outer catch and reports code 12 with the exception message
			// instead of paying.
			int mount = jsonInfo.getInt("mount");
			// Required here as in the payment itself: a missing tradeNo fails the order.
			jsonInfo.getString("tradeNo");
			int goodsId = jsonInfo.optInt("goodsId", 0);
			String payToken = jsonInfo.getString("payToken");
			int roleId = jsonInfo.optInt("roleId", 0);
			// serverId defaults to 1, while roleId and goodsId default to 0; gameId is fixed, and
			// the value read as mount is sent to the server under the name amount.
			int serverId = jsonInfo.optInt("serverId", 1);
			String gameId = "rs-1";
			String account = jsonInfo.optString("account", "");
			String accountName = jsonInfo.optString("accountName", "");
			int publisher = jsonInfo.optInt("publisher", 0);
			
			Map<String, String> map = new HashMap<String, String>();
			map.put("gameId", gameId);
			map.put("publisher", String.valueOf(publisher));
			map.put("account",account);
			map.put("accountName",accountName);
			map.put("serverId", String.valueOf(serverId));
			map.put("roleId", String.valueOf(roleId));
			map.put("openId", "");
			map.put("payToken", payToken);
			map.put("amount", String.valueOf(mount));
			map.put("goodsId", String.valueOf(goodsId));
			// The signature string is built from the ten fields before paySign is added, so
			// paySign is not part of what gets hashed; the string's layout comes from
			// SignUtils.format.
			String sign = SignUtils.format(map);
			String paySign = SignUtils.MD5Encode(sign);
			map.put("paySign", paySign);
			String Url = "https://open.sample-publisher.example/servlet/OrderServlet";
			OkhttpManager okhttpManager = new OkhttpManager();
			// The post is asynchronous, so payOrder returns at once and the result of the order
			// arrives only through this callback.
			okhttpManager.asyncPost(Url, map, true, new IHttpManager.Callback() {

				@Override
				public void onResponse(String response) {
					Log.i(Tag, "PayOrder:::response=" + response);
					try {
						JSONObject jsonInfo = new JSONObject(response);
						String code = jsonInfo.optString("code");
						// A body such as {"code":"1"} continues to the SDK payment; a code of 0,
						// an empty or missing code, a non-numeric code or a body that isn't JSON
						// all end in code 12 with the raw response attached.
						if(!TextUtils.isEmpty(code)){
							int iCode = Integer.parseInt(code);
							if(iCode == 1) {
								continuePay(payConfig);
							}else {
								SdkCallback.doPayCallback(12, "支付下单失败:" + response);
							}							
						}else{
							SdkCallback.doPayCallback(12, "支付下单失败:" + response);
						}
                    }catch(Exception e){
						e.printStackTrace();
						SdkCallback.doPayCallback(12, "支付下单失败:" + response);
					}
				}

				@Override
				public void onRequest(IRequest request) {
				}

				@Override
				public void onError(String error) {
					// Transport failures are reported the same way, with code 12 and the error
					// text in place of a response body.
					SdkCallback.doPayCallback(12, "支付下单失败:" + error);
				}
			});
		} catch (Exception e) {
			SdkCallback.doPayCallback(12, "支付下单失败:" + e.getMessage());
		}
	}
	
	public static void enterUI(String message) {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni enterUI:::info=" + message);
		iSdk.enterUI(message);
	}
	
	public static void exitSdk() {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni exitSdk");
		iSdk.exitSdk();
	}
	
	public static void exitGame() {
		// Kills the app's own process from the UI thread; no lifecycle call is forwarded to the
		// SDK before the process ends.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					android.os.Process.killProcess(android.os.Process.myPid());
				}catch(Exception e) {
					Log.i(Tag, "exitGame error=" + e.getMessage());
				}
			}
		});
	}
	
	public static void ExtraPay(String message) {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni ExtraPay " +message);
		iSdk.ExtraPay(message);
	}
	
	public static String getApkInfo(){
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni getApkInfo");
		// Needs plugin to be set; the returned value is the hash that ApkUtils.getSourceApkHash
		// computes for this package.
		String result = ApkUtils.getSourceApkHash(plugin, plugin.getPackageName());
		ApkUtils.GetDexCrcValue(plugin, plugin.getPackageName());
		return result;
	}

    public static void checkPermissions(final String s) {
		Log.i(Tag,"checkPermissions  " +s);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    // For example, "android.permission.CAMERA#android.permission.RECORD_AUDIO"
                    // becomes those two entries plus READ_EXTERNAL_STORAGE and
                    // WRITE_EXTERNAL_STORAGE, four in all; a storage permission that is already
                    // listed is not added twice.
                    if(null != plugin && s != null && s.length() > 0) {
                    	String[] splits = s.split("#");
                        ArrayList<String> permissions = new ArrayList<String>();
                        for (int i = 0; i < splits.length; i++) {
							permissions.add(splits[i]);						
                        }
                        
                        if(!permissions.contains("android.permission.READ_EXTERNAL_STORAGE"))
                        	permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                        
                        if(!permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE"))
                        	permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                        
                        checkPermissionsWithList(permissions);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
	
    public static void checkPermissionsWithList(ArrayList<String> pl) {
		Log.i(Tag,"checkPermissionsWithList");
		// The check runs synchronously, and its result goes to the game through the callback
		// instead of a return value.
		if(null != plugin && pl != null && pl.size() > 0) {
			EasyPermission.with(plugin);
            boolean granted = EasyPermission.isPermissionGrant(plugin, pl);
            // Reports 10 with "true" when EasyPermission.isPermissionGrant accepts the whole list,
            // and 12 with "false" otherwise.
            SdkCallback.doCheckPermissionCallback((granted ? 10 : 12), String.valueOf(granted));
		} else {
			// With no plugin or an empty list nothing is checked, and the result is reported as
			// granted.
			SdkCallback.doCheckPermissionCallback(10, "true");
		}
    }
    
    public static void requestPermissions(final String s) {
    	Log.i(Tag,"requestPermissions  " +s);
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            public void run() {

                try {
                    // Builds the list exactly as checkPermissions does, always including the two
                    // storage permissions, and then asks for it instead of only checking it.
                    if(null != plugin && s != null && s.length() > 0) {
                    	String[] splits = s.split("#");
                        ArrayList<String> permissions = new ArrayList<String>();
                        for (int i = 0; i < splits.length; i++) {
							permissions.add(splits[i]);						
                        }
                        
                        if(!permissions.contains("android.permission.READ_EXTERNAL_STORAGE"))
                        	permissions.add("android.permission.READ_EXTERNAL_STORAGE");
                        
                        if(!permissions.contains("android.permission.WRITE_EXTERNAL_STORAGE"))
                        	permissions.add("android.permission.WRITE_EXTERNAL_STORAGE");
                        
                        requestPermissionsWithList(permissions);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }
    
    public static void requestPermissionsWithList(final ArrayList<String> pl) {
		if(null != plugin && pl != null && pl.size() > 0) {
			// The SDK is told the user agreed before the system prompt appears, whatever the user
			// later answers.
			if(iSdk != null)
				iSdk.onUserAgreed();
            EasyPermission ep = EasyPermission.with(plugin);
            ep.addPermissions(pl);
            ep.request(new PermissionRequestListener() {
                public void onCancel(String s) {
                    Log.i(Tag, "Permission Cancel [" +s+"]");
                    // Only a cancelled storage permission leads to the dialog that opens the
                    // settings page; any other cancelled permission is just logged.
                    if(s.equalsIgnoreCase("android.permission.READ_EXTERNAL_STORAGE")
							|| s.equalsIgnoreCase("android.permission.WRITE_EXTERNAL_STORAGE")) {
						ShowDialogWithConfirm("权限申请", "为了您能正常使用需要文件存储权限，请在权限管理中设置", new CFAction.action() {
							@Override
							public void invoke() {
								EasyPermission.openSettingPage(plugin.getApplicationContext());
							}
						});
					}

                }

                public void onGrant(Map<String, GrantResult> grantResults) {
                	for(String per:grantResults.keySet())
                		Log.i(Tag,"Permission Result [" +per +"] =" + String.valueOf(grantResults.get(per)));

                	// Re-checking the same list after the grant sends the outcome through the same
                	// callback that checkPermissions uses, so the game gets one kind of result
                	// from both paths.
                	checkPermissionsWithList(pl);
                }
            });
        }
    }

    public static void ShowDialogWithConfirm(final String title, final String content, final CFAction.action onConfirm) {
    	// The dialog is built on the UI thread, because Android dialogs must be created there even
    	// when the call comes from the game's thread.
    	UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					AlertDialog.Builder builder = new AlertDialog.Builder(UnityPlayer.currentActivity);
					builder.setTitle(title);
					builder.setMessage(content);
					builder.setPositiveButton("确认",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							// The dialog is dismissed before the confirm action runs, so an action
							// that opens another screen doesn't leave the dialog behind it.
							dialog.dismiss();
							if(onConfirm != null)
								onConfirm.invoke();
						}
					});
					builder.show();
				} catch (Exception e) {
					Log.e(Tag, "ShowDialog error=" + e.getMessage());
				}
			}
		});
	}

	public static void sendUserInfo(Map<String, String> params, String url) {
		Log.i(Tag, "call Android Jni sendUserInfo");
		// A null or empty url falls back to the default user-centre address.
		if(TextUtils.isEmpty(url)) {
			url = "https://open.sample-publisher.example/servlet/UserCenterServlet"; //用户中心地址
		}
		OkhttpManager okhttpManager = new OkhttpManager();
		// The post is sent and forgotten: its response and any error are only logged, and the
		// caller never learns the result.
		okhttpManager.asyncPost(url, params, true, new IHttpManager.Callback() {

			@Override
			public void onRequest(IRequest request) {

			}

			@Override
			public void onResponse(String response) {
				Log.e(Tag, "SendUserInfo result = " + response);
			}

			@Override
			public void onError(String error) {
				Log.e(Tag, "SendUserInfo error = " + error);
			}
		});
	}

	public static String getExtraValue(int key) {
		if(logLevel == LogLevel_Debug)
			Log.i(Tag, "call Android Jni getExtraValue:::valueType=" + key);
		return iSdk.getExtraValue(key);
	}

	/**
	 * Returns 0 for a mobile connection and 1 for Wi-Fi; no plugin, no active network or any other
	 * network type returns -1.
	 */
	public static int getNetworkType() {
		if (plugin != null){
			ConnectivityManager manager = (ConnectivityManager) plugin.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (manager != null) {
				NetworkInfo networkInfo = manager.getActiveNetworkInfo();
				if (networkInfo != null) {
					int type = networkInfo.getType();
					if (type == ConnectivityManager.TYPE_MOBILE)
						return 0;
					if (type == ConnectivityManager.TYPE_WIFI)
						return 1;
				}
			}
		}
		return -1;
	}

	public static String getVersionName(String key) {
		try {
			// Returns the package's versionName, or null if the package lookup fails.
			PackageManager manager = UnityPlayer.currentActivity.getPackageManager();
			PackageInfo info = manager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), 0);
			return info.versionName;
		} catch (Exception e) {
			return null;
		}

	}

	public static String getMetaData(String key) {
		try {
			// Reads the key from the meta-data of the current Unity activity, not from the
			// application's meta-data.
			ActivityInfo activityInfo = UnityPlayer.currentActivity.getPackageManager().getActivityInfo(
					UnityPlayer.currentActivity.getComponentName(), PackageManager.GET_META_DATA);
			String value = activityInfo.metaData.getString(key);
			// A non-zero channel from the SDK overrides the manifest publisher
			if (key.equalsIgnoreCase("publisher")) {
				int pid = iSdk.GetCFChannel();
				Log.i(Tag,"get sdkConfig pid="+pid);
				// For example, a channel of 7 gives "S7", the letter-plus-number form that
				// getPublisherId later strips.
				if(pid != 0) {
					value = "S" + pid;
				}
			}
			Log.i(Tag,"getMetaData="+value);
			return value;
		} catch (Exception e) {
			// Any failure, such as an activity with no meta-data or no SDK set when the key is
			// publisher, returns null.
			return null;
		}

	}

	public static void ShowToast(final String message) {
		// The toast is shown on the UI thread so that the game can call this method from any
		// thread.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				try {
					Toast.makeText(UnityPlayer.currentActivity, message, Toast.LENGTH_LONG).show();
				} catch (Exception e) {
					if (logLevel >= LogLevel_Error)
						Log.i(Tag, "ShowToast error=" + e.getMessage());
				}
			}
		});
	}

	public static int getPublisherId() {
		// Starts at 1, so a missing value or a value that can't be parsed still yields a
		// publisher. For example, "S25" drops its first character and gives 25, while "S", "Sx" or
		// null leave it at 1.
		int publisherId = 1;
		String value = getMetaData("publisher");
		if (value != null && value.length() > 1) {
			try {
				publisherId = Integer.parseInt(value.substring(1));
			} catch (Exception e) {

			}
		}
		return publisherId;
	}

	// Activity Step

	public static void onStart() {
		// Each lifecycle forwarder from here down does nothing when no SDK has been set, so the
		// activity may call them before setGameSdk.
		if (iSdk != null){
			iSdk.onStart();
		}
	}

	public static void onResume() {
		if (iSdk != null){
			iSdk.onResume();
		}
	}

	public static void onPause() {
		if (iSdk != null){
			iSdk.onPause();
		}
	}

	public static void onStop() {
		if (iSdk != null){
			iSdk.onStop();
		}
	}

	public static void onDestroy() {
		if (iSdk != null){
			iSdk.onDestroy();
		}
	}

	public static void onBackPressed() {
		if (iSdk != null){
			iSdk.onBackPressed();
		}
	}

	public static void onRestart() {
		if (iSdk != null){
			iSdk.onRestart();
		}
	}

	public static void onNewIntent(Intent intent) {
		if (iSdk != null){
			iSdk.onNewIntent(intent);
		}
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (iSdk != null){
			iSdk.onActivityResult(requestCode,resultCode,data);
		}
	}

	public static void onConfigurationChanged(Configuration newConfig) {
		if (iSdk != null){
			iSdk.onConfigurationChanged(newConfig);
		}
	}

	public static void onRestoreInstanceState(Bundle savedInstanceState) {
		if (iSdk != null){
			iSdk.onRestoreInstanceState(savedInstanceState);
		}
	}

	public static void onSaveInstanceState(Bundle outState) {
		if (iSdk != null){
			iSdk.onSaveInstanceState(outState);
		}
	}

	public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (iSdk != null){
			iSdk.onRequestPermissionsResult(requestCode,permissions,grantResults);
		}
	}

}
