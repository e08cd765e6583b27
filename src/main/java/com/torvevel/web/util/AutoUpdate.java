/*
 * Runs an in-app upgrade in three stages. checkUpdate copies a server version record into static
 * fields and shows a confirm dialog. Confirming starts a background ProcessThread, which streams
 * the APK into the app's external files directory while a ProgressDialog shows the percentage. The
 * thread reports its outcome to a Handler as a numeric string in Message.obj, and the handler then
 * installs the APK, shows a toast, or deletes the partial file and offers to exit. The URL, file
 * name, size and target path are static and must be set by checkUpdate before the thread runs.
 */
package com.torvevel.web.util;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.widget.Toast;

import com.torvevel.web.R;
import com.torvevel.web.bean.CheckClientVersionBean;
import com.torvevel.web.callback.DialogCallBack;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class AutoUpdate {
    private Handler handler;
    private ProcessThread myThread;
    private ProgressDialog processDialog;
    /**
     * Raw string copy of the server record, filled in checkUpdate; the cancel branch of the
     * handler reads the file name back from it.
     */
    public static Map<String, String> map;
    public static String httpUrl;// 自动下载地址(此地址暂只支持直接点击下载的apk地址，需适配路径选择地址)
    public static String path; // 存储路径
    public static String fileName, newVersionNumber, upgradeContext, versionName;
    public static boolean IS_AUTO_UPDATE = true;// 是否允许自动升级
    /**
     * Set only after every field has parsed; from then on checkUpdate does nothing for the rest of
     * the process.
     */
    public static boolean isCheckedAutoUpdate = false; // 补丁，防止重复提示升级
    /**
     * fileSize is taken as a byte count and drives the percentage math; level 0 means the prompt
     * offers a cancel button, and any other value means it does not.
     */
    public static int fileSize, level;
    public static int nowVersionNumber = 1; // 当前版本

    private static AutoUpdate instance;

    /**
     * Lazily creates one shared instance; the handler, thread and progress dialog fields belong to
     * it, while the update data is static.
     */
    public static AutoUpdate getInstance() {
        if (instance == null) {
            instance = new AutoUpdate();
        }
        return instance;
    }

    /**
     * 获取本地软件版本号
     */
    public static String getVersionName(Context ctx) throws Exception {
        // 获取packagemanager的实例
        PackageManager packageManager = ctx.getPackageManager();
        // getPackageName()是当前应用的包名，0代表是获取版本信息
        PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
        String version = packInfo.versionName;
        Log.e("versionName", version);
        return version;
    }

    /**
     * Reads the installed versionCode from the package manager; an unknown package surfaces as an
     * exception to the caller.
     */
    public static int getVersionCode(Context ctx) throws Exception {
        PackageManager packageManager = ctx.getPackageManager();
        PackageInfo packInfo = packageManager.getPackageInfo(ctx.getPackageName(), 0);
        int version = packInfo.versionCode;
        Log.e("versionCode", "versionCode : " + version);
        return version;
    }

    /**
     * 更新检测，根据服务器返回的版本信息提示升级
     */
    public void checkUpdate(Context ctx, CheckClientVersionBean bean) {
        try {
            // The installed code is stored but not compared with the new version here, so any bean
            // passed in leads to the prompt.
            nowVersionNumber = getVersionCode(ctx);  // 获取设备当前版本号
            // If a field below is null or non-numeric, the catch swallows the error before
            // isCheckedAutoUpdate is set, so a later call retries.
            if (IS_AUTO_UPDATE && !isCheckedAutoUpdate)  // 版本升级检测
            {
                // 获取更新的数据
                map = new HashMap<String, String>();
                map.put("newVersionNumber", bean.versionNumber.toString());
                map.put("fileName", "app" + bean.versionNumber + ".apk");
                map.put("httpUrl", bean.installationPackageUrl);
                map.put("fileSize", bean.fileSize + "");
                httpUrl = bean.installationPackageUrl;
                map.put("level", bean.ifForcedUpdate.toString());
                map.put("upgradeContext", bean.upgradeContext);
                map.put("versionName", bean.versionName);
                fileName = map.get("fileName");
                String str = map.get("level");
                // ifForcedUpdate must print as an integer, such as 0 or 1; otherwise parseInt
                // throws and no prompt appears.
                level = Integer.parseInt(str);
                newVersionNumber = map.get("newVersionNumber");
                str = map.get("fileSize");
                fileSize = Integer.parseInt(str);
                upgradeContext = map.get("upgradeContext");
                versionName = map.get("versionName");
                // getExternalFilesDir can return null when storage is unavailable, which ends this
                // check through the catch.
                path = ctx.getExternalFilesDir(null).getAbsolutePath();
                isCheckedAutoUpdate = true;// 判断是否检查过自动升级
                if (IS_AUTO_UPDATE) {
                    readyUpdateApp(ctx);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 自定义描述框
     *
     * @param ctx
     * @param title
     * @param msg
     * @param callBack
     */
    private void showAutoUpdateDialog(Context ctx, String title, String msg, final DialogCallBack callBack) {
        try {
            AlertDialog.Builder bin = new AlertDialog.Builder(ctx).setTitle(title);
            bin.setMessage(msg);
            bin.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                    callBack.execution();
                }
            });
            // Only an optional update gets the cancel button; cancelling turns off IS_AUTO_UPDATE
            // for the process.
            if (level == 0)// true表示不强制更新
            {
                bin.setNeutralButton("取消", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        IS_AUTO_UPDATE = false;
                    }
                });
            }
            // With back-press cancellation disabled, a forced update leaves confirm as the only
            // way out.
            bin.setCancelable(false);
            bin.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 准备升级软件
     */
    private void readyUpdateApp(final Context ctx) {
        ctx.getResources().getString(R.string.app_name);
        // The prompt shows versionName and upgradeContext from the last check; confirming starts
        // the download.
        showAutoUpdateDialog(ctx, "升级提示", "发现新版本" + versionName + "，是否更新？\n更新内容：" + " \n" + upgradeContext, new DialogCallBack() {
            @Override
            public void execution() {
                try {
                    downloadNewVersionFile(ctx);
                } catch (Exception e) {
                    // If setting up the download throws, the user instead sees the raw download
                    // URL to fetch by hand.
                    dialog(ctx, "更新失败！", "请手动下载文件进行更新\n" + httpUrl);
                }
            }
        });
    }

    /**
     * 自定义提示框
     *
     * @param ctx
     * @param title
     * @param msg
     */
    private void dialog(Context ctx, String title, String msg) {
        try {
            AlertDialog.Builder bin = new AlertDialog.Builder(ctx).setTitle(title);
            bin.setMessage(msg);
            bin.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                }
            });
            bin.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行更新操作：安装下载好得APK
     *
     * @param ctx
     */
    private void installNewVersionAPK(Context ctx) {
        // Must match the path ProcessThread writes to, or the installer opens a missing file.
        File apkfile = new File(path + "/" + fileName);
        Intent i = new Intent(Intent.ACTION_VIEW);
        // <!--和下面的 android:authorities 保持一致-->
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so on N and later the intent carries only the read
            // grant for the content URI.
            i.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            i.setDataAndType(FileProvider.getUriForFile(ctx,
                    "com.torvevel.web.fileprovider",
                    apkfile), "application/vnd.android.package-archive");
        } else {
            i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            i.setDataAndType(Uri.fromFile(apkfile), "application/vnd.android.package-archive");
        }
        // Throws if no activity handles the APK MIME type; the handler that calls this does not
        // catch it.
        ctx.startActivity(i);
    }

    /**
     * 执行更新操作:下载APK以及处理下载进度的提示框
     *
     * @param ctx
     */
    private void downloadNewVersionFile(final Context ctx) {
        // The Handler is built inside the confirm-button callback, so it binds to that thread's
        // looper and lets the download thread drive toasts and dialogs there.
        handler = new Handler() {
            public void handleMessage(Message m) {
                // Every message closes the progress dialog first, so a finished download, an error
                // and a stop request all end the progress display.
                if (processDialog != null)
                    processDialog.dismiss();
                String str = m.obj.toString();
                int i = Integer.parseInt(str);
                switch (i) {
                    case 0: // 下載完成
                        installNewVersionAPK(ctx);
                        break;
                    case 1: // 停止下載
                        // Only sets a flag; the thread notices it after its next read returns and
                        // then aborts through a NumberFormatException.
                        myThread.isStopThread = true;
                        break;
                    case 100: // url错误
                        Toast.makeText(ctx, "自动更新地址不正确，\n请稍候重试或手动更新！", Toast.LENGTH_SHORT).show();
                        break;
                    case 101: // 无法取得文件
                        Toast.makeText(ctx, "没有找到最新程序！", Toast.LENGTH_SHORT).show();
                        break;
                    case 102: // 无法读文件
                        Toast.makeText(ctx, "文件读取失败，请稍后再试！", Toast.LENGTH_SHORT).show();
                        break;
                    case 103: // 取消更新
                        Toast.makeText(ctx, "取消更新！", Toast.LENGTH_SHORT).show();
                        // Removes the partial APK, then asks the user to exit, since the app is
                        // meant to be used only after updating.
                        AutoUpdate.deleteFile(new File(path + "/" + map.get("fileName")));
                        exitdialog(ctx, "确认退出", "更新后正常使用");
                        break;
                }
            }

        };
        // One ProcessThread serves as both the worker and the click listener for both dialog
        // buttons.
        myThread = new ProcessThread();
        processDialog = new ProgressDialog(ctx);
        processDialog.setTitle("正在下载！");
        processDialog.setMessage("正在处理，请稍等...");
        processDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        processDialog.setIndeterminate(false);
        processDialog.setCancelable(true);
        processDialog.setMax(100);
        processDialog.setProgress(0);
        // The legacy setButton maps to BUTTON_POSITIVE, so "取消" requests a stop; setButton2 maps
        // to BUTTON_NEGATIVE, so "后台" only hides the dialog.
        processDialog.setButton("取消", myThread);
        processDialog.setButton2("后台", myThread);
        processDialog.show();// 将进度表显示出来
        myThread.start();
    }

    private void exitdialog(Context ctx, String title, String msg) {
        try {
            AlertDialog.Builder bin = new AlertDialog.Builder(ctx).setTitle(title);
            bin.setMessage(msg);
            bin.setPositiveButton("确认", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface d, int which) {
                    d.dismiss();
                    try {
                        android.os.Process.killProcess(android.os.Process.myPid());
                        System.exit(0);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            bin.show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void deleteFile(File file) {
        // Nothing is deleted unless external storage is mounted.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            if (file.exists()) {
                if (file.isFile()) {
                    file.delete();
                } else if (file.isDirectory()) {
                    File files[] = file.listFiles();
                    for (int i = 0; i < files.length; i++) {
                        deleteFile(files[i]);
                    }

                }

            }
        }
    }

    /**
     * Downloads the APK, reports progress, and turns the progress dialog's button clicks into stop
     * or hide actions.
     */
    private class ProcessThread extends Thread implements DialogInterface.OnClickListener {
        public boolean isStopThread = false;
        public String err = "强行停止线程";

        public void run() {
            HttpURLConnection conn = null;
            InputStream is = null;
            FileOutputStream fio = null;
            try {
                URL url = new URL(httpUrl);
                // 获取联网的连接对象
                conn = (HttpURLConnection) url.openConnection();
                // Any status other than 200 is reported as 101, the same as a missing file.
                if (HttpURLConnection.HTTP_OK == conn.getResponseCode())// 网络正常的话，可以获得数据流対象
                {
                    // 取得数据流
                    is = conn.getInputStream();
                    File file_myapp = new File(path + "/" + fileName);
                    fio = new FileOutputStream(file_myapp);
                    int tmp_len = 0;
                    int len = 0;// 记录每次读到字节的长度
                    // A fileSize of 0 is replaced by 1 so the step below is never zero.
                    int filesize = fileSize == 0 ? 1 : fileSize;
                    // 每1%进度对应的字节数，至少为1以免除零
                    int totlen = Math.max(filesize / 100, 1);
                    int oldnum = 0;
                    int incnum;
                    byte[] buf = new byte[1024];
                    // The stop flag is checked only after a read returns, so a stalled read delays
                    // the abort.
                    while (-1 != (len = is.read(buf))) {
                        // 取消下载时抛出NumberFormatException以中止线程
                        if (isStopThread)
                            Integer.parseInt(err);
                        // 把数据写到本地磁盘上
                        fio.write(buf, 0, len);
                        tmp_len += len;
                        // Whole percents reached so far minus those already shown. Example: with a
                        // 2500-byte step, tmp_len 3072 gives 1 > 0, so incnum is 1 and oldnum
                        // becomes 1.
                        if (tmp_len / totlen > oldnum) {
                            incnum = tmp_len / totlen - oldnum;
                        } else {
                            incnum = 0;
                        }
                        oldnum += incnum;
                        // The second test is true only when incnum is nonzero; the first stops the
                        // bar from being pushed past 100 when more bytes arrive than fileSize
                        // promised.
                        if (oldnum <= 100 && oldnum - incnum != oldnum) {
                            processDialog.incrementProgressBy(incnum);
                            // Each visible percent step adds a 100 ms pause, so a full download
                            // takes at least about ten extra seconds.
                            sleep(100);
                        }
                    } // while
                    is.close();
                    fio.flush();
                    fio.close();
                    // "0" tells the handler to install. It is sent even after "后台" hid the dialog,
                    // so a download left running in the background still ends in the installer.
                    handler.sendMessage(handler.obtainMessage(1, 1, 1, "0"));
                } else {
                    handler.sendMessage(handler.obtainMessage(1, 1, 1, "101"));// 服务器上没有找到文件
                }
            }
            catch (MalformedURLException e) {
                // MalformedURLException and FileNotFoundException are both IOExceptions, so they
                // must be caught before the general IOException clause to get their own codes.
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "100"));// 取得下载地址错误
            } catch (FileNotFoundException e) {
                // Opening the output file fails with this when the directory cannot be written,
                // which is reported as 101, the same as a missing server file.
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "101"));// 缺乏写入权限或是存储卡已拔出
            } catch (IOException e) {
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "102"));// 文件操作错误
            } catch (NumberFormatException e) {
                // Reached through the deliberate parseInt on err, so a user stop becomes code 103
                // and the partial file gets deleted.
                handler.sendMessage(handler.obtainMessage(1, 1, 1, "103"));// 强行停止线程
            } catch (Exception e) {
            } finally {
                // Other exceptions fall into the empty catch above and post no message, so the
                // handler never runs for them. On success the streams were already closed, and
                // closing them again here is harmless.
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                }
                try {
                    if (fio != null)
                        fio.close();
                } catch (IOException e) {
                }
                if (conn != null)
                    conn.disconnect();
            }
        }// run()

        /**
         * Clicking either button also closes the dialog itself, so the progress bar is gone in
         * both cases.
         */
        public void onClick(DialogInterface arg0, int which) {
            switch (which) {
                // Hides the progress dialog only; the download keeps running.
                case DialogInterface.BUTTON_NEGATIVE:// 放在后台
                    if (processDialog != null)
                        processDialog.dismiss();
                    break;
                // Routed through the handler so the stop flag is set on the handler's thread,
                // which also dismisses the dialog.
                case DialogInterface.BUTTON_POSITIVE:// 停止进程
                    handler.sendMessage(handler.obtainMessage(1, 1, 1, "1"));// 强行停止
                    break;
            }
        }
    }
}
