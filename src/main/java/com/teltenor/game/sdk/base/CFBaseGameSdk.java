/*
 * Base implementation of IGameSdk for a platform-specific subclass to extend. Each public call
 * from the game posts a Runnable to the Unity activity's UI thread, parses any JSON argument into
 * the shared static _data map, then calls a protected do* hook that does nothing here or only
 * logs. A subclass overrides the hooks and reads the stored values back through the typed getters,
 * so a public call must run before the hook that needs its fields. Any exception in parsing or in
 * a hook becomes a SdkCallback message with code 12 for the matching callback type instead of
 * reaching the caller.
 */
package com.teltenor.game.sdk.base;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class CFBaseGameSdk implements IGameSdk{
    public static final String Tag="CFBaseGameSdk";

    /**
     * Shared by every instance and subclass and keyed by plain strings, so a later call overwrites
     * an earlier value under the same key even with a different type: enterUI stores "level" as a
     * String where pay stores an Integer.
     */
    protected static Map<String,Object> _data = new HashMap <>();

    public CFBaseGameSdk()
    {

    }

    public static void setStringData(String key,String value)
    {
        _data.put(key,value);
    }

    public static void setI32Data(String key,int value)
    {
        _data.put(key,value);
    }

    public static void setBooleanData(String key,boolean value)
    {
        _data.put(key,value);
    }

    /**
     * Returns a String entry as is and converts an Integer to its decimal text, so 7 gives "7"; a
     * missing key or an entry of another type, such as a Boolean, yields the empty string.
     */
    public static String getStringData(String key)
    {
        if(_data.containsKey(key))
        {
            Object v = _data.get(key);
            if(v.getClass().equals(String.class))
                return (String) v;
            else if(v.getClass().equals(Integer.class))
                return String.valueOf(((Integer)_data.get(key)).intValue());
        }
        return "";
    }

    /**
     * Accepts either stored form: a String is parsed, so "5" saved by enterUI for "level" reads as
     * 5, while a non-numeric string throws NumberFormatException; a missing key gives 0.
     */
    public static int getI32Data(String key)
    {
        if(_data.containsKey(key))
        {
            Object v = _data.get(key);
            if(v.getClass().equals(String.class))
                return Integer.parseInt((String)v);
            else if(v.getClass().equals(Integer.class))
                return ((Integer)_data.get(key)).intValue();
            return ((Integer)_data.get(key)).intValue();
        }
        return 0;
    }

    /**
     * Defaults to true, not false, when the key was never set; a stored value is unboxed as
     * Boolean.
     */
    public static boolean getBooleanData(String key)
    {
        if(_data.containsKey(key))
            return (Boolean)_data.get(key);

        return true;
    }

    protected int doGetCFChannel()
    {
        return 0;
    }

    public int getSdkType(){
        return 0;
    }

    /**
     * The public entry delegates to doGetCFChannel, so a subclass changes the channel by
     * overriding the hook, which returns 0 here.
     */
    public int GetCFChannel()
    {
        return doGetCFChannel();
    }

    public void onCreate()
    {
        doOnCreate();
    }

    protected void doOnCreate()
    {

    }

    /**
     * runOnUiThread posts the work when called from another thread, so this method can return
     * before doInitSdk runs, and the outcome arrives only through SdkCallback; the info argument
     * is not read here.
     */
    public void initSdk(final String info)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run()
            {
                try {
                    Log.i(Tag,"base initSdk");
                    doInitSdk();}
                catch (Exception e)
                {
                    // Failures report code 12 through the InitSDK callback with the exception
                    // message appended.
                    SdkCallback.doInitSdkCallback(12,"登录失败:"+e.getMessage());
                }
            }
        });
    }

    protected void doInitSdk()
    {

    }

    public void login(final String info)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Null or empty info skips parsing and leaves any earlier loginType in _data;
                    // a JSON object without the field stores 0.
                    if(info != null && info.length() > 0)
                    {
                        JSONObject json = new JSONObject(info);
                        int loginType = json.optInt("loginType", 0);
                        setI32Data("loginType",loginType);
                    }
                    doLogin();
                }catch (Exception e)
                {
                    SdkCallback.doLoginCallback(12,"登录失败:"+e.getMessage());
                }
            }
        });
    }

    protected void doLogin()
    {
        Log.i(Tag,"===>doLogin");
    }

    public void logout()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doLogout();
                }catch (Exception e)
                {
                    SdkCallback.doLogoutCallback(12,"登出失败:"+e.getMessage());
                }
            }
        });
    }

    public void pay(final String info)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    // getInt and getString throw JSONException when "mount" or "tradeNo" is
                    // absent, which lands in the catch below as a Pay callback with code 12, and
                    // doPay never runs; every other field has a default, e.g. productName "元宝",
                    // level 1, money "1000".
                    JSONObject json = new JSONObject(info);
                    int mount = json.getInt("mount");
                    String tradeNo = json.getString("tradeNo");
                    int goodsId = json.optInt("goodsId", 1);
                    String productName = json.optString("productName", "元宝");
                    String productId = json.optString("productId", "");
                    int roleId = json.optInt("roleId", 0);
                    String roleName = json.optString("roleName", "");
                    int level = json.optInt("level",1);
                    int serverId = json.optInt("serverId",1);
                    String serverName = json.optString("serverName", "");
                    String roleCTime = json.optString("roleCTime", "-1");
                    String money = json.optString("money", "1000");
                    int balance = json.optInt("balance",0);
                    int vip = json.optInt("vip",0);
                    String partyName = json.optString("partyName", "");
                    String account = json.optString("account", "");
                    String accountName = json.optString("accountName", "");
                    Log.i(Tag, "accountName="+accountName);
                    // Everything is stored before doPay so the hook can read it back, e.g.
                    // getI32Data("mount") and getStringData("tradeNo").
                    setI32Data("mount",mount);
                    setStringData("tradeNo",tradeNo);
                    setI32Data("goodsId",goodsId);
                    setStringData("productName",productName);
                    setStringData("productId",productId);
                    setI32Data("roleId",roleId);

                    setStringData("account",account);
                    setStringData("accountName",accountName);

                    setStringData("roleName",roleName);
                    setI32Data("level",level);
                    setI32Data("serverId",serverId);
                     setStringData("serverName",serverName);
                    setStringData("roleCTime",roleCTime);
                    setStringData("money",money);
                    setI32Data("balance",balance);
                     setI32Data("vip",vip);

                    setStringData("partyName",partyName);
                    doPay();
                }catch (Exception e)
                {
                    SdkCallback.doPayCallback(12,"支付失败:"+e.getMessage());
                }
            }
        });
    }

    protected void doPay()
    {
        Log.i(Tag, "===>doPay");
    }

    protected void doLogout()
    {

    }

    public void enterUI(final String info)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    JSONObject json = new JSONObject(info);
                    // uiType is required; only 201 and 1000 carry role data, and other types go
                    // straight to doEnterUI with whatever _data already holds.
                    int type = json.getInt("uiType");
                    if (type == 201 || type == 1000) {
                        int logType = json.optInt("logType",1);
                        // The role id is read from "uid", not "roleId", but stored under "roleId"
                        // as pay does.
                        int roleId= json.optInt("uid", 0);
                        String roleName = json.optString("roleName", "");
                        // Unlike pay, level, serverId, balance and vip are read and stored as
                        // strings, and balance defaults to "100" here against 0 in pay; getI32Data
                        // still parses them back to ints.
                        String level = json.optString("level","1");
                        String serverId = json.optString("serverId","1");
                        String serverName = json.optString("serverName", "");
                        String roleCTime = json.optString("roleCTime", "-1");
                        String money = json.optString("money", "1000");

                        String balance = json.optString("balance", "100");
                        String vip = json.optString("vip", "0");
                        String partyName = json.optString("partyName", "");

                        setI32Data("logType",logType);
                        setI32Data("roleId",roleId);
                        setStringData("roleName",roleName) ;
                        setStringData("level",level);
                        setStringData("serverId" ,serverId);
                        setStringData("serverName" ,serverName);
                        setStringData("roleCTime", roleCTime);
                        setStringData("money", money);

                        setStringData("balance", balance);
                        setStringData("vip" , vip) ;
                        setStringData("partyName" , partyName);
                    }

                    doEnterUI(type);
                } catch (Exception e) {
                    // The message is fixed and carries no exception text, unlike the other
                    // handlers.
                    SdkCallback.doEnterUICallback(12, "初始化参数设置错误!");
                }
            }
        });
    }
    protected void doEnterUI(int uiType)
    {

    }

    public void exitSdk()
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doExit();
                }catch (Exception e)
                {
                    SdkCallback.doExitSdkCallback(12,"退出失败:"+e.getMessage());
                }
            }
        });
    }

    protected void doExit()
    {

    }

    /**
     * ExtraPay, initExtraSDK and startExtraSdk pass the raw info string to their hook unparsed,
     * and report failures under the EnterUI callback type with code 12.
     */
    public void ExtraPay(final String info)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doExtraPay(info);
                }catch (Exception e)
                {
                    SdkCallback.doEnterUICallback(12,"initExtraSDK error"+e.getMessage());
                }
            }
        });
    }

    protected void doExtraPay(String info)
    {

    }

    public void initExtraSDK(final String info)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doInitExtraSdk(info);
                }catch (Exception e)
                {
                    SdkCallback.doEnterUICallback(12,"initExtraSDK error"+e.getMessage());
                }
            }
        });
    }

    protected void doInitExtraSdk(String info)
    {

    }

    public void startExtraSdk(final String info)
    {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    doStartExtraSdk(info);
                }catch (Exception e)
                {
                    SdkCallback.doEnterUICallback(12,"startExtraSdk error"+e.getMessage());
                }
            }
        });
    }

    protected void doStartExtraSdk(String info){

    }

    /**
     * The lifecycle and activity callbacks from here on are empty defaults for subclasses to
     * override.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data){
    }

    public void onNewIntent(Intent intent){
    }

    public void onStart(){
    }
    public void onRestart(){
    }
    public void onResume(){
    }
    public void onPause(){
    }
    public void onStop(){
    }

    public void onDestroy(){
    }

    public void onBackPressed(){
    }

    public void onConfigurationChanged(Configuration newConfig) {
    }

    public void onRestoreInstanceState(Bundle savedInstanceState) {
    }

    public void onSaveInstanceState(Bundle outState) {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }

    public void onUserAgreed() {
    }


    /**
     * Maps a numeric key to a stored string: 101 reads "userName", 102 "password" and 103
     * "loginExtraData"; this class never writes those keys itself, and any other key or an unset
     * entry returns the empty string.
     */
    public String getExtraValue(int key)
    {

        switch(key)
        {
            case 101:
                return getStringData("userName");
            case 102:
                return getStringData("password");
            case 103:
                return getStringData("loginExtraData");
        }

        return "";
    }


}
