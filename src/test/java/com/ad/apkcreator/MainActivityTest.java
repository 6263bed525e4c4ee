/*
 * Drives MainActivity under Robolectric through Phone. setUp installs five apps with one fixed
 * install time, then launches, so the loading task has finished before any test starts. Each test
 * acts through the search box, the toolbar menu or an uninstall. It then reads the shown rows,
 * whose first field is the name, along with the count, filter and no-result labels.
 */
package com.ad.apkcreator;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;

import java.util.Arrays;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        // GregorianCalendar months start at 0, so this is 15 January 2024, which rows show as
        // 15/Jan/2024.
        long installTime = new GregorianCalendar(2024, 0, 15).getTimeInMillis();
        // The third argument sets the system flag: clock and Maps are system apps and the other
        // three are user apps, which is what the System and User filters below split on.
        Phone.install("Notes", "com.example.notes", false, 5_000_000, installTime);
        Phone.install("clock", "com.android.deskclock", true, 1_048_576, installTime);
        Phone.install("Maps", "com.example.maps", true, 20_000_000, installTime);
        // Listed in apps.json as WeChat / com.tencent.mm
        Phone.install("wechat", "COM.TENCENT.MM", false, 3_000_000, installTime);
        // Listed as TikTok, but under another package
        Phone.install("TikTok", "com.example.tiktok", false, 8_000_000, installTime);
        activity = Phone.launch();
    }

    private List<String> names() {
        // Splits each row at its literal " | " separators and keeps the first field, the shown
        // name, including any " : China" tag.
        return Phone.rows(activity).stream().map(row -> row.split(" \\| ")[0]).collect(Collectors.toList());
    }

    private String text(int id) {
        return Phone.text(activity, id);
    }

    private void search(String text) {
        ((EditText) activity.findViewById(R.id.searchEt)).setText(text);
    }

    @Test
    public void listsLauncherAppsByNameWithTheirDetails() {
        // Names sort ignoring case, so clock comes before Maps. Only the app whose package matches
        // com.tencent.mm in any case is tagged; the TikTok label under another package is not.
        assertEquals(Arrays.asList("clock", "Maps", "Notes", "TikTok", "wechat : China"), names());
        // Row 2 is Notes: 5,000,000 / 1,048,576 = 4.768 MB, which shows as 4.77.
        assertEquals("Notes | com.example.notes | Size : 4.77 MB | Installed : 15/Jan/2024 | Updated : 15/Jan/2024",
                Phone.rows(activity).get(2));
        assertEquals("Count : 5", text(R.id.countTv));
        assertEquals("Showing All Apps", text(R.id.filterStatusTv));
        assertEquals(View.GONE, activity.findViewById(R.id.noResultTv).getVisibility());
        // The latest dialog is one shown during launch; it has been dismissed by the time launch
        // returns.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The app's own launcher entry is there to be skipped
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // The five apps from setUp plus that entry make six launcher matches against five rows.
        assertEquals(6, activity.getPackageManager().queryIntentActivities(launcher, 0).size());
    }

    @Test
    public void tagsListedChineseAppsAndFiltersThem() {
        assertEquals("wechat : China", names().get(4));
        assertEquals("TikTok", names().get(3));
        Phone.menu(activity, R.id.allChineseApp);
        assertEquals(Arrays.asList("wechat : China"), names());
        assertEquals("Showing Chinese Apps", text(R.id.filterStatusTv));
    }

    @Test
    public void searchKeepsMatchingNamesInAnyCase() {
        search("CHAT");
        assertEquals(Arrays.asList("wechat : China"), names());
        assertEquals("Count : 1", text(R.id.countTv));
        search("zzz");
        // With no match the list is hidden, so Phone.rows returns nothing and the no-result text
        // takes its place.
        assertEquals(View.GONE, activity.findViewById(R.id.recyclerView).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.noResultTv).getVisibility());
        assertEquals("Count : 0", text(R.id.countTv));
    }

    @Test
    public void sortsBySizeAndByNameKeepingTheSearch() {
        search("a");
        Phone.menu(activity, R.id.bySize);
        // Search "a" keeps Maps and wechat. By size, wechat at 3,000,000 bytes comes before Maps
        // at 20,000,000, so the order is smallest first, and the search text stays.
        assertEquals(Arrays.asList("wechat : China", "Maps"), names());
        assertEquals("a", text(R.id.searchEt));
        Phone.menu(activity, R.id.byName);
        assertEquals(Arrays.asList("Maps", "wechat : China"), names());
    }

    @Test
    public void filtersReloadTheListAndNameThemselves() {
        Phone.menu(activity, R.id.systemApp);
        assertEquals(Arrays.asList("clock", "Maps"), names());
        assertEquals("Showing System Apps", text(R.id.filterStatusTv));
        Phone.menu(activity, R.id.userApp);
        assertEquals(Arrays.asList("Notes", "TikTok", "wechat : China"), names());
        assertEquals("Showing User Apps", text(R.id.filterStatusTv));
        Phone.menu(activity, R.id.allApp);
        assertEquals(5, names().size());
        assertEquals("Showing All Apps", text(R.id.filterStatusTv));
        // The filter already shown does not reload, which would clear the search
        search("no");
        Phone.menu(activity, R.id.allApp);
        assertEquals("no", text(R.id.searchEt));
        // Only Notes contains "no" in any case, so a single row shows the filtered list was kept
        // as well as the text.
        assertEquals(Arrays.asList("Notes"), names());
    }

    @Test
    public void sharesTheStoreLinkThroughAChooser() {
        Phone.menu(activity, R.id.shareApp);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the ACTION_SEND intent in EXTRA_INTENT, so the share details are
        // read from that inner intent.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertEquals("App List", send.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("App List\n\nhttps://play.google.com/store/apps/details?id=com.example.toolbox",
                send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void reloadsWhenAnAppIsUninstalled() {
        // Phone.remove sends the package-removed broadcast and idles the looper, so the activity's
        // reload has already run when the rows are read.
        Phone.remove("com.example.maps");
        assertEquals(Arrays.asList("clock", "Notes", "TikTok", "wechat : China"), names());
        assertEquals("Count : 4", text(R.id.countTv));
    }

    @Test
    public void showsTheLoadedInterstitialOnce() {
        // InterstitialAd.show raises this toast naming the unit id, so a count of one means the
        // home interstitial was shown once during launch.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Interstitial ad: " + activity.getString(R.string.ad_mob_interstitial_id_home),
                ShadowToast.getTextOfLatestToast());
    }
}
