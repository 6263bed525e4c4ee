/*
 * Lists the device's launchable apps in a scrolling list, with filters for system apps, user apps,
 * all apps, or apps found in a bundled JSON list, plus a name search and sorting by name or size.
 * onCreate parses the bundled list into chinaAppList and then starts LoadInfo, which builds
 * AppDetail entries on a background thread, filters them by showAppType, and stores a copy in
 * searchList. When loading finishes, the search box is cleared, and that text change rebuilds the
 * adapter from searchList, so every visible list passes through the TextWatcher. Menu choices
 * either change showAppType and reload, or sort searchList in place and re-set the search text to
 * redraw. A package-removed receiver also reloads, and an interstitial ad is requested once ads
 * initialization completes.
 */
package com.ad.apkcreator;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {
    private RecyclerView recyclerView;
    private TextView countTv;
    private TextView filterStatusTv;
    private EditText searchEt;
    private TextView noResultTv;
    /**
     * The last loaded list. Search filtering reads it, and the sort menu items reorder it in
     * place. It is assigned from LoadInfo's background thread and read on the main thread.
     */
    private ArrayList<AppDetail> searchList;
    /**
     * Entries from the raw JSON resource, each with an app name and a package name. An installed
     * app is tagged only when both its label and its package match one entry, ignoring case.
     */
    private ArrayList<AppDetail> chinaAppList;
    private InterstitialAd mInterstitialAd;
    /**
     * Filtering happens while loading, so changing this value takes effect only after a new
     * LoadInfo runs. showAppCount also reads it to build the status label.
     */
    int showAppType = -1;//0: system App; 1: user App; -1: all App; 2: Chinese App

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        Toolbar toolbar = findViewById(R.id.toolBar);
        setSupportActionBar(toolbar);

        // The interstitial request is made only from this completion callback, never directly from
        // onCreate.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {
                requestNewInterstitial();
            }
        });

        recyclerView = findViewById(R.id.recyclerView);
        noResultTv = findViewById(R.id.noResultTv);
        countTv = findViewById(R.id.countTv);
        filterStatusTv = findViewById(R.id.filterStatusTv);
        searchEt = findViewById(R.id.searchEt);

        hideKeyBoard();

        // This is parsed synchronously before LoadInfo starts, because getInstalledApplication
        // reads chinaAppList while matching entries.
        chinaAppList = parseJsonFile();

        LoadInfo loadInfo = new LoadInfo();
        loadInfo.execute();

        searchEt.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The match is a case-insensitive substring test against searchList. For example,
                // "MAP" matches "Maps". An empty query matches every entry, which is how clearing
                // the box shows the full list. Before the first load, searchList is null, so an
                // empty list is shown and the no-result view appears.
                String search = searchEt.getText().toString();
                if (search != null) {
                    ArrayList<AppDetail> subList = new ArrayList<>();
                    if (searchList != null) {
                        for (int i = 0; i < searchList.size(); i++) {
                            if (searchList.get(i).getAppName().toLowerCase().contains(search.toLowerCase())) {
                                subList.add(searchList.get(i));
                            }
                        }
                    }
                    setAppAdapter(subList);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        try {
            // Reload the app list whenever a package is removed
            uninstallReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Each removal broadcast starts a fresh load that reapplies the current
                    // showAppType. An intent without a data URI makes requireNonNull throw before
                    // the reload starts.
                    if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.KITKAT){

                        Objects.requireNonNull(intent.getData()).getEncodedSchemeSpecificPart();

                        LoadInfo loadInfo = new LoadInfo();
                        loadInfo.execute();

                    }

                }

            };
            // ACTION_PACKAGE_REMOVED broadcasts carry a package: URI, so the filter must declare
            // the "package" scheme to match them.
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addDataScheme("package");
            registerReceiver(uninstallReceiver, intentFilter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Kept as a field so that onDestroy can unregister the same instance that onCreate registered.
     */
    private BroadcastReceiver uninstallReceiver;

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering a receiver that was never registered throws IllegalArgumentException, for
        // example if registration failed in onCreate. That exception is caught here.
        try {
            unregisterReceiver(uninstallReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Reads the whole raw resource as UTF-8 text in 1024-character chunks into a StringWriter. If
     * a read fails, it returns whatever was read before the failure, which may be an empty string.
     */
    public String loadJSONFromRaw() {
        InputStream is = getResources().openRawResource(R.raw.apps);
        Writer writer = new StringWriter();

        final int bufferSize = 1024;

        char[] buffer = new char[bufferSize];

        try {
            Reader reader = new BufferedReader(
                    new InputStreamReader(is, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
            is.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return writer.toString();
    }

    /**
     * Each array element must have the string fields a_name and p_name. Bad JSON or a missing
     * field stops parsing and returns only the entries added before the failure. An empty list
     * means no installed app gets tagged.
     */
    private ArrayList<AppDetail> parseJsonFile() {
        ArrayList<AppDetail> appDetails = new ArrayList<>();
        try {
            JSONArray jsonArray = new JSONArray(loadJSONFromRaw());
            for (int i = 0; i < jsonArray.length(); i++) {
                AppDetail appDetail = new AppDetail();
                JSONObject object = jsonArray.getJSONObject(i);
                appDetail.setAppName(object.getString("a_name"));
                appDetail.setPackageName(object.getString("p_name"));
                appDetails.add(appDetail);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return appDetails;
    }

    private void hideKeyBoard() {
        // Keeps the soft keyboard closed when the window opens, even though the search box is on
        // screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The name and size sorts reorder searchList in place. Setting the search box to its own
        // text then fires onTextChanged, which re-filters the reordered list so the current query
        // stays applied.
        switch (item.getItemId()) {
            case R.id.byName:
                sortByName(searchList);
                searchEt.setText(searchEt.getText().toString());
                break;
            case R.id.bySize:
                sortBySize(searchList);
                searchEt.setText(searchEt.getText().toString());
                break;

            case R.id.shareApp:
                try{
                    // Opens a chooser for plain-text sharing of the app name and a store link. Any
                    // failure to start it is ignored.
                    Intent sendIntent = new Intent(Intent.ACTION_SEND);
                    sendIntent.setType("text/plain");
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                    String text = getString(R.string.app_name) + "\n\n";
                    text = text + "https://play.google.com/store/apps/details?id=com.example.toolbox";
                    sendIntent.putExtra(Intent.EXTRA_TEXT, text);
                    startActivity(Intent.createChooser(sendIntent, "choose one"));
                }catch (Exception e){

                }
                break;

            case R.id.systemApp:
                // Each filter item reloads only when it actually changes showAppType. Choosing the
                // filter already in use does nothing.
                if (showAppType != 0) {
                    showAppType = 0;
                    LoadInfo loadInfo = new LoadInfo();
                    loadInfo.execute();
                }
                break;

            case R.id.userApp:
                if (showAppType != 1) {
                    showAppType = 1;
                    LoadInfo loadInfo = new LoadInfo();
                    loadInfo.execute();
                }
                break;

            case R.id.allChineseApp:
                if (showAppType != 2) {
                    showAppType = 2;
                    LoadInfo loadInfo = new LoadInfo();
                    loadInfo.execute();
                }
                break;

            case R.id.allApp:
                if (showAppType != -1) {
                    showAppType = -1;
                    LoadInfo loadInfo = new LoadInfo();
                    loadInfo.execute();
                }
                break;

        }
        return true;
    }

    /**
     * Only launcher activities are queried, so apps without a launcher entry never appear. For
     * each entry this loads a label, an icon, two dates and an APK size, which is why it runs from
     * doInBackground. The result is always sorted by name before it is returned.
     */
    ArrayList<AppDetail> getInstalledApplication() {
        PackageManager pm = getPackageManager();
        Intent main = new Intent(Intent.ACTION_MAIN, null);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> pkgAppsList = pm.queryIntentActivities(main, PackageManager.GET_META_DATA);

        ArrayList<AppDetail> apps = new ArrayList<>();

        for (ResolveInfo ri : pkgAppsList) {

            AppDetail appDetail = new AppDetail();

            String pName = ri.activityInfo.packageName;

            appDetail.setPackageName(pName);
            // Skip this app itself
            if (!pName.equalsIgnoreCase("com.example.toolbox")) {
                String appName = ri.loadLabel(getPackageManager()).toString();

                appDetail.setAppName(appName);

                // Appends " : China" only when the label and the package both match the same list
                // entry. For example, an app labelled "Foo" with package "a.b" is tagged only if
                // one entry holds both "foo" and "a.b" in any case.
                for (int i = 0; i < chinaAppList.size(); i++) {
                    if (appName.equalsIgnoreCase(chinaAppList.get(i).getAppName())) {

                        if (pName.equalsIgnoreCase(chinaAppList.get(i).getPackageName())) {
                            appDetail.setAppName(appName + " : China");
                            break;
                        }
                    }
                }

                Drawable icon = ri.loadIcon(pm);
                appDetail.setAppIcon(icon);
                appDetail.setInstallDate(getInstallDate(pm, pName));
                appDetail.setUpdateDate(lastModifiedDate(pm, pName));

                // If the lookup fails, the error is only logged and the size setter is not called
                // for this entry.
                try {
                    ApplicationInfo applicationInfo = pm.getApplicationInfo(pName, 0);
                    appDetail.setAppSize(getAppSize(applicationInfo));
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // System apps are those with FLAG_SYSTEM set. Type 2 keeps entries whose label,
                // after tagging, contains "china" in any case. That includes every tagged entry,
                // such as "Foo : China", and also any app whose own label contains that word.
                if (showAppType == 0 && isSystemPackage(ri)) {
                    apps.add(appDetail);
                } else if (showAppType == 1 && !isSystemPackage(ri)) {
                    apps.add(appDetail);
                } else if (showAppType == -1) {
                    apps.add(appDetail);
                } else {
                    if (showAppType == 2) {
                        if (appDetail.getAppName().toLowerCase().contains("china")) {
                            apps.add(appDetail);
                        }
                    }
                }
            }
        }

        sortByName(apps);

        return apps;
    }

    /**
     * Sorts the given list in place and returns the same list. The comparison ignores case, so
     * "apple" comes before "Banana".
     */
    private ArrayList<AppDetail> sortByName(ArrayList<AppDetail> searchList) {
        Collections.sort(searchList, new Comparator<AppDetail>() {
            @Override
            public int compare(AppDetail lhs, AppDetail rhs) {
                return lhs.getAppName().compareToIgnoreCase(rhs.getAppName());
            }
        });
        return searchList;
    }

    /**
     * Sorts in place by ascending MB size, smallest first. Collections.sort is stable, so entries
     * of equal size keep their name order.
     */
    private ArrayList<AppDetail> sortBySize(ArrayList<AppDetail> searchList) {
        Collections.sort(searchList, new Comparator<AppDetail>() {
            @Override
            public int compare(AppDetail o1, AppDetail o2) {
                return Float.compare(o1.getAppSize(), o2.getAppSize());
            }
        });

        return searchList;
    }

    /**
     * If the package lookup fails, the time stays 0, so the result is the epoch day in the default
     * time zone, for example 01/Jan/1970 in UTC. Month names follow the default locale.
     */
    private String getInstallDate(PackageManager packageManager, String packageName) {
        long installTime = 0L;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            installTime = packageInfo.firstInstallTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
        return formatter.format(new Date(installTime));
    }

    /**
     * Uses the APK file's modification time as the update date. File.lastModified returns 0 for a
     * missing file, which gives the same epoch date as a failed lookup.
     */
    private String lastModifiedDate(PackageManager packageManager, String packageName) {
        long lastModifiedTime = 0L;
        try {
            ApplicationInfo app = packageManager.getApplicationInfo(packageName, 0);
            lastModifiedTime = new File(app.sourceDir).lastModified();
        } catch (Exception e) {
            e.printStackTrace();
        }
        SimpleDateFormat formatter = new SimpleDateFormat("dd/MMM/yyyy");
        return formatter.format(new Date(lastModifiedTime));
    }

    // Returns the APK size in MB, rounded to two decimals
    private float getAppSize(ApplicationInfo applicationInfo) {
        float fileSize = 0.0f;
        try (FileInputStream fis = new FileInputStream(applicationInfo.sourceDir)) {
            // The integer division truncates to whole KB before converting to MB. For example,
            // 5,000,000 bytes becomes 4882 KB, then about 4.7676 MB, which rounds to 4.77. Any
            // failure returns 0.
            long sizeSourceDir = fis.getChannel().size();
            long sizeSourceDirInKb = sizeSourceDir / 1024;
            float sizeSourceDirInMb = sizeSourceDirInKb / 1024.00f;
            fileSize = new BigDecimal(sizeSourceDirInMb).setScale(2, RoundingMode.HALF_EVEN).floatValue();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fileSize;
    }

    /**
     * Passes each element through AppDetail.clone into a new list. An exception during the copy
     * returns the entries copied so far. A null input returns null, because size() throws before
     * the list is created.
     */
    private ArrayList<AppDetail> cloneList(ArrayList<AppDetail> appDetails) {
        ArrayList<AppDetail> clone = null;
        try {
            clone = new ArrayList<AppDetail>(appDetails.size());
            for (AppDetail appDetail : appDetails) clone.add((AppDetail) appDetail.clone());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return clone;
    }

    /**
     * Builds a new adapter and layout manager on every call. A null or empty list hides the
     * RecyclerView, shows the no-result view, and reports a count of 0.
     */
    private void setAppAdapter(ArrayList<AppDetail> appDetails) {
        if (appDetails != null && appDetails.size() > 0) {
            recyclerView.setVisibility(View.VISIBLE);
            noResultTv.setVisibility(View.GONE);
            AppAdapter adapter = new AppAdapter(MainActivity.this, appDetails);
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(MainActivity.this);
            linearLayoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recyclerView.setLayoutManager(linearLayoutManager);
            recyclerView.setAdapter(adapter);

            showAppCount(appDetails.size());

        } else {
            recyclerView.setVisibility(View.GONE);
            noResultTv.setVisibility(View.VISIBLE);

            showAppCount(0);
        }
    }

    private boolean isSystemPackage(ResolveInfo ri) {
        return ((ri.activityInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
    }

    /**
     * The ad is shown as soon as it loads. On failure the field is cleared, and this method does
     * not request another ad.
     */
    private void requestNewInterstitial() {
        AdRequest adRequest = new AdRequest.Builder().build();
        InterstitialAd.load(this, getString(R.string.ad_mob_interstitial_id_home),
                adRequest, new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(@NonNull InterstitialAd interstitialAd) {
                        mInterstitialAd = interstitialAd;
                        mInterstitialAd.show(MainActivity.this);
                    }

                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                        mInterstitialAd = null;
                    }
                });
    }

    /**
     * Both labels reflect showAppType at display time. For example, a count of 12 with type 1
     * gives "Count : 12" and "Showing User Apps".
     */
    private void showAppCount(int count) {
        countTv.setText("Count : " + count);
        String filterStatus = "Showing ";
        if (showAppType == 0) {
            filterStatus = filterStatus + "System Apps";
        } else if (showAppType == 1) {
            filterStatus = filterStatus + "User Apps";
        } else if (showAppType == -1) {
            filterStatus = filterStatus + "All Apps";
        } else if (showAppType == 2) {
            filterStatus = filterStatus + "Chinese Apps";
        }

        filterStatusTv.setText(filterStatus);
    }

    /**
     * The task's result string is always null. The data travels through its appDetails field and
     * the activity's searchList instead. Menu items and the removal broadcast can start several
     * tasks, and each one overwrites searchList when it runs.
     */
    private class LoadInfo extends AsyncTask<String, Void, String> {
        private ProgressDialog progressDialog;
        private ArrayList<AppDetail> appDetails;

        @Override
        protected void onPreExecute() {
            // A modal, non-cancelable dialog blocks interaction until onPostExecute dismisses it.
            progressDialog = new ProgressDialog(MainActivity.this);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        }

        @Override
        protected String doInBackground(String... strings) {
            try {
                // searchList receives a copy rather than appDetails itself. If loading throws,
                // appDetails stays null.
                appDetails = getInstalledApplication();
                searchList = cloneList(appDetails);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String s) {

            // Checking isShowing avoids dismissing a dialog that is no longer displayed.
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }
            // After a failed load, the search text and the current list are left unchanged.
            if (appDetails != null) {
                // Clearing the search text triggers the list refresh
                searchEt.setText("");
            }
        }
    }
}
