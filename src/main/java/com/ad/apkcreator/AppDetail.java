/*
 * Holds one installed app's label, package name, icon, install and update dates as ready-made
 * text, and its APK size. The values are filled through setters and read by AppAdapter when it
 * binds a row. clone() is Object's field-by-field copy, so a copy shares the same Drawable and
 * strings with the original.
 */
package com.ad.apkcreator;

import android.graphics.drawable.Drawable;

public class AppDetail implements Cloneable {
    private String appName;
    private String packageName;
    private Drawable appIcon;
    private String installDate;
    private String updateDate;
    // APK size in MB, 0 until set
    private float appSize;

    public String getAppName() {
        return appName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public Drawable getAppIcon() {
        return appIcon;
    }

    public void setAppIcon(Drawable appIcon) {
        this.appIcon = appIcon;
    }

    public String getInstallDate() {
        return installDate;
    }

    public void setInstallDate(String installDate) {
        this.installDate = installDate;
    }

    public String getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(String updateDate) {
        this.updateDate = updateDate;
    }

    public float getAppSize() {
        return appSize;
    }

    public void setAppSize(float appSize) {
        this.appSize = appSize;
    }

    @Override
    public Object clone() throws CloneNotSupportedException {
        // Because the class implements Cloneable, Object.clone never throws here; the checked
        // exception is only declared.
        return super.clone();
    }
}
