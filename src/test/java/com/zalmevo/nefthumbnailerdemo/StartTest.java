/*
 * Drives the start screen through the activity: the first start must list every folder under "/"
 * in case-insensitive order and show the changelog dialog once. After the activity is destroyed
 * and started again, no further dialog may appear.
 */
package com.zalmevo.nefthumbnailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;

import com.zalmevo.thumbnailer.io.items.FileItemType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Job 1: the start screen. */
public class StartTest extends AppTest {

    @Test
    public void startShowsEveryFolderUnderRootAndTheChangelogOnce() throws Exception {
        start();

        assertEquals("/", label());
        List<String> roots = new ArrayList<String>();
        // The expected list comes from the real filesystem and keeps directories only.
        for (File f : new File("/").listFiles())
            if (f.isDirectory())
                roots.add(f.getName());
        roots.sort(String.CASE_INSENSITIVE_ORDER);
        assertEquals(roots, names());
        assertEquals(FileItemType.ROOT, item(0).GetType());

        AlertDialog changelog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(changelog.isShowing());
        assertTrue(texts(changelog.getWindow().getDecorView()).contains(app.getString(R.string.lbl_version_changes)));
        // Exactly one dialog may be shown on the first start.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
        changelog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

        controller.pause().stop().destroy();
        start();
        // The shown-dialog count stays at 1, so the second start must show no dialog.
        assertEquals("no changelog on the second start", 1, ShadowDialog.getShownDialogs().size());
    }
}
