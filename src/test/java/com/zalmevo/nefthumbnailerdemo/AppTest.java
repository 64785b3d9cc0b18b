package com.zalmevo.nefthumbnailerdemo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.GridView;
import android.widget.TextView;

import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.NEFItem;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Drives the app as a user does: started from the launcher entry, taps on grid items by name,
 * the Back key; waits for the reader and worker threads between steps.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {

    @Rule public TemporaryFolder tmp = new TemporaryFolder();

    protected ActivityController<? extends Activity> controller;
    protected NefThumbnailerDemo app;

    /** Starts the manifest's launcher activity with the launcher's intent. */
    protected NefThumbnailerDemo start() throws Exception {
        Context c = RuntimeEnvironment.getApplication();
        Intent launch = c.getPackageManager().getLaunchIntentForPackage(c.getPackageName());
        Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        controller = Robolectric.buildActivity(cls, launch).setup();
        app = (NefThumbnailerDemo) controller.get();
        waitFor(() -> ReflectionHelpers.getField(app, "mChildHandler") != null);
        settle();
        return app;
    }

    /** Stores settings, as the preferences screen does, before the app reads them: key, value, ... */
    protected static void prefs(Object... keyValues) {
        SharedPreferences.Editor e = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit();
        for (int i = 0; i < keyValues.length; i += 2) {
            if (keyValues[i + 1] instanceof Boolean)
                e.putBoolean((String) keyValues[i], (Boolean) keyValues[i + 1]);
            else
                e.putString((String) keyValues[i], (String) keyValues[i + 1]);
        }
        e.commit();
    }

    /** Runs the main looper until no progress dialog shows and every queued NEF file is read. */
    protected void settle() {
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs())
                if (d instanceof ProgressDialog && d.isShowing())
                    return false;
            for (NEFItem n : app.threadinglist)
                if (!n.isRead())
                    return false;
            return true;
        });
    }

    protected static void waitFor(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (done.getAsBoolean())
                break;
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected GridView grid() {
        return (GridView) app.findViewById(R.id.gridView1);
    }

    protected String label() {
        return ((TextView) app.getActionBar().getCustomView()).getText().toString();
    }

    protected List<String> names() {
        List<String> l = new ArrayList<String>();
        for (int i = 0; i < grid().getAdapter().getCount(); i++)
            l.add(item(i).GetFilenameOnly());
        return l;
    }

    protected FileItem item(int pos) {
        return (FileItem) grid().getAdapter().getItem(pos);
    }

    protected FileItem item(String name) {
        return item(names().indexOf(name));
    }

    /** Taps the item with that name, turning pages with ">>" until it shows. */
    protected void tap(String name) {
        while (!names().contains(name))
            tapAt(names().indexOf(">>"));
        tapAt(names().indexOf(name));
    }

    protected void tapAt(int pos) {
        GridView g = grid();
        g.performItemClick(g.getChildAt(pos - g.getFirstVisiblePosition()), pos, pos);
        settle();
    }

    /** From the roots, taps through every folder of the path. */
    protected void open(File dir) throws Exception {
        for (String part : dir.getCanonicalPath().substring(1).split("/"))
            tap(part);
    }

    protected void back() {
        app.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        settle();
    }

    /** The window's options menu, the one the action bar shows, opened as its overflow button does. */
    protected Menu menu() {
        app.openOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        Object panel = ReflectionHelpers.callInstanceMethod(app.getWindow(), "getPanelState",
                ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL), ClassParameter.from(boolean.class, false));
        return ReflectionHelpers.getField(panel, "menu");
    }

    /** Picks a shown item of the options menu. */
    protected void menu(int id) {
        Menu m = menu();
        assertTrue(m.findItem(id).isVisible());
        m.performIdentifierAction(id, 0);
        settle();
    }

    protected static void click(AlertDialog d, int button) {
        d.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The texts of every shown TextView in a view tree, a dialog's or the screen's. */
    protected static List<String> texts(View v) {
        List<String> l = new ArrayList<String>();
        if (v.getVisibility() != View.VISIBLE)
            return l;
        if (v instanceof TextView)
            l.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                l.addAll(texts(((ViewGroup) v).getChildAt(i)));
        return l;
    }

    /** A folder under the test's temp folder holding NEF files with these names. */
    protected File folder(String name, String... nefs) throws Exception {
        File dir = tmp.newFolder(name);
        for (String n : nefs)
            NefFile.write(dir, n, 1, false);
        return dir;
    }
}
