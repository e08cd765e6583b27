/*
 * Reads the server's version answer from the launching Intent's extras into a
 * CheckClientVersionBean. It then passes the bean, with this activity as the context, to the
 * AutoUpdate singleton's checkUpdate.
 */
package com.torvevel.web;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.torvevel.web.bean.CheckClientVersionBean;
import com.torvevel.web.util.AutoUpdate;

/**
 * 启动页：把启动 Intent 中服务器返回的版本信息交给自动更新
 */
public class MainActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        CheckClientVersionBean bean = new CheckClientVersionBean();
        // A missing int extra becomes 0, so versionNumber, fileSize and ifForcedUpdate default to
        // 0 (an optional update). A missing string extra stays null.
        bean.versionNumber = intent.getIntExtra("versionNumber", 0);
        bean.installationPackageUrl = intent.getStringExtra("installationPackageUrl");
        bean.fileSize = intent.getIntExtra("fileSize", 0);
        bean.ifForcedUpdate = intent.getIntExtra("ifForcedUpdate", 0);
        bean.upgradeContext = intent.getStringExtra("upgradeContext");
        bean.versionName = intent.getStringExtra("versionName");
        AutoUpdate.getInstance().checkUpdate(this, bean);
    }
}
