/*
 * Checks folder browsing from the launcher start: each test builds folders under the temp folder,
 * taps down to one through AppTest's helpers and then checks the action bar label, the names the
 * grid lists and the read state of the NEF items. The tests cover the order of a listing, the
 * limit of five read files, going up with '...' and with Back, and paging once a folder holds more
 * than a hundred entries.
 */
package com.zalmevo.nefthumbnailerdemo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.zalmevo.thumbnailer.io.items.NEFItem;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs 2-4: browsing folders of NEF files, going up, pages. */
public class BrowseTest extends AppTest {

    @Test
    public void browseListsFoldersThenNefFilesAndReadsTheFirstFive() throws Exception {
        // Both display settings are on, so each NEF cell shows a date line and a capture line
        // under its name.
        prefs("pref_showdate", true, "pref_showcaptureinfo", true);
        File dir = folder("browse", "f.nef", "b.NEF", "A.nef", "c.nef", "e.nef", "d.nef");
        new File(dir, "beta").mkdir();
        new File(dir, "Alpha").mkdir();
        // x.jpg does not appear in the listing expected below, which holds only the up entry,
        // folders and NEF files.
        new File(dir, "x.jpg").createNewFile();
        start();
        open(dir);

        assertEquals(dir.getCanonicalPath(), label());
        // '...' comes first, then the folders, then the NEF files, each group ordered ignoring
        // case, so A.nef comes before b.NEF.
        assertEquals(Arrays.asList("...", "Alpha", "beta", "A.nef", "b.NEF", "c.nef", "d.nef", "e.nef", "f.nef"), names());
        for (String n : Arrays.asList("A.nef", "b.NEF", "c.nef", "d.nef", "e.nef")) {
            NEFItem nef = (NEFItem) item(n);
            assertTrue(n, nef.isRead());
            assertEquals(160, nef.GetThumbnail().getWidth());
        }
        // Child 3 is A.nef's cell, after '...', Alpha and beta; its date and exposure line are
        // built from the values NefFile writes.
        List<String> shown = texts(grid().getChildAt(3));
        assertEquals(Arrays.asList("A.nef", "05.03.2012 14:22:10", "1/250 @ f/5.6, ISO 200"), shown);
        ImageView thumb = (ImageView) grid().getChildAt(3).findViewById(R.id.imgFileItem_med_Image);
        // The cell's image view holds the item's own thumbnail bitmap.
        assertSame(item("A.nef").GetThumbnail(), ((BitmapDrawable) thumb.getDrawable()).getBitmap());

        // the lite limit: the sixth file stays unread and a tap does nothing
        tap("f.nef");
        assertFalse(((NEFItem) item("f.nef")).isRead());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void aFolderDeletedAfterListingBringsTheRootsBack() throws Exception {
        File dir = folder("outer");
        File gone = new File(dir, "gone");
        gone.mkdir();
        start();
        open(dir);
        // The folder is deleted after the listing was built, so the tap hits an entry whose folder
        // no longer exists.
        gone.delete();
        tap("gone");
        assertEquals("/", label());
    }

    @Test
    public void upGoesToTheParentWithTheFolderJustLeftInView() throws Exception {
        File dir = folder("up");
        for (int i = 0; i < 60; i++)
            new File(dir, String.format("d%02d", i)).mkdir();
        start();
        open(dir);
        // Going into d55 and back up with '...' shows the parent again, scrolled so that d55 lies
        // between the first and last visible positions.
        tap("d55");
        tap("...");
        assertEquals(dir.getCanonicalPath(), label());
        int pos = names().indexOf("d55");
        assertTrue(grid().getFirstVisiblePosition() <= pos && pos <= grid().getLastVisiblePosition());

        back();
        assertEquals(tmp.getRoot().getCanonicalPath(), label());
        // Back walks up one folder at a time; at '/' the listing holds the first segment of the
        // temp path, and one more Back finishes the activity.
        while (!label().equals("/"))
            back();
        assertTrue(names().contains(tmp.getRoot().getCanonicalPath().split("/")[1]));
        back();
        assertTrue(app.isFinishing());
    }

    @Test
    public void overHundredEntriesShowHundredAPage() throws Exception {
        File dir = folder("pages");
        for (int i = 0; i < 150; i++)
            new File(dir, String.format("d%03d", i)).mkdir();
        start();
        open(dir);
        List<String> page = names();
        // '...' plus the 99 folders d000 to d098 make 100 entries, and '>>' comes after them as
        // the 101st.
        assertEquals(101, page.size());
        assertEquals("...", page.get(0));
        assertEquals("d098", page.get(99));
        assertEquals(">>", page.get(100));

        tap(">>");
        page = names();
        // Page two holds '<<' and then the remaining 51 folders, d099 to d149, so 52 entries.
        assertEquals(52, page.size());
        assertEquals(Arrays.asList("<<", "d099"), page.subList(0, 2));
        assertEquals("d149", page.get(51));

        tap("<<");
        assertEquals("...", names().get(0));
    }
}
