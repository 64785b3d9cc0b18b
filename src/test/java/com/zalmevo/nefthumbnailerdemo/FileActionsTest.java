/*
 * Exercises the actions on a folder of three NEF files, with the save and backup folders stored in
 * the settings before start. Options-menu item 5 turns multiselect on and off, taps select items,
 * and the other menu items then act on the selected files; the long-press context menu does the
 * same for one file. Each result is checked on disk, in the latest toast, in the chooser intent
 * the app starts or in the grid's new listing.
 */
package com.zalmevo.nefthumbnailerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.NEFItem;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: multiselect and the context menu, with delete, save, send and backup. */
public class FileActionsTest extends AppTest {

    private File dir, save, backup;

    /**
     * Creates the save and backup folders, stores them with a trailing slash and then browses to
     * a.nef, b.nef and c.nef; askPaths decides whether a path dialog comes up before a save or a
     * backup.
     */
    private void open(boolean askPaths) throws Exception {
        save = tmp.newFolder("save");
        backup = tmp.newFolder("backup");
        prefs("pref_savetopath", save.getPath() + "/", "pref_backuppath", backup.getPath() + "/",
                "pref_showsavetopath", askPaths, "pref_showbackuppath", askPaths);
        dir = folder("files", "a.nef", "b.nef", "c.nef");
        start();
        open(dir);
    }

    private boolean selected(String name) {
        return ((NEFItem) item(name)).GetSelected();
    }

    /**
     * Reads the text colour of the name label in the item's cell; the child index is taken to
     * equal the adapter position, which holds while the short listing starts at the top.
     */
    private int nameColor(String name) {
        return ((TextView) grid().getChildAt(names().indexOf(name)).findViewById(R.id.txtFileItem_med_Name)).getCurrentTextColor();
    }

    /**
     * Presses a button of the latest dialog and then waits until the work it starts is done.
     */
    private void confirm(int button) {
        click((AlertDialog) ShadowDialog.getLatestDialog(), button);
        settle();
    }

    /** Long-presses a grid item and picks an entry of its context menu. */
    private void context(String name, int title) {
        // The long press opens a dialog titled with the NEF file label; the list entry whose text
        // equals the given string resource is clicked by its position.
        grid().getChildAt(names().indexOf(name)).performLongClick();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(texts(menu.getWindow().getDecorView()).contains(app.getString(R.string.lbl_nef_File)));
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (list.getAdapter().getItem(i).toString().equals(app.getString(title)))
                list.performItemClick(null, i, i);
        settle();
    }

