/*
 * Checks a server for a newer build of the app, downloads the package and asks the user to install
 * it, reporting each outcome to Unity as a JSON message. checkVersion fetches a line-based
 * key=value response on a background thread and stores version, URL and tips in static fields. It
 * then sends code 101 (no update), 102 (optional) or 103 (forced). updateVersion and
 * finishDownload later read those same fields to build the package path, so a check must have
 * completed first; otherwise the path is built from a null version.
 */
package com.teltenor.game.sdk;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.util.Log;
import android.widget.Toast;

import com.teltenor.game.sdk.base.PluginActivity;
import com.teltenor.game.sdk.net.DownloadAsyncTask;
import com.teltenor.game.sdk.net.NetworkManager;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionController {
	private static final String TAG = "VersionController";

	// 新版本号
	private static String updateVersion;
	// 新版本下载地址
	private static String updateUrl;
	// 是否强制升级
	private static boolean isMustUpdate;
	// 更新提示1
	private static String updateTip1;
	// 更新提示2
	private static String updateTip2;

	// 不用更新
	private static final int CODE_NOT_NEED = 101;
	// 可以更新
	private static final int CODE_NEED = 102;
	// 强制更新
	private static final int CODE_MUST = 103;
	// 下载错误
	private static final int CODE_ERROR_DOWNLOAD = 201;
	// 安装错误
	private static final int CODE_ERROR_INSTALL = 202;
	// 检查错误，跳过升级
	private static final int CODE_ERROR_UPDATE = 203;
	// 安装完成
	private static final int CODE_FINISH = 300;
	// 取消安装
	private static final int CODE_CANCEL = 301;

	private static final String VERSION = "version";
	private static final String IMPERATIVE = "imperative";
	private static final String APK_URL = "url";
	private static final String MIN_VERSION = "minVersion";
	private static final String TIP_1 = "tip1";
	private static final String TIP_2 = "tip2";

	private VersionController() {
	}

	/**
	 * 查询服务器上面是否有新版本
	 * 
	 * @param Api 服务器地址，其中的#替换为渠道ID
	 */
	public static void checkVersion(String Api) {
		// Reset before the request, so isMustUpdateApk reports false while a check is pending or
		// after one ends in an error.
		isMustUpdate = false;
		try {
			// 渠道ID
			final int publisherId = SdkRoot.getPublisherId();
			final String currentVersion = SdkRoot.getVersionName(null);
			// Every '#' becomes the publisher ID; with ID 7, "check_#.txt" turns into
			// "check_7.txt".
			final String checkUpdateUrl = Api.replace("#",
					String.valueOf(publisherId));
			Log.i(TAG, "publisherId=" + publisherId);
			Log.i(TAG, "currentVersion=" + currentVersion);
			Log.i(TAG, "checkUpdateUrl=" + checkUpdateUrl);
			final PluginActivity mPlugin = SdkRoot.getPlugin();
			// The request runs off the calling thread. Results arrive only through
			// unity3dSendMessage, so callers must wait for the Unity callback.
			new Thread(new Runnable() {
				@Override
				public void run() {
					String content = null;
					NetworkManager nm = new NetworkManager(mPlugin);
					synchronized (nm) {
						try {
							// On a network exception the worker shows a toast, reports 203 and
							// returns. The stored update fields are left as they were.
							content = nm.SendAndWaitResponse(null,
									checkUpdateUrl);
						} catch (Exception e) {
							// 网络异常
							showMessage("网络异常");
							unity3dSendMessage(CODE_ERROR_UPDATE, null, null);
							return;
						}
					}

					Log.i(TAG, "response=" + content);
					if (content != null && content.length() > 0) {
						String version = null;
						boolean imperative = false;
						String apkUrl = null;
						// minVersion defaults to 1.0.0, so without a minVersion line any installed
						// version at or below 1.0.0 is forced to update.
						String minVersion = "1.0.0";
						String tip1 = null;
						String tip2 = null;
						// 每行一个参数
						String[] paramTmp = null; // 临时最小数据格式 xxx=xxx
						String[] paramList = content.split("\r?\n");
						for (String param : paramList) {
							// 值里可以有等号（如下载地址的参数），没有等号的行跳过
							paramTmp = param.split("=", 2);
							if (paramTmp.length < 2) {
								continue;
							}
							if (paramTmp[0].equalsIgnoreCase(VERSION)) {
								version = paramTmp[1];
							} else if (paramTmp[0]
									.equalsIgnoreCase(IMPERATIVE)) {
								// Only "true", in any letter case, yields true; "yes" or "1" parse
								// as false.
								imperative = Boolean.parseBoolean(paramTmp[1]);
							} else if (paramTmp[0].equalsIgnoreCase(APK_URL)) {
								apkUrl = paramTmp[1];
							} else if (paramTmp[0]
									.equalsIgnoreCase(MIN_VERSION)) {
								minVersion = paramTmp[1];
							} else if (paramTmp[0].equalsIgnoreCase(TIP_1)) {
								tip1 = paramTmp[1];
							} else if (paramTmp[0].equalsIgnoreCase(TIP_2)) {
								tip2 = paramTmp[1];
							}
						}

						// 保存到本地属性
						updateVersion = version;
						updateUrl = apkUrl;
						updateTip1 = tip1;
						updateTip2 = tip2;

						Log.i(TAG, "version=" + version);
						Log.i(TAG, "imperative=" + imperative);
						Log.i(TAG, "apkUrl=" + apkUrl);
						Log.i(TAG, "minVersion=" + minVersion);
						Log.i(TAG, "tip1=" + tip1);
						Log.i(TAG, "tip2=" + tip2);

						// A missing or empty version line means no update. The JSON then has no
						// version key, because org.json's put drops null values.
						if (version == null || version.length() < 1) {
							// 渠道服没有更新
							unity3dSendMessage(CODE_NOT_NEED, null, null);
							return;
						}

						// Identical strings skip the numeric check. Otherwise a remote version
						// that is not strictly higher is treated as current: 1.2 against an
						// installed 1.10 compares -1.
						if (!currentVersion.equalsIgnoreCase(version)) {
							// 当前安装版本号不一致才能更新
							if (compareVersion(version, currentVersion) < 1) {
								Log.i(TAG, "need not update apk");
								showMessage("已是最新版本");
								unity3dSendMessage(CODE_NOT_NEED, null, null);
								return;
							}

							// 是否强制更新：当前版本不高于最小版本或者服务器配置强制更新
							isMustUpdate = (compareVersion(minVersion,
									currentVersion) >= 0) || imperative;
							Log.i(TAG, "isMustUpdate=" + isMustUpdate);
							// The two tips travel to Unity as the "import" and "other" keys.
							unity3dSendMessage(isMustUpdate ? CODE_MUST : CODE_NEED,
									updateTip1, updateTip2);
						} else {
							// 当前安装版本是和远程版本一致
							unity3dSendMessage(CODE_NOT_NEED, null, null);
						}
					} else {
						// 空的版本文件：渠道服没有更新
						unity3dSendMessage(CODE_NOT_NEED, null, null);
					}
				}
			}).start();

		} catch (Exception e) {
			// Reached only by failures on the calling thread, such as a null Api. Exceptions
			// inside the worker thread never get here.
			e.printStackTrace();
			unity3dSendMessage(CODE_ERROR_UPDATE, null, null);
		}
	}

	/**
	 * 当前版本是否需要强制升级
	 */
	public static boolean isMustUpdateApk() {
		// Holds the verdict of the last check that reached an update decision.
		return isMustUpdate;
	}

	/**
	 * 开始更新最新版本
	 */
	public static void updateVersion() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				// A matching package already at the final path skips the download and goes
				// straight to the install prompt.
				String downloadApk = getApkPath(updateVersion);
				Log.i(TAG, "filePath=" + downloadApk);
				if (isDownloadedApk(downloadApk)) {
					showInstallConfirmDialog(SdkRoot.getPlugin(), downloadApk);
				} else {
					// 下载新版本
					updateNewVersion(updateUrl, updateVersion);
				}
				// 此线程的Looper上没有要等的消息：loop()即刻返回，线程结束
				Looper.myLooper().quitSafely();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * 向Unity3D发送消息
	 */
	private static void unity3dSendMessage(int code, String importString,
			String otherString) {
		try {
			// Builds, for example, {"code":102,"version":"2.0","import":"tip"}. version always
			// comes from the stored field, and empty tips are omitted rather than sent as empty
			// strings.
			final JSONObject json = new JSONObject();
			json.put("code", code);
			json.put("version", updateVersion);

			// 更新提示1
			if (importString != null && importString.length() > 0) {
				json.put("import", importString);
			}

			// 更新提示2
			if (otherString != null && otherString.length() > 0) {
				json.put("other", otherString);
			}

			System.out.println("send unity3d message=" + json.toString());
			// Unity receives the JSON on the GameObject named VersionController, in
			// OnUpdateVersionCallbackJson. A JSONException only prints, and nothing is sent.
			UnityPlayer.UnitySendMessage("VersionController",
					"OnUpdateVersionCallbackJson", json.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 弹出消息提示
	 */
	private static void showMessage(final String message) {
		// Toasts are posted to the UI thread because this is called from worker threads.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(UnityPlayer.currentActivity, message,
						Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * 异步下载新版本
	 * 
	 * @param downloadUrl
	 * @param version
	 */
	private static void updateNewVersion(final String downloadUrl,
			final String version) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				// The task gets the URL, the temporary path and the final path, in that order.
				// isDownloadedApk only checks the final path, so a leftover .tmp file never counts
				// as downloaded.
				String filePath = getApkPath(version);
				Log.i(TAG, "filePath=" + filePath);
				String tempPath = filePath + ".tmp";
				// Built and executed inside runOnUiThread, so the dialog and the AsyncTask start
				// on the main thread. It is not cancelable, so the back key does not close it.
				ProgressDialog dialog = new ProgressDialog(SdkRoot.getPlugin());
				dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
				dialog.setMessage("正在下载最新安装包，请稍候.....");
				dialog.setCancelable(false);
				new DownloadAsyncTask(dialog).execute(downloadUrl, tempPath,
						filePath);
			}
		});
	}

	/**
	 * 下载完成
	 */
	public static void finishDownload() {
		// Re-derives the path from the stored version, so a newer checkVersion in between changes
		// which file is looked for. A missing or unrecognised file reports 201.
		String downloadApk = getApkPath(updateVersion);
		if (isDownloadedApk(downloadApk)) {
			showInstallConfirmDialog(SdkRoot.getPlugin(), downloadApk);
		} else {
			unity3dSendMessage(CODE_ERROR_DOWNLOAD, null, null);
		}
	}

	private static String getApkPath(String version) {
		// When external storage is mounted, the path is <external
		// root>/<package>/app-<version>.apk; otherwise it is the app's private files directory.
		// mkdir creates only the last folder level.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED)) {
			// SD卡
			String root = Environment.getExternalStorageDirectory()
					.getAbsolutePath()
					+ File.separator
					+ SdkRoot.getPlugin().getPackageName()
					+ File.separator;
			File f = new File(root);
			if (!f.exists()) {
				f.mkdir();
			}
			return root + "app-" + version + ".apk";
		}

		// 私有存储
		return SdkRoot.getPlugin().getFilesDir().getAbsolutePath()
				+ "/app-" + version + ".apk";
	}

	/**
	 * 是否已经下载Apk
	 * 
	 * @return true-已经下载，false-未下载
	 */
	private static boolean isDownloadedApk(String cachePath) {
		File file = new File(cachePath);
		// A file that exists but cannot be parsed as a package, or that has another package name,
		// counts as not downloaded, so updateVersion starts a new download.
		if (file.exists()) {
			// 只认本游戏包名的安装包：同包名的更新须与已安装版本签名一致，系统才会安装
			PackageInfo apk = SdkRoot.getPlugin().getPackageManager()
					.getPackageArchiveInfo(cachePath, 0);
			return apk != null
					&& SdkRoot.getPlugin().getPackageName().equals(apk.packageName);
		}
		return false;
	}

	/**
	 * 安装确认对话框
	 */
	private static void showInstallConfirmDialog(final Context context,
			final String cachePath) {
		// The dialog runs on its own Looper thread, so its button and cancel callbacks are
		// delivered there. Looper.loop blocks until the dismiss listener quits it.
		new Thread(new Runnable() {
			@Override
			public void run() {
				Looper.prepare();
				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setIcon(SdkRoot.getAppIcon());
				builder.setTitle("安装提示");
				builder.setMessage("主公，下载完成，请立即安装");
				builder.setPositiveButton("立即安装",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								try {
									// An install error reports 202. A successful launch sends no
									// further message.
									IntentUtils.installApk(context, cachePath);
								} catch (Exception e) {
									Log.i(TAG,
											"安装应用程序失败:" + e.getMessage());
									unity3dSendMessage(CODE_ERROR_INSTALL, null, null);
								}
							}
						});
				// The "later" button and a back-key cancel both report 301.
				builder.setNegativeButton("稍候安装",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								unity3dSendMessage(CODE_CANCEL, null, null);
							}
						});
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						unity3dSendMessage(CODE_CANCEL, null, null);
					}
				});
				// 对话框关闭后结束此线程的Looper
				builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
					@Override
					public void onDismiss(DialogInterface dialog) {
						// Closing the dialog in any way triggers dismiss, which lets loop() return
						// and the thread end.
						Looper.myLooper().quitSafely();
					}
				});
				builder.show();
				Looper.loop();
			}
		}).start();
	}

	/**
	 * 版本号比较
	 * 
	 * @param targetVersion
	 *            -待比较版本号
	 * @param currentVersion
	 *            -当前安装版本号
	 * @return 0-版本相同，1-待比较版本大，-1-待比较版本小
	 */
	private static int compareVersion(String targetVersion,
			String currentVersion) {
		// Each dot-separated part must be a decimal integer, or parseInt throws
		// NumberFormatException to the caller. Comparing numerically means 1.10 is greater than
		// 1.9.
		String[] target = targetVersion.split("\\.");
		String[] current = currentVersion.split("\\.");

		int len1 = target.length;
		int len2 = current.length;

		int result = 0;

		int[] target_int = new int[len1];
		int[] current_int = new int[len2];

		for (int i = 0; i < len1; i++) {
			target_int[i] = Integer.parseInt(target[i]);
		}

		for (int i = 0; i < len2; i++) {
			current_int[i] = Integer.parseInt(current[i]);
		}

		StringBuffer sb1 = new StringBuffer(); // 测试验证，可以删除
		for (int i = 0; i < len1; i++) {
			sb1.append(target_int[i] + " - ");
		}

		StringBuffer sb2 = new StringBuffer(); // 测试验证，可以删除
		for (int i = 0; i < len2; i++) {
			sb2.append(current_int[i] + " - ");
		}

		// The first differing part decides. 2.1.0 against 2.0.5 stops at index 1 with 1.
		int i = 0;
		while (i < len1 && i < len2) {
			if (target_int[i] > current_int[i]) {
				result = 1;
				break;
			} else if (target_int[i] < current_int[i]) {
				result = -1;
				break;
			}
			i++;
		}

		// 待比较版本是当前版本号的超集合
		if (result == 0 && len1 > len2) {
			result = 1;
		}

		return result;
	}

	/**
	 * 执行chmod修改文件权限
	 */
	private static void chmod(String permission, String path) {
		// Starts chmod as a separate process and returns without waiting for it. Only an
		// IOException from starting the process is caught.
		try {
			String command = "chmod " + permission + " " + path;
			Runtime runtime = Runtime.getRuntime();
			runtime.exec(command);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
}
