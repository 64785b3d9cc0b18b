/*
 * Tests the full-screen preview that opens when a read NEF file in the grid is tapped. Each test
 * browses to a folder of three files, takes the intent the grid started and builds ImagePreview
 * from it, then drives the preview image with touch events: taps in the middle show and hide the
 * toolbar, taps along the bottom edge hit its seven slots, and one- or two-finger moves drag or
 * pinch. Results are read from the image matrix and drawable, from labels, toasts and started
 * intents, and from files on disk.
 */
package com.zalmevo.nefthumbnailerdemo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 5 and 11-13: the full-screen preview of a read NEF file. */
public class PreviewTest extends AppTest {

    /**
     * Set again by each show, which builds a fresh preview activity.
     */
    private ImagePreview preview;
    private ImageView image;
    private File dir;

    /** Browses to a folder of a.nef, b.nef (turned, flash fired) and c.nef and taps one. */
    private void open(String nef, Object... prefs) throws Exception {
        browse(prefs);
        show(nef);
    }

    /**
     * The settings are stored before start so the app reads them at launch; b.nef is written with
     * orientation 6 and flash fired, while a.nef and c.nef are upright and without flash.
     */
    private void browse(Object... prefs) throws Exception {
        prefs(prefs);
        dir = folder("show", "a.nef", "c.nef");
        NefFile.write(dir, "b.nef", 6, true);
        start();
        open(dir);
    }

    private void show(String nef) {
        tap(nef);
        // The intent the grid started is built into an ImagePreview, which is then told that its
        // window has gained focus.
        show(shadowOf(app).getNextStartedActivity());
    }

    private void show(Intent started) {
        preview = Robolectric.buildActivity(ImagePreview.class, started).setup().windowFocusChanged(true).get();
        image = (ImageView) preview.findViewById(R.id.imgPreview);
    }

