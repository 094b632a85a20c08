/*
 * Bridges the game's base SDK layer to the QuickSDK channel library, and every channel call runs
 * against UnityPlayer.currentActivity. Game requests arrive through the do* overrides, which read
 * their inputs with getStringData and getI32Data. The Activity lifecycle methods are passed on to
 * Sdk one to one. Channel results come back through notifiers registered once in doOnCreate and
 * are turned into SdkCallback reports, with login credentials written back through setStringData.
 * Initialization is lazy: the first doLogin goes through the permission check to Sdk.init, and the
 * init-success notifier sets mInitSdk and starts the login itself.
 */
package syrenix.studio.game.sdk;

import android.Manifest;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.quicksdk.BaseCallBack;
import com.quicksdk.Extend;
import com.quicksdk.Payment;
import com.quicksdk.QuickSDK;
import com.quicksdk.Sdk;
import com.quicksdk.User;
import com.quicksdk.entity.GameRoleInfo;
import com.quicksdk.entity.OrderInfo;
import com.quicksdk.entity.UserInfo;
import com.quicksdk.notifier.ExitNotifier;
import com.quicksdk.notifier.InitNotifier;
import com.quicksdk.notifier.LoginNotifier;
import com.quicksdk.notifier.LogoutNotifier;
import com.quicksdk.notifier.PayNotifier;
import com.quicksdk.notifier.SwitchAccountNotifier;
import com.teltenor.game.sdk.SdkRoot;
import com.teltenor.game.sdk.base.CFBaseGameSdk;
import com.teltenor.game.sdk.base.SdkCallback;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.util.TextUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class CFGameSdk extends CFBaseGameSdk {

    /**
     * Set to true only by the init-success notifier and never reset here; until then doLogin takes
     * the permission-and-init path instead of logging in directly.
     */
    boolean mInitSdk = false;
    private boolean isAppForeground = true;
    /**
     * Holds the result of isAppOnForeground, which is written later on the UI thread, so a read
     * right after that call can still see the previous value.
     */
    boolean IsForceground = false;

    @Override
    protected int doGetCFChannel() {
        // The manifest meta-data int channelID is tried first. A missing key, missing metaData or
        // any lookup error leaves 0, which is the only case that falls through to the extras
        // config.
        int channelID = 0;
        try {
            ApplicationInfo appInfo = UnityPlayer.currentActivity.getPackageManager()
                    .getApplicationInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_META_DATA);
            channelID = appInfo.metaData.getInt("channelID");
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        if (channelID == 0) {
            try {
                // The config value's first character is dropped before parsing, so a value of
                // "C42" gives 42. A rest that is not a number is caught and the method returns 0.
                String channelIDStr = Extend.getInstance().getExtrasConfig("CFChannel");
                if (!TextUtils.isEmpty(channelIDStr))
                    return Integer.parseInt(channelIDStr.substring(1));
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        return channelID;
    }

    @Override
    protected void doOnCreate() {
        super.doOnCreate();
        // Notifiers are registered right after the channel's onCreate and before any init or login
        // request can run, so no result callback is missed.
        Sdk.getInstance().onCreate(UnityPlayer.currentActivity);
        initQkNotifiers();
    }

    @Override
    protected void doInitSdk() {
        super.doInitSdk();
    }

    @Override
    protected void doLogin() {
        super.doLogin();
        // Before init has succeeded, login is not called here. The permission check leads to
        // Sdk.init, and the init-success notifier then calls login, so one doLogin call covers
        // both steps.
        if (mInitSdk)
            User.getInstance().login(UnityPlayer.currentActivity);
        else
            checkPermission();
    }

    @Override
    protected void doLogout() {
        super.doLogout();
        // The outcome comes back through the logout notifier, not from this call.
        User.getInstance().logout(UnityPlayer.currentActivity);
    }

    @Override
    protected void doPay() {
        super.doPay();

        try {
            // All fields come from the game's data store under these keys; note that the amount is
            // read from the key mount.
            String cpOrderId = getStringData("tradeNo");
            String productName = getStringData("productName");
            String roleId = getStringData("roleId");
            String roleName = getStringData("roleName");
            String roleLevel = getStringData("level");
            String serverId = getStringData("serverId");
            String serverName = getStringData("serverName");
            String gameVipLevel = getStringData("vip");
            String partyName = getStringData("partyName");
            int amount = getI32Data("mount");

            String roleCTime = getStringData("roleCTime");
            String money = getStringData("money");

            // Fixed at "1", so the parse below always yields an order count of 1.
            String gold = "1";
            String balance = getStringData("balance");
            String goodsID = getStringData("goodsId");

            GameRoleInfo gameRoleInfo = new GameRoleInfo();// 角色信息
            gameRoleInfo.setServerID(serverId); // 服务器id
            // A blank server name falls back to S followed by the id, so server id 7 with no name
            // becomes "S7".
            gameRoleInfo.setServerName(TextUtils.isEmpty(serverName) ? "S" + serverId : serverName); // 服务器名称
            gameRoleInfo.setGameRoleName(roleName);// 角色名
            gameRoleInfo.setGameRoleID(roleId);// 角色id
            gameRoleInfo.setGameUserLevel(roleLevel);// 角色等级
            gameRoleInfo.setVipLevel(gameVipLevel);// vip等级
            gameRoleInfo.setGameBalance(balance);// 角色拥有的游戏币数量
            gameRoleInfo.setPartyName(TextUtils.isEmpty(partyName) ? "无帮派" : partyName);// 工会、帮派
            gameRoleInfo.setRoleCreateTime(roleCTime);//角色创建时间

            OrderInfo order = new OrderInfo();
            // cp订单号
            order.setCpOrderID(cpOrderId);
            // 商品名称
            order.setGoodsName(productName);
            // 商品描述
            order.setGoodsDesc(productName);
            // 购买数量
            int gameRate = 1;
            if (!TextUtils.isEmpty(gold)) {
                try {
                    gameRate = Integer.parseInt(gold);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            order.setCount(gameRate);
            // The amount is passed on exactly as the integer read from mount, with no unit
            // conversion here.
            order.setAmount(amount);
            // 物品ID
            order.setGoodsID(goodsID);
            // 透传参数
            order.setExtrasParams(cpOrderId);

            //调用SDK支付接口
            Payment.getInstance().pay(UnityPlayer.currentActivity, order, gameRoleInfo);

        } catch (Exception ex) {
            // Only an exception while building or submitting the order is reported from here, with
            // code 12. Cancel and failure come through the pay notifier, and its success handler
            // sends nothing, so a successful payment produces no callback from this class.
            ex.printStackTrace();
            SdkCallback.doPayCallback(12, "支付失败:" + ex.getMessage());
        }
    }

    @Override
    protected void doEnterUI(int uiType) {
        super.doEnterUI(uiType);
        int logType = getI32Data("logType");

        String roleId = getStringData("roleId");
        String roleName = getStringData("roleName");
        String roleLevel = getStringData("level");
        String serverId = getStringData("serverId");
        String serverName = getStringData("serverName");
        String gameVipLevel = getStringData("vip");
        String partyName = getStringData("partyName");

        String roleCTime = getStringData("roleCTime");
        String money = getStringData("money");
        String balance = getStringData("balance");

        // The millisecond time is cut to its first 10 digits, which for a 13-digit value drops the
        // last three and leaves whole seconds. This value, not the game's roleCTime, is sent as
        // the role creation time.
        String createTime = "" + System.currentTimeMillis(); //以秒为单位的时间戳，毫秒单位则去掉倒数3位数
        if (createTime.length() > 10) {
            createTime = createTime.substring(0, 10);
        }

        // Only ui types 201 and 1000 push role info to the channel; every other type does nothing
        // after the reads. Failures are logged only, never reported to the game.
        if (uiType == 201 || uiType == 1000) {
            try {
                GameRoleInfo gameRoleInfo = new GameRoleInfo();// 角色信息
                gameRoleInfo.setServerID(serverId); // 服务器id
                gameRoleInfo.setServerName(TextUtils.isEmpty(serverName) ? "S" + serverId : serverName); // 服务器名称
                gameRoleInfo.setGameRoleName(roleName);// 角色名
                gameRoleInfo.setGameRoleID(roleId);// 角色id
                gameRoleInfo.setGameUserLevel(roleLevel);// 角色等级
                gameRoleInfo.setVipLevel(gameVipLevel);// vip等级
                gameRoleInfo.setGameBalance(balance);// 角色拥有的游戏币数量
                gameRoleInfo.setGameUserLevel(roleLevel);// 用户游戏等级
                gameRoleInfo.setPartyName(TextUtils.isEmpty(partyName) ? "无帮派" : partyName);// 工会、帮派
                gameRoleInfo.setRoleCreateTime(createTime);//角色创建时间
                // The party id, gender, power, party role, profession and friend list are filled
                // with fixed defaults rather than read from the game.
                gameRoleInfo.setPartyId("0");// 工会、帮派ID
                gameRoleInfo.setGameRoleGender("男");// 角色性别
                gameRoleInfo.setGameRolePower("0");// 角色战力
                gameRoleInfo.setPartyRoleId("0");// 帮派中角色ID，没有则为0
                gameRoleInfo.setPartyRoleName("无");// 角色在工会帮派中的名称，没有则为无
                gameRoleInfo.setProfessionId("0");
                gameRoleInfo.setProfession("无");
                gameRoleInfo.setFriendlist("无");// 游戏好友列表，没有则为无

                // The same role info and the same true flag are sent for both ui types 201 and
                // 1000.
                User.getInstance().setGameRoleInfo(UnityPlayer.currentActivity, gameRoleInfo, true);
            } catch (Exception ex) {
                ex.printStackTrace();
                Log.e("CFGameSdk", "LoginCheck ERROR:" + ex.toString());
            }
        }
    }

    @Override
    protected void doExit() {
        // When the channel shows its own exit dialog, the outcome arrives later through the exit
        // notifier with code 10 or 12. Otherwise exit is reported at once with code 13.
        if (QuickSDK.getInstance().isShowExitDialog())
            Sdk.getInstance().exit(UnityPlayer.currentActivity);  // 此处传入Activity
        else
            SdkCallback.doExitSdkCallback(13, "退出成功");
    }

    @Override
    public void onStart() {
        Sdk.getInstance().onStart(UnityPlayer.currentActivity);
    }

    @Override
    public void onResume() {
        Sdk.getInstance().onResume(UnityPlayer.currentActivity);

        // The extension call sits inside a try block, so an error from it is printed and the
        // resume path continues.
        try {
            // 103: window focus gained
            if (Extend.getInstance().isFunctionSupported(103)) {
                Extend.getInstance().callFunction(UnityPlayer.currentActivity, 103);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        Sdk.getInstance().onPause(UnityPlayer.currentActivity);

        try {
            // 104: window focus lost
            if (Extend.getInstance().isFunctionSupported(104)) {
                Extend.getInstance().callFunction(UnityPlayer.currentActivity, 104);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop() {
        Sdk.getInstance().onStop(UnityPlayer.currentActivity);
    }

    @Override
    public void onDestroy() {
        Sdk.getInstance().onDestroy(UnityPlayer.currentActivity);

        // Repeats the focus-lost extension call from onPause when the activity is destroyed.
        if (Extend.getInstance().isFunctionSupported(104)) {
            Extend.getInstance().callFunction(UnityPlayer.currentActivity, 104);
        }
    }

    @Override
    public void onRestart() {
        Sdk.getInstance().onRestart(UnityPlayer.currentActivity);
    }

    @Override
    public void onNewIntent(Intent intent) {
        Sdk.getInstance().onNewIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        try {
            // Any exception from the channel's result handling is discarded.
            Sdk.getInstance().onActivityResult(UnityPlayer.currentActivity, requestCode, resultCode, data);
        } catch (Exception ex) {
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Grant results are not examined. Init runs whether or not the user allowed the
        // permissions, so login can go ahead after a denial.
        initQkSdk();
    }

    /**
     * Runs on the UI thread and returns before the check is done. IsForceground is set back to
     * false first, then to true inside the loop when the app's process is in the foreground.
     */
    public void isAppOnForeground() {
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    IsForceground = false;
                    ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getApplicationContext()
                            .getSystemService(Context.ACTIVITY_SERVICE);
                    String packageName = UnityPlayer.currentActivity.getApplicationContext().getPackageName();

                    List<RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                    if (appProcesses == null) {
                        IsForceground = false;
                    }

                    // Only the process whose name equals the package name counts. There is no
                    // break, so once a match sets the flag, later entries cannot clear it.
                    for (RunningAppProcessInfo appProcess : appProcesses) {
                        // The name of the process that this object is associated with.
                        if (appProcess.processName.equals(packageName)
                                && appProcess.importance == RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                            IsForceground = true;
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    Log.i("CFGameSdk", "check app on forceground error=" + ex.getMessage());
                }
            }
        });
    }

    private void checkPermission() {
        // Only API levels above M take the runtime-permission path; M itself and lower versions
        // init directly.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            ArrayList<String> permissionList = null;
            try {
                permissionList = new ArrayList<>();
                // CFPermissions is a comma-separated list, and its entries are used exactly as
                // split, without trimming.
                String permissionString = Extend.getInstance().getExtrasConfig("CFPermissions");
                Log.i("CFBaseGameSdk", permissionString);
                if (!TextUtils.isEmpty(permissionString)) {
                    String[] permissionArray = permissionString.split(",");
                    for (String permission : permissionArray) {
                        Log.i("CFBaseGameSdk", "Premission =" + permission);
                        permissionList.add(permission);
                    }
                }
                // WRITE_EXTERNAL_STORAGE is always part of the request; it is added once if the
                // config left it out.
                if (!permissionList.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                    permissionList.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
                }

                boolean needRequestPermission = false;
                for (String permission : permissionList) {
                    if (ContextCompat.checkSelfPermission(UnityPlayer.currentActivity, permission) != PackageManager.PERMISSION_GRANTED) {
                        needRequestPermission = true;
                        break;
                    }
                }

                // If even one permission is missing, the whole list is requested with code 1 and
                // init waits for onRequestPermissionsResult. If all are granted, init runs now.
                if (needRequestPermission) {
                    String[] paramsArray = permissionList.toArray(new String[0]);
                    ActivityCompat.requestPermissions(UnityPlayer.currentActivity, paramsArray, 1);
                } else {
                    initQkSdk();
                }
            } catch (Exception ex) {
                // On any error while building the list, only WRITE_EXTERNAL_STORAGE is requested,
                // and init still follows from onRequestPermissionsResult.
                ActivityCompat.requestPermissions(UnityPlayer.currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        } else {
            initQkSdk();
        }
    }

    private void initQkSdk() {
        // The init result arrives through the init notifier registered in initQkNotifiers.
        Sdk.getInstance().init(UnityPlayer.currentActivity, "YOUR_PRODUCT_CODE", "YOUR_PRODUCT_KEY");
    }

    private void initQkNotifiers() {
        // One handler is registered per channel result type on the QuickSDK singleton. Each turns
        // its result into an SdkCallback report, pairing code 10 with success texts, 11 with
        // cancel texts and 12 with failure texts.
        QuickSDK.getInstance()
                .setInitNotifier(new InitNotifier() {

                    @Override
                    public void onSuccess() {
                        // 初始化成功回调通知  init success
                        SdkCallback.doInitSdkCallback(10, "初始化成功");

                        // mInitSdk is set after the init callback, and login follows at once,
                        // which completes the login that the first doLogin put off.
                        mInitSdk = true;

                        User.getInstance().login(UnityPlayer.currentActivity);
                    }

                    @Override
                    public void onFailed(String message, String trace) {
                        // 初始化失败回调通知   init failed
                        SdkCallback.doInitSdkCallback(12, "初始化失败 / " + message + " / " + trace);
                    }
                })
                .setLoginNotifier(new LoginNotifier() {

                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // 登录成功回调通知，包含sdk自己账号数据
                        // login success "userInfo with token is sdk's login info"
                        if (userInfo != null) {
                            // Stores the credentials the game reads back. userName is the UID and
                            // channel type joined by #, password is the token, and loginExtraData
                            // joins platform uid, name and password with #. A null userInfo skips
                            // everything, including the login callback.
                            setStringData("userName", userInfo.getUID() + "#" + Extend.getInstance().getChannelType());
                            setStringData("password", userInfo.getToken());
                            setStringData("loginExtraData",
                                    userInfo.getPlatformUid() + "#" + userInfo.getPlatformUsername() + "#" + userInfo.getPlatformPassword());

                            // 105: query channel user info (age, real name)
                            if (SdkRoot.NeedSendUserInfo) {
                                if (Extend.getInstance().isFunctionSupported(105)) {
                                    //调用接口获取未成年数据
                                    Extend.getInstance().callFunctionWithParamsCallBack(UnityPlayer.currentActivity,
                                            105, new BaseCallBack() {
                                                @Override
                                                public void onSuccess(Object... args) {
                                                    if (args != null && args.length > 0) {
                                                        JSONObject json = (JSONObject) args[0];
                                                        Log.d("json", "==========" + json.toString());

                                                        String uid,
                                                                other;
                                                        int age;
                                                        boolean realNameUser, resumeGame;
                                                        try {
                                                            uid = json.getString("uid");   //渠道ID
                                                            age = json.getInt("age");  //用户的实名认证年龄
                                                            realNameUser = json.getBoolean("realName");//是否为实名注册用户
                                                            resumeGame = json.getBoolean("resumeGame");
                                                            other = json.getString("other");    //渠道返回的其他用户信息
                                                            // A real age replaces the channel's other text, so
                                                            // age 16 sends "16", while age -1 keeps the
                                                            // channel's other value.
                                                            if (age != -1)
                                                                other = "" + age;

                                                            // The minor flag is set for any age under 18,
                                                            // including -1, so an unknown age is reported as a
                                                            // minor.
                                                            if (age < 18)
                                                                SdkCallback.doSendUserInfoCallback(10, getStringData("userName"), realNameUser, true, other);
                                                            else
                                                                SdkCallback.doSendUserInfoCallback(10, getStringData("userName"), realNameUser, false, other);
                                                        } catch (JSONException e) {
                                                        }
                                                    }
                                                    // Login success is reported in every branch once the
                                                    // credentials are stored, even when the age query
                                                    // fails or its JSON cannot be read. When the
                                                    // user-info callback is sent, it always goes out
                                                    // before this one.
                                                    SdkCallback.doLoginCallback(10, "登录成功");
                                                }

                                                @Override
                                                public void onFailed(Object... args) {
                                                    SdkCallback.doLoginCallback(10, "登录成功");
                                                }
                                            });
                                } else {
                                    SdkCallback.doLoginCallback(10, "登录成功");
                                }
                            } else {
                                SdkCallback.doLoginCallback(10, "登录成功");
                            }
                        }
                    }

                    @Override
                    public void onCancel() {
                        // 登陆取消回调通知
                        // login cancel
                        SdkCallback.doLoginCallback(11, "取消登录");
                    }

                    @Override
                    public void onFailed(String message, String trace) {
                        // 登陆失败回调通知
                        // login failed
                        SdkCallback.doLoginCallback(12, "登录失败 / " + message + " / " + trace);
                    }
                })
                .setLogoutNotifier(new LogoutNotifier() {

                    @Override
                    public void onSuccess() {
                        // 注销成功回调通知
                        // logout success
                        SdkCallback.doLogoutCallback(10, "登出成功");
                    }

                    @Override
                    public void onFailed(String message, String trace) {
                        // 注销失败回调通知
                        // logout failed
                        SdkCallback.doLogoutCallback(12, "登出失败 / " + message + " / " + trace);
                    }
                })
                .setSwitchAccountNotifier(new SwitchAccountNotifier() {

                    @Override
                    public void onSuccess(UserInfo userInfo) {
                        // 切换账号成功回调通知
                        // switch account success
                        if (userInfo != null) {
                            // A switch stores the new account's credentials the same way login
                            // does. It then reports code 15 through the logout callback rather
                            // than a login callback, so the game acts on the stored values.
                            setStringData("userName", userInfo.getUID() + "#" + Extend.getInstance().getChannelType());
                            setStringData("password", userInfo.getToken());
                            setStringData("loginExtraData",
                                    userInfo.getPlatformUid() + "#" + userInfo.getPlatformUsername() + "#" + userInfo.getPlatformPassword());

                            //切换账号之前需要账号中心退出登录
                            SdkCallback.doLogoutCallback(15, "登出成功");
                        }
                    }

                    @Override
                    public void onFailed(String message, String trace) {
                        // 切换账号失败回调通知
                        // switch account failed
                        SdkCallback.doLogoutCallback(12, "登出失败 / " + message + " / " + trace);
                    }

                    @Override
                    public void onCancel() {
                        // 切换账号取消回调通知
                        // switch account cancle
                        SdkCallback.doLogoutCallback(11, "取消登出");
                    }
                })
                .setPayNotifier(new PayNotifier() {

                    @Override
                    public void onCancel(String cpOrderID) {
                        // 支付取消回调通知
                        // pay cancel
                        SdkCallback.doPayCallback(11, "取消支付");
                    }

                    @Override
                    public void onFailed(String cpOrderID, String message, String trace) {
                        // 支付失败回调通知
                        // pay failed
                        SdkCallback.doPayCallback(12, "支付失败 / " + message + " / " + trace);
                    }

                    @Override
                    public void onSuccess(String sdkOrderID, String cpOrderID, String extrasParams) {
                        // 支付成功回调通知，不做处理
                    }
                })
                .setExitNotifier(new ExitNotifier() {
                    @Override
                    public void onSuccess() {
                        SdkCallback.doExitSdkCallback(10, "退出成功");
                    }

                    @Override
                    public void onFailed(String message, String trace) {
                        // 退出游戏回调通知
                        SdkCallback.doExitSdkCallback(12, message + " / " + trace);
                    }
                });
    }
}