    @Test
    public void multiselectSelectsInvertsAndSavesSendsBacksUpDeletes() throws Exception {
        open(false);
        menu(5);
        // Turning multiselect on swaps the mode item's icon to the clear icon, and invert is
        // offered while save is hidden because nothing is selected yet.
        assertEquals(R.drawable.ic_menu_clear_playlist, shadowOf(menu().findItem(5).getIcon()).getCreatedFromResId());
        assertTrue(menu().findItem(20).isVisible());
        assertFalse(menu().findItem(17).isVisible());
        tap("a.nef");
        tap("b.nef");
        // A second tap on b.nef deselects it again; selected names are drawn red and the others
        // light gray.
        tap("b.nef");
        assertTrue(selected("a.nef"));
        assertFalse(selected("b.nef"));
        assertEquals(Color.RED, nameColor("a.nef"));
        assertEquals(Color.LTGRAY, nameColor("b.nef"));

        menu(20);
        // Invert flips all three items, so a.nef is now the only one not selected.
        assertEquals(Arrays.asList(false, true, true), Arrays.asList(selected("a.nef"), selected("b.nef"), selected("c.nef")));
        menu(17);
        // The toast counts the saved files, here b and c, each written as a .jpg named after its
        // NEF file; afterwards multiselect is off, with the mark icon back and invert hidden.
        assertEquals("2 " + app.getString(R.string.lbl_saved_images), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(save, "b.jpg").exists() && new File(save, "c.jpg").exists());
        assertEquals(R.drawable.ic_menu_mark, shadowOf(menu().findItem(5).getIcon()).getCreatedFromResId());
        assertFalse(menu().findItem(20).isVisible());

        menu(5);
        tap("a.nef");
        menu(21);
        assertEquals("1 " + app.getString(R.string.lbl_saved_images), ShadowToast.getTextOfLatestToast());
        // Backup copies the selected NEF file byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(dir, "a.nef").toPath()), Files.readAllBytes(new File(backup, "a.nef").toPath()));

        menu(5);
        tap("a.nef");
        tap("b.nef");
        menu(18);
        // Send starts a chooser that wraps a SEND_MULTIPLE of JPEGs, one URI for each selected
        // file, each pointing at a .jpg that exists.
        Intent chooser = shadowOf(app).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals("image/jpeg", send.getType());
        ArrayList<Uri> uris = send.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        assertEquals(2, uris.size());
        assertTrue(uris.get(0).getPath().endsWith("a.jpg") && new File(uris.get(0).getPath()).exists());

        menu(5);
        tap("c.nef");
        menu(16);
        // Cancelling the delete confirmation keeps the file; confirming it removes the file,
        // relists the folder and turns multiselect off.
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(new File(dir, "c.nef").exists());
        menu(16);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertFalse(new File(dir, "c.nef").exists());
        assertEquals(Arrays.asList("...", "a.nef", "b.nef"), names());
        assertFalse(menu().findItem(20).isVisible());
    }

    @Test
    public void aCopyThatFailsIsCountedAsNotSaved() throws Exception {
        open(false);
        // A folder named b.jpg already in the save folder makes b's copy fail, so the toast
        // reports one file not saved while a.jpg is still written.
        new File(save, "b.jpg").mkdir();
        menu(5);
        tap("a.nef");
        tap("b.nef");
        menu(17);
        assertEquals("1 " + app.getString(R.string.lbl_saved_not_images), ShadowToast.getTextOfLatestToast());
        assertTrue(new File(save, "a.jpg").isFile());
    }

    @Test
    public void contextMenuDeletesSavesSendsAndBacksUpOneFile() throws Exception {
        open(false);
        context("a.nef", R.string.mnu_save);
        // The toast is the saved-image label, a space and the full path of the written file;
        // backup keeps the .nef name.
        assertEquals(app.getString(R.string.lbl_saved_image) + " " + save.getPath() + "/a.jpg", ShadowToast.getTextOfLatestToast());
        assertTrue(new File(save, "a.jpg").exists());

        context("a.nef", R.string.mnu_backup);
        assertEquals(app.getString(R.string.lbl_saved_image) + " " + backup.getPath() + "/a.nef", ShadowToast.getTextOfLatestToast());

        // For one file, send uses a plain SEND with a single stream named after that file.
        context("b.nef", R.string.mnu_send);
        Intent send = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertTrue(new File(send.<Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).getName().equals("b.jpg"));

        // Deleting from the context menu asks for confirmation too, toasts the deleted label and
        // relists the folder without b.nef.
        context("b.nef", R.string.mnu_delete);
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertEquals(app.getString(R.string.lbl_deleted_image), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("...", "a.nef", "c.nef"), names());
    }

    @Test
    public void askedPathsOfferToCreateAMissingFolderOrAbort() throws Exception {
        // With askPaths on, each action first shows a dialog with the target path, and cancelling
        // it ends in the aborted toast.
        open(true);
        File missing = new File(tmp.getRoot(), "new");
        context("a.nef", R.string.mnu_save);
        confirm(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.lbl_aborted), ShadowToast.getTextOfLatestToast());

        context("a.nef", R.string.mnu_backup);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) ((ViewGroup) ask.findViewById(android.R.id.custom)).getChildAt(0)).setText(missing.getPath());
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(app.getString(R.string.lbl_savetopathcreate)));
        confirm(AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(missing, "a.nef").exists());
    }
}
