/*
 * Shows a privacy-policy dialog on first launch, then hands off to the app's next activity.
 * onCreate checks a stored acceptance flag. If the flag is unset, getPolicyInfo fetches the policy
 * JSON for the channel named in meta-data, or reads a bundled asset on error, and parseJson fills
 * title, content and linkList before setSpannerText renders them and shows the dialog. Agreeing
 * stores the flag and calls startNextActivity, while refusing exits the process; an isClose of
 * true accepts without showing anything. startNextActivity launches a named splash class, or else
 * the first PluginActivity subclass found by scanning the app's dex files.
 */
package com.syrenix.policy;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.method.ScrollingMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teltenor.game.sdk.base.PluginActivity;

import syrenix.studio.game.sdk.okhttp.IHttpManager;
import syrenix.studio.game.sdk.okhttp.IRequest;
import syrenix.studio.game.sdk.okhttp.OkhttpManager;

import dalvik.system.DexFile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import notchtools.NotchTools;

import org.json.JSONArray;
import org.json.JSONObject;

public class PolicyBaseActivity extends Activity {
    private String TAG = "PolicyBaseActivity";

    private TextView titleTextView;//文本 标题
    private TextView contentTextView;//文本 正文
    private TextView agreedContentTextView;//文本 二次警告内容
    private Button agreeBtn;//按钮 同意
    private Button refuseBtn;//按钮 拒绝
    private RelativeLayout policyRelativeLayout; //隐私条款布局

