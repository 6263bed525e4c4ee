/*
 * Every method is static and works on the package manager of Robolectric's single application.
 * Apps installed before launch() are what the activity finds, and remove() changes that same state
 * later. The actions that can post work (remove, launch, menu) end with idle(), which runs
 * everything queued on the main looper, so callers can check the screen right after.
 */
package com.ad.apkcreator;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * The stand-in phone that the start and the tests share: installs and removes apps in Robolectric's
 * package manager, launches MainActivity, plays menu choices and reads the rows it shows.
 */
class Phone {
    private static ShadowPackageManager packageManager() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
    }

    /** Installs an app with one launcher activity and a real APK file of the given size. */
    static void install(String label, String packageName, boolean system, long apkBytes, long installTime) throws Exception {
        // File.createTempFile rejects a prefix shorter than three characters, so a package name
        // that short would throw here.
        File apk = File.createTempFile(packageName, ".apk");
        apk.deleteOnExit();
        try (RandomAccessFile file = new RandomAccessFile(apk, "rw")) {
            // setLength gives the file exactly apkBytes bytes, so the size read from sourceDir
            // matches; for example, 1_048_576 bytes is 1 MB.
            file.setLength(apkBytes);
        }
        // Both the file's time and firstInstallTime get installTime, so any date taken from either
        // shows the same day.
        apk.setLastModified(installTime);
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = packageName;
        packageInfo.firstInstallTime = installTime;
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = packageName;
        // loadLabel returns nonLocalizedLabel when it is set, so no string resource is needed for
        // the name.
        packageInfo.applicationInfo.nonLocalizedLabel = label;
        packageInfo.applicationInfo.sourceDir = apk.getPath();
        packageInfo.applicationInfo.flags = system ? ApplicationInfo.FLAG_SYSTEM : 0;
        packageManager().installPackage(packageInfo);
        // remove() rebuilds this same package + ".Main" name, so the two must stay in step.
        ComponentName launcher = new ComponentName(packageName, packageName + ".Main");
        packageManager().addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        // Without the MAIN/LAUNCHER filter the package is installed, but no launcher query returns
        // it.
        packageManager().addIntentFilterForActivity(launcher, filter);
    }

    /** Uninstalls an app and sends the system's package-removed broadcast. */
    static void remove(String packageName) {
        packageManager().removeActivity(new ComponentName(packageName, packageName + ".Main"));
        packageManager().removePackage(packageName);
        RuntimeEnvironment.getApplication().sendBroadcast(
                new Intent(Intent.ACTION_PACKAGE_REMOVED, Uri.parse("package:" + packageName)));
        // Broadcast delivery is queued on the main looper, so idle() makes receivers run before
        // remove returns.
        idle();
    }

    /** Starts MainActivity as the launcher does and runs its loading task to its end. */
    static MainActivity launch() {
        // Runs AsyncTask work on the calling thread. It must be set before the activity starts its
        // loading task, or that task would go to a background executor.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs what the launch posted to the main looper, such as the task's completion and the
        // ads initialization callback.
        idle();
        return activity;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks an item of the toolbar's options menu, as a user's tap does. */
    static void menu(MainActivity activity, int itemId) {
        Toolbar toolbar = activity.findViewById(R.id.toolBar);
        MenuItem item = toolbar.getMenu().findItem(itemId);
        if (item == null) {
            throw new IllegalArgumentException("no menu item " + itemId);
        }
        // Calls the activity's handler directly, so no click passes through the toolbar view.
        activity.onOptionsItemSelected(item);
        idle();
    }

    /** Each shown row's texts, joined with " | ", in the list's order; none while the list is hidden. */
    static List<String> rows(MainActivity activity) {
        RecyclerView recyclerView = activity.findViewById(R.id.recyclerView);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        List<String> rows = new ArrayList<>();
        // Checking visibility in the loop condition gives an empty result for a hidden list even
        // when the adapter still holds items.
        for (int i = 0; recyclerView.getVisibility() == View.VISIBLE && i < adapter.getItemCount(); i++) {
            // Each row is created and bound afresh through the adapter's public wrappers, without
            // layout, so rows off screen are read too.
            RecyclerView.ViewHolder holder = adapter.createViewHolder(recyclerView, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            List<String> texts = new ArrayList<>();
            for (int id : new int[]{R.id.appNameTv, R.id.packageNameTv, R.id.appSizeTv, R.id.installDateTv, R.id.updateDateTv}) {
                texts.add(((TextView) holder.itemView.findViewById(id)).getText().toString());
            }
            rows.add(String.join(" | ", texts));
        }
        return rows;
    }

    static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
