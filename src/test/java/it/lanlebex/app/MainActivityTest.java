/*
 * Robolectric tests that drive MainActivity against a Python stub site, started once for the whole
 * class. The first line the stub prints is taken as its port and published in the canale.site
 * system property. Tests run in name order, so unreachableSiteShowsToast, which kills the shared
 * stub, runs last. Helpers poll in rounds that sleep and then drain the main looper, so results
 * posted by background loads get applied.
 */
package it.lanlebex.app;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainActivityTest {
    private static final List<String> BREAKING = asList("Allerta meteo", "Incidente sulla statale", "Sagra dell'uva & del vino");
    private static Process site;
    /**
     * A fresh activity per test instance, already through setup, so each test starts with its own
     * first load in flight.
     */
    private final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    private final ListView list = (ListView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);

    @BeforeClass
    public static void startSite() throws Exception {
        site = new ProcessBuilder("python3", "stubs/canale_locale.py", "0").start();
        // Blocks until the stub writes its first line.
        System.setProperty("canale.site", "http://localhost:" + new Scanner(site.getInputStream()).nextLine());
    }

    @AfterClass
    public static void stopSite() {
        site.destroy();
    }

    @Test
    public void breakingNewsListedOnStart() throws Exception {
        assertEquals(BREAKING, titles(3));
        assertEquals(View.VISIBLE, more().getVisibility());
    }

    @Test
    public void moreVideosAppendsNextPage() throws Exception {
        titles(3);
        more().performClick();
        assertEquals("Sciopero dei trasporti", titles(4).get(3));
        assertEquals(View.GONE, more().getVisibility());
    }

    @Test
    public void onDemandReplacesList() throws Exception {
        titles(3);
        more().performClick();
        Menu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        // Item 1 is "On demand"; the page loaded earlier by the click must not remain.
        activity.onOptionsItemSelected(menu.getItem(1));
        assertEquals(asList("Il talk del lunedì", "Filmato Canale Locale"), titles(2));
        activity.onOptionsItemSelected(menu.getItem(0));
        assertEquals(BREAKING, titles(3));
    }

    @Test
    public void unreachableSiteShowsToast() throws Exception {
        titles(3);
        site.destroy();
        // Waiting for exit ensures the click's request meets a closed port instead of racing the
        // shutdown.
        site.waitFor();
        more().performClick();
        // Up to 200 rounds of about 50 ms wait for the failing load's toast.
        for (int i = 0; i < 200 && ShadowToast.getLatestToast() == null; i++) idle();
        assertEquals("Connection refused", ShadowToast.getTextOfLatestToast());
    }

    private List<String> titles(int count) throws InterruptedException {
        List<String> titles = new ArrayList<>();
        // Gives up after 200 rounds and returns whatever was collected, so a short list shows up
        // as an assertion failure.
        for (int i = 0; i < 200 && titles.size() < count; i++) {
            idle();
            titles.clear();
            // The last adapter position is the footer button, so it is excluded from the titles.
            for (int j = 0; j < list.getAdapter().getCount() - 1; j++) titles.add((String) list.getAdapter().getItem(j));
        }
        return titles;
    }

    private View more() {
        // The footer added by onCreate occupies the last position of the ListView's adapter.
        return list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
    }

    private static void idle() throws InterruptedException {
        Thread.sleep(50);
        shadowOf(Looper.getMainLooper()).idle();
    }
}
