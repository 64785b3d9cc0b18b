/*
 * Checks the three options-menu entries that lead away from the grid: item 3 starts the
 * Preferences screen for a result, item 1 shows the About dialog and item 2 quits. The settings
 * test flips two checkboxes on the real preference screen and then hands a result back to the grid
 * activity, which must show the new values on its current cells.
 */
package com.zalmevo.nefthumbnailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.widget.ListView;
import android.webkit.WebView;

import java.io.File;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/** Jobs 8-10: Preferences, About and Quit from the options menu. */
public class MenuTest extends AppTest {

    @Test
    public void preferencesChangedFromTheMenuShowOnTheCurrentItems() throws Exception {
        File dir = folder("prefs", "a.nef");
        start();
        open(dir);
        // With the default settings a cell shows only the file name.
        assertEquals(Arrays.asList("a.nef"), texts(grid().getChildAt(1)));

        menu(3);
        ShadowActivity.IntentForResult started = shadowOf(app).getNextStartedActivityForResult();
        // The settings screen is started for a result with request code 2102; the test builds that
        // activity from the same intent.
        assertEquals(2102, started.requestCode);
        Preferences prefs = Robolectric.buildActivity(Preferences.class, started.intent).setup().get();
        assertTrue(prefs.findPreference("pref_savetopath") instanceof EditTextPreference);
        ListView list = prefs.getListView();
        for (String key : new String[] {"pref_showdate", "pref_showcaptureinfo"}) {
            CheckBoxPreference box = (CheckBoxPreference) prefs.findPreference(key);
            int pos = 0;
            // Each checkbox's row is found in the preference list by identity and clicked, which
            // stores it as checked.
            while (list.getAdapter().getItem(pos) != box)
                pos++;
            list.performItemClick(null, pos, pos);
            assertTrue(box.isChecked());
        }
        prefs.finish();
        // Even a cancelled result makes the grid show the date and the capture line on the cells
        // it already lists.
        shadowOf(app).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        settle();

        assertEquals(Arrays.asList("a.nef", "05.03.2012 14:22:10", "1/250 @ f/5.6, ISO 200"), texts(grid().getChildAt(1)));
    }

    @Test
    public void aboutShowsVersionHelpPageAndCredits() throws Exception {
        start();
        menu(1);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(texts(about.getWindow().getDecorView()).containsAll(Arrays.asList("Version 1.0", app.getString(R.string.app_credits))));
        WebView help = (WebView) about.findViewById(R.id.webView6);
        assertEquals("file:///android_res/raw/help_nef_en.html", shadowOf(help).getLastLoadedUrl());
        assertEquals(R.raw.help_nef_en, app.getResources().getIdentifier("help_nef_en", "raw", app.getPackageName()));
    }

    @Test
    public void quitClosesTheAppAndEmptiesTheCacheOnlyWhenSet() throws Exception {
        // Runs the quit twice, first with cache clearing off and then on, each round with a fresh
        // activity and a new empty file in the external cache.
        for (boolean clear : new boolean[] {false, true}) {
            prefs("pref_clearcache", clear);
            start();
            File cached = new File(app.getExternalCacheDir(), "x.s.jp_");
            cached.createNewFile();
            menu(2);
            assertTrue(app.isFinishing());
            controller.pause().stop().destroy();
            // The cache is checked once the activity is fully destroyed; the file survives only
            // when clearing is off.
            assertEquals(!clear, cached.exists());
        }
    }
}