    private void touch(MotionEvent ev) {
        image.dispatchTouchEvent(ev);
        // Idles the main looper so that anything the touch posted runs before the next check.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapAt(float x, float y) {
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x, y, 0));
    }

    private void tapMiddle() {
        tapAt(image.getWidth() / 2f, image.getHeight() / 2f);
    }

    /** Taps one of the toolbar's seven slots along the bottom edge. */
    private void button(int slot) {
        // The slot's centre is (slot + 0.5) * width / 7, 5 px above the bottom; on a 700 px wide
        // view, for example, slot 6 is tapped at x = 650. As the tests show, slot 0 is previous, 1
        // save, 2 send, 3 info, 4 backup, 5 zoom and 6 next.
        tapAt((slot + 0.5f) * image.getWidth() / 7, image.getHeight() - 5);
    }

    private String text(int id) {
        return ((TextView) preview.findViewById(id)).getText().toString();
    }

    private View view(int id) {
        return preview.findViewById(id);
    }

    /**
     * Fit and zoom are compared through the matrix's horizontal scale.
     */
    private float scale() {
        float[] v = new float[9];
        image.getImageMatrix().getValues(v);
        return v[Matrix.MSCALE_X];
    }

    @Test
    public void tapOpensThePreviewFittedTurnedAndWithCaptureInfo() throws Exception {
        open("b.nef", "pref_captureinfo", true);
        // The intent carries the image info of all three files on the page.
        ArrayList<ImageInfo> list = preview.getIntent().getParcelableArrayListExtra("IMAGEINFOLIST");
        assertEquals(3, list.size());

        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        // the 600x400 JPEG, decoded at half size and turned for orientation 6
        assertEquals(200, shown.getWidth());
        assertEquals(300, shown.getHeight());
        // The fitted scale is the smaller of the view width over 200 and the screen height less 48
        // over 300.
        float fit = Math.min(image.getWidth() / 200f, (preview.getResources().getDisplayMetrics().heightPixels - 48f) / 300f);
        assertEquals(fit, scale(), 0.001f);

        assertEquals(View.VISIBLE, view(R.id.linCaptureInfo).getVisibility());
        assertEquals("b.nef", text(R.id.lblCaptureInfo1));
        assertEquals("05.03.2012 14:22:10", text(R.id.lblCaptureInfo2));
        assertEquals("1/250 @ f/5.6, ISO 200", text(R.id.lblCaptureInfo3));
    }

    @Test
    public void tapsShowAndHideTheToolbarAndItHidesAfterEightSeconds() throws Exception {
        // The toolbar starts hidden; one middle tap shows it and the next hides it, and when shown
        // again it hides itself after eight seconds.
        open("a.nef");
        View bar = view(R.id.linButtonToolbar);
        assertEquals(View.INVISIBLE, bar.getVisibility());
        tapMiddle();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tbtnZoom100).getVisibility());
        tapMiddle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
        tapMiddle();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void withButtonsOnlyTheToolbarFallsBackToPreviousAndNext() throws Exception {
        // With the buttons setting on, previous and next show from the start while save shows only
        // after a tap; when the timer hides it, previous and next stay.
        open("a.nef", "pref_toolbarbuttons", true);
        View bar = view(R.id.linButtonToolbar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tbtnNext).getVisibility());
        assertEquals(View.INVISIBLE, view(R.id.tbtnSave).getVisibility());
        tapMiddle();
        assertEquals(View.VISIBLE, view(R.id.tbtnSave).getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.INVISIBLE, view(R.id.tbtnSave).getVisibility());
        assertEquals(View.VISIBLE, view(R.id.tbtnPrevious).getVisibility());
    }

    @Test
    public void anAlwaysOnToolbarStaysUntilTapped() throws Exception {
        // The always-on toolbar is still shown after eight seconds, and a tap still hides it.
        open("a.nef", "pref_toolbaralways", true);
        View bar = view(R.id.linButtonToolbar);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(8));
        assertEquals(View.VISIBLE, bar.getVisibility());
        tapMiddle();
        assertEquals(View.INVISIBLE, bar.getVisibility());
    }

    @Test
    public void dragMovesOnlyAZoomedImage() throws Exception {
        open("a.nef");
        float[] fit = new float[9], now = new float[9];
        image.getImageMatrix().getValues(fit);
        // At the fitted scale a drag leaves the matrix unchanged; after the pinch, a 40 px drag
        // moves the horizontal translation by exactly 40.
        drag(0, 100);
        image.getImageMatrix().getValues(now);
        assertArrayEquals(fit, now, 0.001f);
        pinch(100, 300);
        image.getImageMatrix().getValues(fit);
        drag(40, 0);
        image.getImageMatrix().getValues(now);
        assertEquals(fit[Matrix.MTRANS_X] + 40, now[Matrix.MTRANS_X], 0.001f);

        // stepped to the upright b.nef, a drag stops at its own right and bottom edges
        tapMiddle();
        button(6);
        pinch(100, 300);
        drag(-1000, -1000);
        Bitmap b = ((BitmapDrawable) image.getDrawable()).getBitmap();
        image.getImageMatrix().getValues(now);
        // A drag far up and to the left is clamped, so the translation equals the view size less
        // the scaled bitmap size on each axis.
        assertEquals(image.getWidth() - b.getWidth() * scale(), now[Matrix.MTRANS_X], 0.5f);
        assertEquals(image.getHeight() - b.getHeight() * scale(), now[Matrix.MTRANS_Y], 0.5f);
    }

    @Test
    public void aMissingFileOrUndecodablePreviewLeavesTheScreenUsable() throws Exception {
        // a.nef is gone when the preview starts; the cached preview of c.nef does not decode
        browse();
        // A single byte written as c.nef's cached large preview cannot be decoded.
        Files.write(new File(app.getExternalCacheDir(), "c.l.jp_").toPath(), new byte[] {1});
        tap("a.nef");
        // a.nef is deleted after the tap but before the preview is built, so the preview opens
        // with no drawable.
        new File(dir, "a.nef").delete();
        show(shadowOf(app).getNextStartedActivity());
        assertNull(image.getDrawable());
        tapMiddle();
        // Next still works from the empty screen and reaches b.nef and then c.nef.
        button(6);
        assertEquals("b.nef", text(R.id.txtPreviewName));
        button(6);
        assertEquals("c.nef", text(R.id.txtPreviewName));
        // Drawing the view while c.nef's preview cannot be decoded still leaves it with no
        // drawable.
        image.draw(new Canvas(Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888)));
        assertNull(image.getDrawable());
    }

    private void drag(float dx, float dy) {
        // One finger goes down at the centre, moves by dx, dy in a single MOVE and lifts there.
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, x + dx, y + dy, 0));
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x + dx, y + dy, 0));
    }

    @Test
    public void previousAndNextStepThroughThePageAndStopAtTheEnds() throws Exception {
        open("b.nef", "pref_captureinfo", true);
        // From b.nef, next goes to c.nef and disables next, and another next only toasts the
        // last-image message; two previous steps reach a.nef and disable previous, and a third
        // toasts the first-image message.
        button(6);
        assertEquals("c.nef", text(R.id.lblCaptureInfo1));
        assertFalse(view(R.id.tbtnNext).isEnabled());
        button(6);
        assertEquals(preview.getString(R.string.lbl_image_last), ShadowToast.getTextOfLatestToast());
        button(0);
        button(0);
        assertEquals("a.nef", text(R.id.lblCaptureInfo1));
        assertFalse(view(R.id.tbtnPrevious).isEnabled());
        assertTrue(view(R.id.tbtnNext).isEnabled());
        button(0);
        assertEquals(preview.getString(R.string.lbl_image_first), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveShareBackupInfoAndZoom100() throws Exception {
        File save = tmp.newFolder("save");
        File backup = tmp.newFolder("backup");
        open("b.nef", "pref_savetopath", save.getPath() + "/", "pref_backuppath", backup.getPath() + "/");
        tapMiddle();

        button(1);
        File jpg = new File(save, "b.jpg");
        assertEquals(preview.getString(R.string.lbl_saved_image) + " " + jpg.getPath(), ShadowToast.getTextOfLatestToast());
        // the large embedded JPEG, as cut out of the NEF file
        assertArrayEquals(Files.readAllBytes(new File(app.getExternalCacheDir(), "b.l.jp_").toPath()), Files.readAllBytes(jpg.toPath()));

        button(4);
        // Backup copies the NEF file itself, and send starts a chooser around a JPEG send whose
        // stream file exists.
        assertArrayEquals(Files.readAllBytes(new File(dir, "b.nef").toPath()), Files.readAllBytes(new File(backup, "b.nef").toPath()));

        button(2);
        Intent chooser = shadowOf(preview).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        assertTrue(new File(send.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).exists());

        button(3);
        assertEquals(View.VISIBLE, view(R.id.linPreview).getVisibility());
        assertEquals("b.nef", text(R.id.txtPreviewName));
        // Info shows NefFile's values: width and height swapped to 2848 x 4288 for orientation 6,
        // -2/3 as -0.7, 500/10 as 50 mm, and yes for the flash b.nef was written with.
        assertEquals("2848 x 4288", text(R.id.txtPreviewImageDimension));
        assertEquals("1/250", text(R.id.txtPreviewExposureTime));
        assertEquals("f/5.6", text(R.id.txtPreviewFNumber));
        assertEquals("200", text(R.id.txtPreviewISO));
        assertEquals("-0.7", text(R.id.txtPreviewExposureBias));
        assertEquals("50 mm", text(R.id.txtPreviewFocalLength));
        assertEquals(preview.getString(R.string.lbl_yes), text(R.id.txtPreviewFlash));
        assertEquals("NIKON D90", text(R.id.txtPreviewCamera));
        assertEquals(preview.getString(R.string.lbl_ExpProg_Aperture), text(R.id.txtPreviewExposureProgram));
        tapMiddle();
        assertEquals(View.INVISIBLE, view(R.id.linPreview).getVisibility());

        float fit = scale();
        pinch(100, 200);
        // Pinching from 100 to 200 px apart doubles the scale, and the zoom slot then brings it
        // back to the fitted value.
        assertEquals(2 * fit, scale(), 0.001f);
        tapMiddle();
        button(5);
        assertEquals(fit, scale(), 0.001f);
    }

    /** Two fingers at this distance move apart to the other. */
    private void pinch(float from, float to) {
        float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
        // Finger 0 goes down at x - from/2 and finger 1 joins at x + from/2; both then move to
        // distance to, symmetric about the centre, and finger 1 lifts before finger 0.
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x - from / 2, y, 0));
        touch(two(MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, from));
        touch(two(MotionEvent.ACTION_MOVE, x, y, to));
        touch(two(MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), x, y, to));
        touch(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, x - to / 2, y, 0));
    }

    private static MotionEvent two(int action, float x, float y, float dist) {
        // Builds one event with pointers 0 and 1 placed dist apart on a horizontal line through
        // (x, y), pointer 0 on the left and pointer 1 on the right.
        MotionEvent.PointerProperties[] p = new MotionEvent.PointerProperties[2];
        MotionEvent.PointerCoords[] c = new MotionEvent.PointerCoords[2];
        for (int i = 0; i < 2; i++) {
            p[i] = new MotionEvent.PointerProperties();
            p[i].id = i;
            c[i] = new MotionEvent.PointerCoords();
            c[i].x = x + (i == 0 ? -dist / 2 : dist / 2);
            c[i].y = y;
        }
        return MotionEvent.obtain(0, 0, action, 2, p, c, 0, 0, 1, 1, 0, 0, 0, 0);
    }

    @Test
    public void pathDialogsCreateAMissingFolderOrAbort() throws Exception {
        File missing = new File(tmp.getRoot(), "new");
        // Both paths are set to a folder that does not exist yet, and both path dialogs are
        // switched on.
        open("a.nef", "pref_showsavetopath", true, "pref_showbackuppath", true,
                "pref_savetopath", missing.getPath(), "pref_backuppath", missing.getPath());
        tapMiddle();

        button(1);
        AlertDialog ask = (AlertDialog) ShadowDialog.getLatestDialog();
        // Save's dialog shows the stored path, and Cancel ends in the aborted toast.
        assertTrue(texts(ask.getWindow().getDecorView()).contains(missing.getPath()));
        click(ask, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(preview.getString(R.string.lbl_aborted), ShadowToast.getTextOfLatestToast());

        button(4);
        // Accepting backup's dialog brings a second dialog, different from the first, that offers
        // to create the folder; accepting it creates the folder and copies a.nef into it.
        click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
        AlertDialog create = (AlertDialog) ShadowDialog.getLatestDialog();
        assertNotEquals(ask, create);
        click(create, AlertDialog.BUTTON_POSITIVE);
        assertTrue(new File(missing, "a.nef").exists());
    }
}