    private String title;//标题
    private String content;//正文
    /**
     * Set from the optional isClose JSON key; when true, parseJson accepts the policy without
     * showing the dialog.
     */
    private boolean isClose = false;//是否关闭隐私条款弹窗功能
    private String bodyTitle = "点击查看";//二次警告内容提示
    /**
     * Filled only by parseJson and never cleared; each entry's text becomes a clickable, coloured
     * range in the warning text.
     */
    private ArrayList<PrivancyLink> linkList = new ArrayList<>();//链接

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.privacy_terms);
        initView();

        NotchTools fullScreenTools = NotchTools.getFullScreenTools();
        if (fullScreenTools.isNotchScreen(getWindow())) {
            Log.i(TAG, "PolicyBaseActivity onCreate set notch screen");
            fullScreenTools.fullScreenDontUseStatus(this);      //设置全屏（不使用状态栏）
        } else {
            Log.i(TAG, "PolicyBaseActivity onCreate is not notch screen");
        }

        // GetWithContext returns "" when the flag was never written, so empty means not yet
        // accepted; agreeClick stores "1", and any non-empty value skips the dialog on later
        // launches.
        String isAcceptPolicy = PrefsUtils.GetWithContext(this, "policy", "isAcceptPolicy");
        if (isAcceptPolicy.equals("")) {
            getPolicyInfo();
        } else {
            startNextActivity();
        }
    }

    private void initView() {
        policyRelativeLayout = findViewById(R.id.policy_relativeLayout);

        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenWidth = dm.widthPixels;  // 屏幕宽度（像素）
        int screenHeight = dm.heightPixels;  //屏幕高度（像素）

        // The dialog is sized to 80% of the display on each axis; on a 1080x2340 screen that is
        // 864 wide and 1872 tall, with the int cast dropping any fraction.
        ViewGroup.LayoutParams pl = policyRelativeLayout.getLayoutParams();
        if (pl != null) {
            pl.height = (int) (screenHeight * 0.8);
            pl.width = (int) (screenWidth * 0.8);
            policyRelativeLayout.setLayoutParams(pl);
        }

        titleTextView = findViewById(R.id.title_TextView);
        contentTextView = findViewById(R.id.content_TextView);
        // Lets long policy text scroll inside its own TextView.
        contentTextView.setMovementMethod(ScrollingMovementMethod.getInstance());
        agreedContentTextView = findViewById(R.id.agreedContent_TextView);
        agreeBtn = findViewById(R.id.agree_btn);
        refuseBtn = findViewById(R.id.refuse_btn);

        agreeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                agreeClick();
            }
        });

        refuseBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                refuseClick();
            }
        });

    }

    private void agreeClick() {
        // The flag is committed before navigating, so the next onCreate finds it set and goes
        // straight on.
        PrefsUtils.SetWithContext(this, "policy", "isAcceptPolicy", "1");
        startNextActivity();
    }

    private void refuseClick() {
        // Ends the whole process, not just this activity; nothing is stored, so the dialog appears
        // again on the next launch.
        System.exit(0);
    }

    private void startNextActivity() {
        try {
            // The splash class is looked up by name at run time; if it is absent or cannot be
            // started, the catch falls back to scanning for an SDK activity.
            Class SplashClass = Class.forName("syrenix.studio.game.sdk.SplashActivity");
            Intent intent = new Intent(this, SplashClass);
            this.startActivity(intent);
            this.finish();
        } catch (Exception e) {
            e.printStackTrace();

            List<Class<?>> mClasses = getClassesFromPackage(this, this.getPackageName()); //获取所有类
            Class superClass = PluginActivity.class; //SDK的基类，找出其子类并启动
            for (Class mClass : mClasses) {
                // Only the first matching class in scan order is launched; if none matches,
                // nothing starts and this activity stays open.
                if (superClass.isAssignableFrom(mClass)) {
                    Intent intent = new Intent(this, mClass);
                    startActivity(intent);
                    finish();
                    break;
                }
            }
        }

    }

    private void setSpannerText() {
        // runOnUiThread runs the block at once on the main thread or posts it there from any other
        // thread, so parseJson can call this from a network callback.
        runOnUiThread(new Runnable() {//在主线程中刷新文字
            @Override
            public void run() {
                try {
                    //设置标题
                    if (title != null && !title.equals("") && !title.equals("null")) {
                        titleTextView.setText(title);
                    }
                    //设置正文
                    if (content != null && !content.equals("") && !content.equals("null")) {
                        contentTextView.setText(content);
                    }

                    TextFontUtils.setGradientFont(titleTextView, "#ffffff", "#76C4E5");

                    //设置继续拒绝文本内容
                    StringBuffer sp = new StringBuffer();
                    sp.append(bodyTitle);
                    for (int i = 0; i < linkList.size(); i++) {
                        sp.append(linkList.get(i).text);

                    }
                    SpannableString spannableString = new SpannableString(sp);
                    //文本设置颜色
                    spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#343D3F")), sp.indexOf(bodyTitle), sp.indexOf(bodyTitle) + bodyTitle.length(),
                            Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    for (int i = 0; i < linkList.size(); i++) {
                        PrivancyLink link = linkList.get(i);
                        //链接
                        NoLineClickSpan noLineClickSpan = new NoLineClickSpan(link.link);
                        // indexOf finds the first occurrence, so two links with identical text
                        // both put their spans on that first range.
                        int index = sp.indexOf(link.text);
                        spannableString.setSpan(noLineClickSpan, index, index + link.text.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                        //文本设置颜色
                        spannableString.setSpan(new ForegroundColorSpan(Color.parseColor("#0076BA")), sp.indexOf(link.text), sp.indexOf(link.text) + link.text.length(),
                                Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    agreedContentTextView.setText(spannableString);
                    agreedContentTextView.setMovementMethod(LinkMovementMethod.getInstance());//添加此方法才可点击
                    agreedContentTextView.setHighlightColor(Color.TRANSPARENT);//设置点击文字背景颜色透明

                    // Reached only when every step above succeeds; an exception earlier in the
                    // block skips making the layout visible.
                    policyRelativeLayout.setVisibility(View.VISIBLE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }

    /**
     * Clickable span that opens its stored URI with an ACTION_VIEW intent and is drawn in the
     * paint's link colour with no underline.
     */
    private class NoLineClickSpan extends ClickableSpan {

        String text;

        public NoLineClickSpan(String text) {
            super();
            this.text = text;
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setColor(ds.linkColor);
            ds.setUnderlineText(false); // 去掉下划线
        }

        @Override
        public void onClick(View widget) {
            Uri uri = Uri.parse(text);
            Intent intent = new Intent(Intent.ACTION_VIEW, uri);
            startActivity(intent);
        }
    }


    private void getPolicyInfo() {
        // The channel number comes from an int meta-data entry: a missing key gives 0, so the path
        // segment is publisher_0, and if meta-data cannot be read the helper returns null, which
        // concatenates as publisher_null.
        String url = "https://cdn.example/publisher_" + getApplicationMetaDataIntBefore(this, "Syrenix_Channel_No") + "/privancy.txt";

        Log.i(TAG, url);

        OkhttpManager manager = new OkhttpManager();
        // The request is asynchronous, so onCreate returns before any policy is parsed or shown.
        manager.asyncGet(url, null, new IHttpManager.Callback() {
            @Override
            public void onRequest(IRequest request) {
            }

            @Override
            public void onResponse(String body) {
                parseJson(body);
            }

            @Override
            public void onError(String err) {
                Log.i("onError", err);
                // On a network error the bundled asset policy.json is parsed instead, so the
                // dialog can still appear offline.
                String policyJson = getJson(PolicyBaseActivity.this, "policy.json");
                parseJson(policyJson);
            }
        });
    }

    /**
     * Any failure here, such as bad JSON, a missing title/content/links, or an empty string from
     * getJson, ends in the catch block. That block still shows the dialog with what was read, unless
     * isClose was read as true.
     */
    private void parseJson(String policyJson) {
        try {
            JSONObject jsonObject = new JSONObject(policyJson);
            if (jsonObject.has("isClose")) {
                isClose = jsonObject.getBoolean("isClose");
            }
            title = jsonObject.getString("title");
            content = jsonObject.getString("content");
            JSONArray jsonArray = jsonObject.getJSONArray("links");
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject json = jsonArray.getJSONObject(i);
                String text = json.getString("text");
                String link = json.getString("link");
                // Each of these two lines removes the first [..] segment it finds, everywhere it
                // occurs; "[a]Terms[b]" becomes "Terms[b]" and then "Terms". A text with fewer
                // than two bracket pairs makes substring throw and jumps to the catch.
                String policytext = text.replace(text.substring(text.indexOf("["), text.indexOf("]") + 1), "");
                String policy = policytext.replace(policytext.substring(policytext.indexOf("["), policytext.indexOf("]") + 1), "");
                Log.i(TAG, policy);
                PrivancyLink l = new PrivancyLink();
                l.text = policy;
                l.link = link;
                Log.i(TAG, l.toString());
                linkList.add(l);
            }

            // With isClose true, the policy counts as accepted even though the user never sees it.
            if (!isClose) {
                setSpannerText();
            } else {
                agreeClick();
            }

        } catch (Exception e) {
            e.printStackTrace();
            // isClose keeps any value read before the failure, so the same branch applies here as
            // on success.
            if (!isClose) {
                setSpannerText();
            } else {
                agreeClick();
            }
        }
    }

    /**
     * Falls back to "1.0.0" only when the package lookup throws NameNotFoundException.
     */
    private static String getVersionName(Context context) {
        // PackageManager管理器，可以获取apk的基本信息
        PackageManager packageManager = context.getPackageManager();
        PackageInfo packInfo = null;
        String versionName = "1.0.0";
        try {
            packInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionName = packInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * From a base package, Returns all classes (in the form of Class objects)
     * inside this base package
     */
    private List<Class<?>> getClassesFromPackage(Context context, String packageName) {
        List<Class<?>> classes = new ArrayList<Class<?>>();
        String[] paths = null;
        // splitSourceDirs exists only from API 21. The base sourceDir, which holds the app's
        // classes, is scanned first, then any split paths.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            paths = context.getApplicationInfo().splitSourceDirs;
        }
        String applicationSourceDir = context.getApplicationInfo().sourceDir;
        if (paths == null) {
            paths = new String[0];
        }
        String[] allPaths = new String[paths.length + 1];
        allPaths[0] = applicationSourceDir;
        System.arraycopy(paths, 0, allPaths, 1, paths.length);
        paths = allPaths;
        for (String apkPath : paths) {
            DexFile dexFile = null;
            try {
                // Opens each APK path to list its class names; an IOException skips that path
                // silently.
                dexFile = new dalvik.system.DexFile(apkPath);
                Enumeration<String> apkClassNames = dexFile.entries();
                while (apkClassNames.hasMoreElements()) {
                    String className = apkClassNames.nextElement();
                    // Prefix match, so classes in sub-packages of the app package are included
                    // too.
                    if (className.startsWith(packageName)) {
                        // The one-argument Class.forName also initializes each matched class; a
                        // name that fails to load leaves the try and ends the scan of this path.
                        Class<?> clazz = Class.forName(className);
                        classes.add(clazz);
                    }
                }

            } catch (ClassNotFoundException e) {
            } catch (IOException e) {
            } finally {
                if (dexFile != null) {
                    try {
                        dexFile.close();
                    } catch (IOException e) {
                    }
                }
            }
        }
        return classes;
    }


    /**
     * 读取assets目录下面的json
     *
     * @param file    assets目录下面文件的相对路径
     * @return 返回读取到的字符串
     */
    private String getJson(Context context, String file) {
        StringBuilder text = new StringBuilder();
        AssetManager assetManager = context.getAssets();
        BufferedReader bf = null;
        try {
            bf = new BufferedReader(new InputStreamReader(
                    assetManager.open(file), "utf-8"));
            String line;
            while ((line = bf.readLine()) != null) {
                // Each line is trimmed and joined with no separator; if the open or a read fails,
                // whatever was read so far is returned, possibly nothing.
                text.append(line.trim());
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (bf != null) {
                try {
                    bf.close();
                } catch (IOException e) {
                }
            }
        }
        return text.toString();
    }

    /**
     * Bundle.getString also yields null for a key that holds a non-string value.
     */
    private String getApplicationMetaDataBefore(Context context, String key) {
        String value = null;
        try {
            // Null is returned on any failure, including absent meta-data.
            value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString(key);
        } catch (Exception e) {
            Log.e("SdkRoot", "getApplicationMetaData error=" + e.getMessage());
        }
        return value;
    }

    private String getApplicationMetaDataIntBefore(Context context, String key) {
        String t_value = null;
        int value = -1;
        try {
            // A key missing from the meta-data reads as 0 and becomes "0"; only a failed lookup,
            // such as a null metaData, leaves null.
            value = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getInt(key);
            t_value = String.valueOf(value);
        } catch (Exception e) {
            Log.e("SdkRoot", "getApplicationMetaData error=" + e.getMessage());
        }
        return t_value;
    }
}
