/*
 * Abstract Unity activity that hosts the game SDK. onCreate keeps a single running instance in the
 * static mActivity and finishes any later one, then either asks for storage permissions or starts
 * the SDK directly. Both paths meet in onInit, which registers this activity with SdkRoot, runs
 * the setGameSdk hook, calls SdkRoot.onCreate and finally the subclass's InitSdk. Each lifecycle
 * callback is forwarded to SdkRoot before the matching super call, and helper methods open URLs,
 * log version info and place a launcher shortcut.
 */
package com.teltenor.game.sdk.base;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.Log;

import com.easypermission.EasyPermission;
import com.easypermission.GrantResult;
import com.easypermission.NextAction;
import com.easypermission.NextActionType;
import com.easypermission.PermissionRequestListener;
import com.easypermission.RequestPermissionRationalListener;
import com.teltenor.game.sdk.SdkRoot;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public abstract class PluginActivity extends UnityPlayerActivity implements IActivity {
	
	public static final int REQUEST_STORAGE = 100;
	public static final int REQUEST_CONTACT =  50;
	public static final int REQUEST_CAMERA = 200;
	private static final String TAG = "PluginActivity";

	/**
	 * Static, so an instance created later compares against it and is finished as a duplicate.
	 */
	private static Activity mActivity;

	public boolean NeedHandlePermission()
	{
		return handlePermission;
	}

	/**
	 * Subclasses set this false to skip the permission request and go straight to onInit.
	 */
	protected boolean handlePermission = true;

	/**
	 * onCreate asks for permissions only while this is false.
	 */
	boolean requestedPermission = false;
	
		@Override
		public void onCreate(Bundle savedInstanceState) {
	    	 super.onCreate(savedInstanceState);
	    	 Log.i(TAG, "OnCreate");
	    	 
	     	// A different instance while one is registered is treated as a duplicate: the subclass
	     	// hook runs, this instance finishes, and neither SDK setup nor the permission request
	     	// happens for it.
	     	if(mActivity != null && !mActivity.equals(this))
	    	{
	    		OnDuplicate();
	    		finish();
	    		return;
	    	}
	    	
			mActivity = this;
			// Registered only after the duplicate check, so SdkRoot keeps the running instance.
			SdkRoot.setPlugin(this);
			
			if(!requestedPermission && NeedHandlePermission())
			{
				handlePermission();
			}
			else
			{
		    	 onInit();
			}
		}

	/**
	 * Extra permissions to request alongside the two storage ones; the field initializer runs
	 * during construction, so a subclass can add to it before onCreate.
	 */
	protected List<String> extPermissions = new ArrayList<>();

		public List<String> GetExtPermissions()
		{
			return extPermissions;
		}

		/**
		 * onInit runs from onGrant, from onCancel (the game then runs without storage), or when
		 * building or sending the request throws.
		 */
		public void handlePermission()
	 	{
			 Log.i(TAG, "handlePermission");

			try{
				// Set before the request is built, so the flag records the attempt even when
				// building it throws and the catch falls back to onInit.
				requestedPermission = true;
				EasyPermission easyPermission = EasyPermission.with(this);
				easyPermission.addPermission(Manifest.permission.READ_EXTERNAL_STORAGE).
						addPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE);

				easyPermission.addRequestPermissionRationaleHandler(Manifest.permission.READ_EXTERNAL_STORAGE, new RequestPermissionRationalListener() {
					// Only logs and continues with NEXT, so no explanation is shown before the
					// system prompt.
					@Override
					public void onRequestPermissionRational(String permission, boolean neverAsk, NextAction nextAction) {
						Log.i(TAG, "RequestPermission ["+permission+"] =" +neverAsk);
						nextAction.next(NextActionType.NEXT);
					}
				});
				easyPermission.addRequestPermissionRationaleHandler(Manifest.permission.WRITE_EXTERNAL_STORAGE, new RequestPermissionRationalListener() {
					@Override
					public void onRequestPermissionRational(String permission, boolean neverAsk, NextAction nextAction) {
						Log.i(TAG, "RequestPermission ["+permission+"] =" +neverAsk);
						nextAction.next(NextActionType.NEXT);
					}
				});

				List<String> extPerms = GetExtPermissions();
				// A null or empty list leaves the request at the two storage permissions.
				if(extPerms != null && extPerms.size() > 0)
				{
					easyPermission.addPermissions(extPerms);
				}

		  	  easyPermission.request(new PermissionRequestListener() {

				// Logs each entry of the result map and continues to onInit whatever the
				// individual results are.
				@Override
				public void onGrant(Map<String, GrantResult> map) {
					for(String s : map.keySet()){
						Log.i(TAG, "Permission Result [" + s +"] =" + map.get(s));
					}
					onInit();
				}
				@Override
				public void onCancel(String permission){
						Log.i(TAG, "Permission Cancel [" +permission+ "]");
						onInit();
				}});
			}catch(Exception e)
			{
				onInit();
			}

		}

		public abstract void InitSdk();
		/**
		 * Order matters: the plugin is registered and setGameSdk runs before SdkRoot.onCreate, and
		 * InitSdk comes last, so the subclass starts its SDK only after SdkRoot has been set up.
		 */
		public void onInit()
		{
			SdkRoot.setPlugin(this);
			setGameSdk();
			SdkRoot.onCreate();
			InitSdk();
		}

	    /**
	     * Empty hook called from onInit before SdkRoot.onCreate.
	     */
	    public void setGameSdk()
	    {
	    }

	   

		protected void OnDuplicate(){}
	    
	   
	    @Override
	    protected void onStart()
	    {
	    	// In each forwarded callback below, SdkRoot is notified before the Unity activity's
	    	// own handling.
	    	SdkRoot.onStart();
	    	super.onStart();
	    }

    @Override
    protected void onResume()
    {
    		SdkRoot.onResume();
    		super.onResume();
    }
	    
    @Override
    protected void onPause()
    {
    		SdkRoot.onPause();
    		super.onPause();
    }
	    
    @Override
    protected void onStop()
    {
    		SdkRoot.onStop();
    		super.onStop();
    }
	    
    @Override
    protected void onDestroy()
    {
    	// A finishing duplicate leaves the SDK to the instance still running.
    	if (mActivity == this)
    		SdkRoot.onDestroy();
		super.onDestroy();
    }

    @Override
	public void onBackPressed() {
		SdkRoot.onBackPressed();
		super.onBackPressed();
	}

	@Override
	protected void onRestart(){
		SdkRoot.onRestart();
    	super.onRestart();
	}

	@Override
	  protected void onNewIntent(Intent intent){
		SdkRoot.onNewIntent(intent);
	   super.onNewIntent(intent);
	}

	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		SdkRoot.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
    }


	@Override
	public void	onConfigurationChanged(Configuration newConfig) {
		SdkRoot.onConfigurationChanged(newConfig);
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		SdkRoot.onRestoreInstanceState(savedInstanceState);
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		SdkRoot.onSaveInstanceState(outState);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		SdkRoot.onRequestPermissionsResult(requestCode, permissions, grantResults);
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	/**
	 * Only logs the package version and shared user fields; a failed lookup is logged rather than
	 * thrown.
	 */
	public void getVersionInfo() {

		PackageManager packageManager =  getPackageManager();
		try {

			PackageInfo info = packageManager.getPackageInfo(getPackageName(), 0);
			Log.i(TAG, "versionCode="+info.versionCode+" versionName="+info.versionName +" l="+info.sharedUserLabel+" s="+info.sharedUserId);
		}
		catch (Exception e) {
			Log.i(TAG, "getVersionInfo error=" + e.getMessage());
		}
	}

	/**
	 * IActivity defaults: no name, icon id 0 and no drawables, for subclasses to override.
	 */
	@Override
	public String getAppName() {
		return null;
	}

	@Override
	public int getAppIconId() {
		return 0;
	}

	@Override
	public Drawable getInfoIcon() {
		return null;
	}

	@Override
	public Drawable getAppIcon() {
		return null;
	}

	public void listInstalledPackage()
	{
		try {
			List<PackageInfo> infos =  getPackageManager().getInstalledPackages(0);
			StringBuilder sb = new StringBuilder();
			for(PackageInfo info : infos)
			{
				String appName=info.applicationInfo.loadLabel(getPackageManager()).toString();
				sb.append(appName);
				sb.append(";");
			}
		}catch (Exception e)
		{

		}
	}

	public void openDownload(String url) {
		Log.i(TAG, "download url="+url);
		// A null or empty URL returns without doing anything; otherwise an ACTION_VIEW intent
		// hands the URL to whatever app handles it.
		if(url == null || url.length() <= 0)return;
		Uri uri = Uri.parse(url);
		Intent intent = new Intent();
		intent.setAction("android.intent.action.VIEW"); // 2--设置Action
		intent.setData(uri);//URL

		startActivity(intent);
	}

	public void createShortCut(){

		// Skips the broadcast when the launcher favorites already list an entry titled with the
		// app name.
		if(IsExistShortCut()){
			return;
		}
		String action = "com.android.launcher.action.INSTALL_SHORTCUT";
		Intent shortcut = new Intent(action);
		// 快捷方式名称
		shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, SdkRoot.getAppName());

		shortcut.putExtra("duplicate", false); // 不允许重复创建

		// The icon comes from SdkRoot.getAppIconId, and the launch intent targets this activity's
		// own class, so tapping the shortcut reopens it.
		Parcelable icon = Intent.ShortcutIconResource.fromContext(
				getApplicationContext(), SdkRoot.getAppIconId()); // 获取快捷键的图标

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, icon);

		// 快捷方式的动作

		Intent i = new Intent(getApplicationContext(),
				getClass());

		shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, i);

		// 发送广播
		sendBroadcast(shortcut);

	}
	public boolean IsExistShortCut() {
			String titleUrl;
			// Picks the launcher settings provider by API level with FROYO as the cutoff, then
			// matches rows whose title equals SdkRoot.getAppName; a null cursor counts as no
			// shortcut.
			if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.FROYO) {
				titleUrl = "content://com.android.launcher.settings/favorites?notify=true";
			} else {
				titleUrl = "content://com.android.launcher2.settings/favorites?notify=true";
			}
			ContentResolver mResolver = getContentResolver();
			Uri uri = Uri.parse(titleUrl);
			Cursor cursor = mResolver.query(uri, null, "title=?",
					new String[] { SdkRoot.getAppName() }, null);
			boolean result = false;
			if (cursor != null) {
				result = cursor.getCount() > 0;
				cursor.close();
			}
			return result;
	}
}
