package com.torvevel.web.bean;

/**
 * 服务器返回的客户端版本信息
 */
public class CheckClientVersionBean {
    public Integer versionNumber; // 新版本号
    public String installationPackageUrl; // 安装包下载地址
    public Integer fileSize; // 安装包大小（字节）
    public Integer ifForcedUpdate; // 0 可选更新，1 强制更新
    public String upgradeContext; // 更新内容
    public String versionName; // 新版本名称
}
