/*
 * Reports SDK results to Unity: each do*Callback helper passes a fixed type string to callback,
 * which wraps it with a code and data into JSON and sends it through UnitySendMessage.
 * doSendUserInfoCallback instead builds a string map and hands it to SdkRoot.sendUserInfo.
 */
package com.teltenor.game.sdk.base;

import android.text.TextUtils;
import android.util.Log;

import com.teltenor.game.sdk.SdkRoot;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class SdkCallback {
    /**
     * The Unity side receives these exact strings as the callbackType field.
     */
    public static final String CALLBACK_TYPE_InitSDK = "InitSDK";
    public static final String CALLBACK_TYPE_Login = "Login";
    public static final String CALLBACK_TYPE_Pay = "Pay";
    public static final String CALLBACK_TYPE_EnterUI = "EnterUI";
    public static final String CALLBACK_TYPE_ExitSdk = "ExitSdk";
    public static final String CALLBACK_TYPE_Logout = "Logout";
    public static final String CALLBACK_TYPE_ChangeAccount = "ChangerAccunot";
    public static final String CALLBACK_TYPE_Dialog = "Dialog";
    public static final String CALLBACK_TYPE_GETVALUE="GetValue";

    public static final String CALLBACK_CheckPermissions="CheckPermissions";

    public static final String CALLBACK_TYPE_SendUserInfo="SendUserInfo";


    public static void unity3dSendMessage(String message) {
        // Logs only when logLevel is LogLevel_Debug or below.
        if(SdkRoot.logLevel<=SdkRoot.LogLevel_Debug) {
            Log.d("SdkRoot", "send message to Unity3D, message data=" + message);
        }
        // Targets the Unity GameObject "Manager" and calls its OnGameSdkCallback method with the
        // message string.
        UnityPlayer.UnitySendMessage("Manager", "OnGameSdkCallback", message);
    }

    /**
     * Errors while building or sending are swallowed and logged only when logLevel is
     * LogLevel_Error, so the caller never sees a failure.
     */
    public static void callback(String type, int code, Object msg){
        // For example, doLoginCallback(12, "登录失败:x") produces
        // {"callbackType":"Login","code":12,"data":"登录失败:x"}; msg is any Object, so a JSONObject
        // nests as an object rather than as a string.
        try {
            JSONObject json = new JSONObject();
            json.put("callbackType", type);

            json.put("code", code);
            json.put("data", msg);
            unity3dSendMessage(json.toString());
        }catch (Throwable e)
        {
            if(SdkRoot.logLevel==SdkRoot.LogLevel_Error) {
                Log.e("SdkRoot", "call back to Unity3D error: " + e.getMessage(), e);
            }
        }
    }

    public static void doDialogCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_Dialog,code,msg);
    }

    public static void doInitSdkCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_InitSDK,code,msg);
    }

    public static void doLoginCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_Login,code,msg);
    }
    public static void doChangeAccountCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_ChangeAccount,code,msg);
    }
    public static void doLogoutCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_Logout,code,msg);
    }
    public static void doPayCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_Pay,code,msg);
    }
    public static void doEnterUICallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_EnterUI,code,msg);
    }
    public static void doExitSdkCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_ExitSdk,code,msg);
    }
    public static void doGetValueSdkCallback(int code,String msg)
    {
        callback(CALLBACK_TYPE_GETVALUE,code,msg);
    }

    public static void doCheckPermissionCallback(int code,String msg)
    {
        callback(CALLBACK_CheckPermissions,code,msg);
    }



    /**
     * Does not go through callback: booleans become "true" or "false" text, extraData is added
     * only when non-empty, and the map goes to SdkRoot.sendUserInfo with null as the second
     * argument.
     */
    public static void doSendUserInfoCallback(int code,String userName,boolean realNameStatus,boolean minor,String extraData)
    {
        try {
            Map<String, String> params = new HashMap<>();

            params.put("gameId", "rs-1");
            // PublisherId goes through String.valueOf because every value in the map is a String.
            params.put("publisher", String.valueOf(SdkRoot.PublisherId));
            params.put("userName", userName);
            params.put("realNameStatus", String.valueOf(realNameStatus));
            params.put("minor", String.valueOf(minor));
            if(!TextUtils.isEmpty(extraData)){
                params.put("extraData",extraData);
            }
            SdkRoot.sendUserInfo( params ,  null);
        }catch (Exception e)
        {
            // Any exception here is only printed, so the caller sees no failure.
            e.printStackTrace();
        }
   }
}
