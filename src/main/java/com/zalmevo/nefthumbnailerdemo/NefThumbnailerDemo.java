/*
 * Browses the device's folders in a paged grid and shows NEF files whose data is read on a
 * background thread. Navigation methods fill fulllist with a parent entry, sorted subfolders and
 * sorted NEF files. BuildSubPage copies one page of it into fileslist, RefreshItems hands that to
 * a new adapter, and ReadFiles queues the page's NEF items to the reader thread, whose results
 * come back through UI-thread handlers. Multiselect gathers NEF items in multiselect_fileslist for
 * delete, save, backup and share; the save, backup and share batches run on worker threads that
 * report back through more handlers.
 */
package com.zalmevo.nefthumbnailerdemo;

import android.app.ActionBar;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Parcelable;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevo.thumbnailer.gui.AnimationSetScroll;
import com.zalmevo.thumbnailer.gui.ExtraConst;
import com.zalmevo.thumbnailer.gui.MenuConst;
import com.zalmevo.thumbnailer.gui.PrefConst;
import com.zalmevo.thumbnailer.io.RootType;
import com.zalmevo.thumbnailer.io.items.DirectoryItem;
import com.zalmevo.thumbnailer.io.items.FileItem;
import com.zalmevo.thumbnailer.io.items.FileItemType;
import com.zalmevo.thumbnailer.io.items.GotoParentItem;
import com.zalmevo.thumbnailer.io.items.NEFItem;
import com.zalmevo.thumbnailer.io.items.PageNextItem;
import com.zalmevo.thumbnailer.io.items.PagePrevItem;
import com.zalmevo.thumbnailer.io.items.RootItem;
import com.zalmevo.thumbnailer.raw.ImageInfo;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * Single activity that owns the folder state (fulllist, fileslist, page, currentParent) and the
 * adapter. Every list and view change happens on the UI thread; worker threads only post messages
 * to the handlers created in onCreate.
 */
public class NefThumbnailerDemo extends Activity
{
    private TextView txtFolderViewFolder;           // current folder path label
    private boolean isLite=true;                    // i am lite
    /**
     * Reset to zero by every navigation and page build, then counted up in BuildSubPage. The count
     * runs per page, not per folder.
     */
    private int inLiteList=0;                       // NEF items queued for reading
    /**
     * In lite mode only the first five NEF items of each page are queued for reading. The rest
     * stay unread, and tapping them does nothing, because the NEF click case leaves early for
     * unread items while isLite is set.
     */
    private int inLiteListLimit=5;                  // max. NEF items read in lite mode
    private int inMaxList=0;                        // NEF items queued for reading on this page
    /**
     * Also the page size: page p shows fulllist entries from p*100 up to (p+1)*100, so page 2 of a
     * 250-entry folder shows entries 200 to 249.
     */
    private int inMaxListLimit=100;                 // max. items in own gridview
    private boolean _pref_clearcache=false;         // preferences
    private boolean _pref_clearcache_folder=false;  // remove preview/thumb file on gui clear
    private boolean _pref_haptic=false;             // vibrate on multiselect switch
    private boolean _pref_toolbaralways=false;      // preferences
    private boolean _pref_toolbarbuttons=false;     // preferences
    private boolean _pref_captureinfo=false;        // show capture info
    private String _pref_savetopath="/sdcard/";     // preferences save path
    private boolean _pref_showsavetopath=false;     // preferences
    private String _pref_backuppath="/sdcard/";     // preferences save path
    private boolean _pref_showbackuppath=false;     // preferences
    private boolean _pref_overwritebackup=true;     // preferences
    private boolean _pref_smallthumbs=false;        // preferences small thumbnails
    private boolean _pref_showdate=false;           // preferences show date
    private boolean _pref_showcaptureinfo=false;    // preferences show capture info
    protected boolean _multiselect=false;           // multiselect of items i want to delete, save,...
    protected List<FileItem> multiselect_fileslist;         // items for multiselect
    protected List<FileItem> fileslist;                       // items in gridview
    protected List<NEFItem> threadinglist;              // nef files in nef reader queue
    /**
     * Holds the whole current folder: the parent entry first, then subfolders, then NEF files.
     * fileslist holds only the slice for the current page plus the page markers.
     */
    protected List<FileItem>fulllist;        // complete item list, patches with multiple's of inMaxListLimit
    protected FileItemAdapter adapter;                          // adapter for gridview
    private ProgressDialog pd;                      // thumbnail reading progress bar
    protected Context mContext;                     // application context
    /**
     * Index of the page shown from fulllist. It is reset to 0 when a folder is opened, recomputed
     * by BuildParentPage, and clamped by BuildSubPage.
     */
    protected int page=0;                           // 0,1,2,3,... pages with inMaxListLimit
    /**
     * GotoParentItem of the folder on screen. The Back key passes it to ShowParentDirectory to
     * move up one level.
     */
    protected GotoParentItem currentParent;
    protected String currentPath;
    private Vibrator vibr;                          // vibrate phone on multiselect switch
    private static int vibratedelay=50;             // vibrate delay in milliseconds
    private GridView gridview;                      // gridview in folder view
    /**
     * Matched case-insensitively against child folder names in DrawMountRoots.
     */
    private String[] Blacklist = {"asec", "secure", "obb"}; // keywords for blacklisting folders
    /**
     * Folders directly under "/" whose subfolders DrawMountRoots offers as storage roots.
     */
    private String[] Roots = {"MNT", "mnt", "Removable", "removable"}; // mount folders to search for storages

    // handlers
    private Handler mChildHandler;
    /**
     * These handlers are created in onCreate on the UI thread, so their handleMessage runs there
     * even when a worker thread sends the message. mChildHandler is the exception: NEFReaderThread
     * creates it on its own looper.
     */
    private Handler mAdapterSetHandler;
    private Handler mAdapterRemoveHandler;
    private Handler mAdapterEditHandler;
    private Handler mSaveHandler;
    private Handler mBackupHandler;
    private Handler mShareHandler;
    private Handler mDeleteHandler;

    // multiselect menu item
    private MenuItem mnuMultiselect;

    /**
     * Written by SaveThread and BackupThread while they run, then read and reset to zero by
     * mSaveHandler and mBackupHandler on the UI thread once the final message arrives.
     */
    private int files_saved_count=0;
    private int files_notsaved_count=0;
    private String files_savepath="";
    private int files_backedup_count=0;
    private int files_notbackedup_count=0;
    private String files_backuppath="";

    /**
     * Chooses between the pre-API-11 layout, which has a toolbar image button and label, and the
     * action bar path, which has a custom view label and a multiselect menu item.
     */
    private boolean isHoneycomb=false;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // API level 11 introduced the ActionBar. Older versions get a fullscreen window with no
        // title bar, and the layout supplies the folder label and the multiselect button.
        isHoneycomb = Integer.parseInt(Build.VERSION.SDK) >= 11;
        if (!isHoneycomb) {
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }

        mContext=this;
        System.gc();
        // Defaults are stored before ReadPreferences runs, so the save and backup paths it reads
        // come from external storage rather than its "/sdcard/" fallbacks.
        SetDefaultPreferences();
        ReadPreferences();
        vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
        threadinglist = new ArrayList<NEFItem>();

        // Redraws one item in place without touching the progress dialog. SaveThread, BackupThread
        // and ShareThread post here after unselecting each item.
        mAdapterEditHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                NEFItem x = (NEFItem) msg.obj;
                adapter.SetItem(x);
            }
        };
        // Receives each NEF item after the reader thread has read it. The progress dialog opened
        // by ReadFiles is closed when a result arrives and no read request (what 0 means) is still
        // waiting in the reader's queue.
        mAdapterSetHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                NEFItem x = (NEFItem) msg.obj;
                adapter.SetItem(x);
                if (pd != null)
                {
                    if(!mChildHandler.hasMessages(0))
                        pd.dismiss();
                }
            }
        };
        // Drops an item from the adapter after a worker thread has deleted its file.
        mAdapterRemoveHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                FileItem x = (FileItem)msg.obj;
                adapter.RemoveItem(x);
            }
        };
        // Runs after SaveThread's final message. If any copy failed, only the failed count is
        // shown, so 3 saved and 1 failed shows "1" with the not-saved label. The counters are then
        // zeroed for the next batch.
        mSaveHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Multiselect_Disable();
                pd.dismiss();
                if (files_notsaved_count>0)
                    Toast.makeText(mContext,String.valueOf(files_notsaved_count)+" "+mContext.getString(R.string.lbl_saved_not_images), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(mContext,String.valueOf(files_saved_count)+" "+mContext.getString(R.string.lbl_saved_images), Toast.LENGTH_SHORT).show();
                files_notsaved_count=0;
                files_saved_count=0;
            }
        };
        // Same pattern as mSaveHandler, for BackupThread's counters. It shows the failed count
        // when any backup failed and otherwise the backed-up count, using the same saved labels.
        mBackupHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Multiselect_Disable();
                pd.dismiss();
                if (files_notbackedup_count>0)
                    Toast.makeText(mContext,String.valueOf(files_notbackedup_count)+" "+mContext.getString(R.string.lbl_saved_not_images), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(mContext,String.valueOf(files_backedup_count)+" "+mContext.getString(R.string.lbl_saved_images), Toast.LENGTH_SHORT).show();
                files_notbackedup_count=0;
                files_backedup_count=0;
            }
        };

        // The reader thread creates mChildHandler asynchronously. Initialize only draws the roots
        // and queues no reads, so a handler that is not yet ready is not needed at this point.
        NEFReaderThread t=new NEFReaderThread();
        t.start();

        multiselect_fileslist = new ArrayList<FileItem>();
        fulllist = new ArrayList<FileItem>();
        // Must come after the lists are created, because Initialize ends in DrawRoots and the
        // click handlers use them.
        Initialize();
    }

    /**
     * Quitting the reader's looper makes Looper.loop return, so NEFReaderThread ends. Cache files
     * are then removed only when the clear-cache preference is set.
     */
    protected void onDestroy()
    {
        mChildHandler.getLooper().quit();
        ClearCacheDir();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        super.onSaveInstanceState(savedInstanceState);
    }

    /**
     * Left empty without calling super. The grid is built again in onCreate rather than restored
     * from saved state.
     */
    @Override
    public void onRestoreInstanceState(Bundle savedInstanceState)
    {
    }

    /**
     * At the top level, where DrawRoots has set the label to "/", Back finishes the activity;
     * otherwise it moves up through currentParent. Back always returns true, so the framework's
     * own Back handling is suppressed. Other keys return false and keep their default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
        boolean result = false;		

        if ((keyCode == KeyEvent.KEYCODE_BACK))
        {
            if (txtFolderViewFolder.getText().equals("/"))
            {
                finish();
            }
            else
            {
                adapter.GetParentItem();
                if (currentParent != null)
                    ShowParentDirectory(currentParent);
            }
            result = true;
        }

        return result;
    }

    /**
     * After the preferences screen, the clear-cache flags are reset and all values are re-read.
     * The small-thumbnail flag is kept, because Initialize picks the grid layout from it only
     * once, and the adapter must match the layout in use. RefreshItems then rebuilds the adapter
     * so date and capture-info changes show at once.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case ExtraConst.DIALOG_PREFERENCES: // returning from preferences
            _pref_clearcache=false;
            _pref_clearcache_folder=false;
            boolean keepSmallthumbs=_pref_smallthumbs;
            ReadPreferences();
            _pref_smallthumbs=keepSmallthumbs;
            RefreshItems();
            break;
        }
    }

    /**
     * Writes the external storage root as the save and backup path only when the key is absent, so
     * a path the user has chosen is never overwritten on start.
     */
    private void SetDefaultPreferences()
    {
        _pref_savetopath=Environment.getExternalStorageDirectory()+"/";
        _pref_backuppath=_pref_savetopath;
        SharedPreferences _sharedPreferences= PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        if (!_sharedPreferences.contains("pref_savetopath"))
        {
            SharedPreferences.Editor prefEdit=_sharedPreferences.edit();
            prefEdit.putString("pref_savetopath", _pref_savetopath);
            prefEdit.commit();
        }
        if (!_sharedPreferences.contains("pref_backuppath"))
        {
            SharedPreferences.Editor prefEdit=_sharedPreferences.edit();
            prefEdit.putString("pref_backuppath", _pref_backuppath);
            prefEdit.commit();
        }
    }

    /**
     * Reads each preference into its field. Keys that are missing fall back to false or
     * "/sdcard/". The reader thread and the worker threads read these fields later without copying
     * them.
     */
    private void ReadPreferences()
    {
        SharedPreferences _sharedPreferences=PreferenceManager.getDefaultSharedPreferences(getBaseContext());
        _pref_clearcache=_sharedPreferences.getBoolean("pref_clearcache", false);
        _pref_clearcache_folder=_sharedPreferences.getBoolean("pref_clearcache_folder", false);

        _pref_haptic=_sharedPreferences.getBoolean("pref_haptic", false);
        _pref_toolbaralways=_sharedPreferences.getBoolean("pref_toolbaralways", false);
        _pref_toolbarbuttons=_sharedPreferences.getBoolean("pref_toolbarbuttons", false);
        _pref_captureinfo=_sharedPreferences.getBoolean("pref_captureinfo", false);
        _pref_savetopath=_sharedPreferences.getString("pref_savetopath", "/sdcard/");
        _pref_showsavetopath=_sharedPreferences.getBoolean("pref_showsavetopath", false);
        _pref_backuppath=_sharedPreferences.getString("pref_backuppath", "/sdcard/");
        _pref_showbackuppath=_sharedPreferences.getBoolean("pref_showbackuppath", false);
        _pref_smallthumbs=_sharedPreferences.getBoolean("pref_smallthumbs", false);
        _pref_showcaptureinfo=_sharedPreferences.getBoolean("pref_showcaptureinfo", false);
        _pref_showdate=_sharedPreferences.getBoolean("pref_showdate", false);
    }

    // called from constructor to initialize controls
    private void Initialize()
    {
        // The layout is chosen once at creation; filesgrid_s is used when small thumbnails are on.
        if (_pref_smallthumbs)
        {
            setContentView(R.layout.filesgrid_s);
        }
        else
        {
            setContentView(R.layout.filesgrid);
        }

        // The image button and label exist only in the pre-API-11 layout. On newer versions the
        // label is inflated separately and placed right-aligned in the action bar, and multiselect
        // is switched from the options menu instead.
        if (!isHoneycomb) {
            ImageView imgButtonMultiselect=(ImageView)this.findViewById(R.id.imgbtnMultiselect);
            imgButtonMultiselect.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    Multiselect_Switch();
                }
            });
            txtFolderViewFolder=(TextView) findViewById(R.id.txtFolderViewFolder);
        } else {
            View cust = getLayoutInflater().inflate(R.layout.txtfolderpath, null);

            txtFolderViewFolder = (TextView) cust
                    .findViewById(R.id.txtFolderViewFolder);

            ActionBar bar = getActionBar();

            ActionBar.LayoutParams lp = new ActionBar.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.RIGHT;
            bar.setCustomView(cust, lp);
            bar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM, ActionBar.DISPLAY_SHOW_CUSTOM);
        }

        gridview=(GridView)findViewById(R.id.gridView1);
        // The same layout animation is set again in RefreshItems each time the adapter is
        // replaced.
        gridview.setLayoutAnimation(AnimationSetScroll.GetScrollController());

        final NefThumbnailerDemo demo=this;
        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            public void onItemClick(android.widget.AdapterView<?> parent,
                    View v, int position, long id)
            {
                // fileslist holds the same entries the current adapter was built from, so this
                // ignores taps on positions it does not have.
                if (fileslist.size()>position)
                {
                    final FileItem fi = (FileItem)parent.getItemAtPosition(position);
                    switch (fi.GetType())
                    {
                    // Opening any root or folder leaves multiselect, because the selection list
                    // refers to items of the folder being left.
                    case ROOT:
                        ShowSubDirectory(fi);
                        Multiselect_Disable();
                        break;
                    case DIRECTORY:
                        ShowSubDirectory(fi);
                        Multiselect_Disable();
                        break;
                        case GOTOPARENT:
                        ShowParentDirectory(fi);
                        Multiselect_Disable();
                        break;
                    case NEF:
                        // In multiselect a tap toggles the item. An unread item is first read
                        // synchronously on the UI thread in full mode; in lite mode an unread item
                        // cannot be selected at all.
                        if (_multiselect)
                        {
                            int iFound=-1;
                            NEFItem nef=(NEFItem)fi;
                            if (!nef.isRead()) {
                                if (!isLite) {
                                    nef.ReadData(_pref_clearcache_folder);
                                    adapter.SetItem(nef);
                                } else {
                                    break;
                                }
                            }
                            // Membership is matched by file path, so tapping a selected item again
                            // removes it from the list and clears its highlight.
                            for (int i=0;i< multiselect_fileslist.size();i++)
                            {
                                NEFItem mI=(NEFItem) multiselect_fileslist.get(i);
                                if (mI.GetFilepath().equals(nef.GetFilepath()))
                                {
                                    iFound=i;
                                    break;
                                }
                            }
                            if (iFound>-1)
                            {
                                multiselect_fileslist.remove(iFound);
                                nef.SetSelected(false);
                                adapter.SetItem(nef);
                            }
                            else
                            {
                                nef.SetSelected(true);
                                multiselect_fileslist.add(nef);
                                adapter.SetItem(nef);
                            }
                        }
                        else
                        {
                            // Outside multiselect an unread item is only read and redrawn on this
                            // tap, in full mode, or ignored in lite mode. A read item whose file
                            // still exists gets a large preview, and ImagePreview opens once a
                            // preview path exists.
                            final NEFItem nef=(NEFItem)fi;
                            if (!nef.isRead()) {
                                if (!isLite) {
                                    nef.ReadData(_pref_clearcache_folder);
                                    adapter.SetItem(nef);
                                }
                                break;
                            }
                            File fif=new File(nef.GetFilepath());
                            if (fif!=null && fif.exists())
                            {
                                nef.CreateLargePreviewImage(_pref_clearcache_folder);
                                String tmpFile=nef.GetLargePreviewImagePath();
                                if (tmpFile!=null)
                                {
                                    final Intent intent=new Intent(demo, ImagePreview.class);
                                    intent.putExtra("IMAGEINFO", nef.GetImageInfo());
                                    // Collects ImageInfo only for the NEF items on the current
                                    // page that have been read; unread items are left out.
                                    List<ImageInfo> imlist=new ArrayList<ImageInfo>();
                                    for (int i=0;i<fileslist.size();i++)
                                    {
                                        if (fileslist.get(i).GetType()==FileItemType.NEF) {
                                            if (((NEFItem)fileslist.get(i)).isRead())
                                                imlist.add(((NEFItem)fileslist.get(i)).GetImageInfo());
                                        }
                                    }
                                    intent.putExtra("PREF_CLEARCACHEFOLDER", _pref_clearcache_folder);
                                    intent.putExtra("PREF_BACKUPPATH", _pref_backuppath);
                                    intent.putExtra("PREF_SHOWBACKUPPATH", _pref_showbackuppath);
                                    intent.putExtra("PREF_SAVETOPATH", _pref_savetopath);
                                    intent.putExtra("PREF_SHOWSAVETOPATH", _pref_showsavetopath);
                                    intent.putExtra("PREF_HAPTIC", _pref_haptic);
                                    intent.putExtra("PREF_TOOLBARBUTTONS", _pref_toolbarbuttons);
                                    intent.putExtra("PREF_TOOLBARALWAYS", _pref_toolbaralways);
                                    intent.putExtra("PREF_CAPTUREINFO", _pref_captureinfo);
                                    // Both calls use the same key, so the second replaces the
                                    // first in the intent's extras, and the list arrives as a
                                    // parcelable ArrayList.
                                    intent.putExtra("IMAGEINFOLIST", imlist.toArray(new ImageInfo[imlist.size()]));
                                    intent.putParcelableArrayListExtra("IMAGEINFOLIST", (ArrayList<? extends Parcelable>) imlist);
                                    startActivity(intent);
                                }
                            }

                        }
                        break;
                    case PagePrev:
                        // The page markers only move the index by one. BuildSubPage then clamps it
                        // and rebuilds the grid and the read queue.
                        page--;
                        BuildSubPage();
                        break;
                    case PageNext:
                        page++;
                        BuildSubPage();
                        break;
                    }
                }
            }
        });

        // Long presses on grid cells open the menu built in onCreateContextMenu.
        registerForContextMenu(gridview);

        // The changelog check runs after the roots are drawn, so its dialog opens over a populated
        // grid.
        DrawRoots();

        // Display a one time changelog dialog, after a new version is installed
        show_changelog();

    }

    // Create options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Every item is added once here. onPrepareOptionsMenu decides which ones show each time
        // the menu opens.
        menu.add(0, MenuConst.CNT_INVERT, 0, getString(R.string.mnu_invert)).setIcon(android.R.drawable.ic_menu_revert);
        menu.add(0, MenuConst.CNT_IMAGE_DELETE, 0, getString(R.string.mnu_delete)).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MenuConst.CNT_IMAGE_SAVE, 0, getString(R.string.mnu_save)).setIcon(android.R.drawable.ic_menu_save);
        menu.add(0, MenuConst.CNT_IMAGE_SEND, 0, getString(R.string.mnu_send)).setIcon(android.R.drawable.ic_menu_share);
        menu.add(0, MenuConst.CNT_IMAGE_SAVE_ORIG, 0, getString(R.string.mnu_backup)).setIcon(R.drawable.ic_menu_archive);
        menu.add(0, MenuConst.MENU_ABOUT, 0, getString(R.string.mnu_about)).setIcon(android.R.drawable.ic_menu_info_details);
        menu.add(0, MenuConst.MENU_PROPERTY, 0, getString(R.string.mnu_props)).setIcon(android.R.drawable.ic_menu_preferences);
        menu.add(0, MenuConst.MENU_CLEARCACHE, 0, getString(R.string.mnu_clearcache)).setIcon(android.R.drawable.ic_menu_delete);
        menu.add(0, MenuConst.MENU_QUIT, 0, getString(R.string.mnu_quit)).setIcon(android.R.drawable.ic_menu_close_clear_cancel);
        // On API 11 and later the multiselect switch lives in the action bar, and its icon is
        // swapped by Multiselect_Enable and Multiselect_Disable.
        if (isHoneycomb) {
            mnuMultiselect=menu.add(0, MenuConst.MENU_MULTISELECT, 0, "Multiselect");
            mnuMultiselect.setIcon(R.drawable.ic_menu_mark);
            mnuMultiselect.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        for (int i=0;i< menu.size();i++) {
            if (menu.getItem(i).getItemId()==MenuConst.CNT_INVERT)
                menu.getItem(i).setVisible(_multiselect);

            if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_DELETE)
                menu.getItem(i).setVisible(_multiselect && multiselect_fileslist.size()>0);

            if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_SAVE)
                menu.getItem(i).setVisible(_multiselect && multiselect_fileslist.size()>0);

            if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_SEND)
                menu.getItem(i).setVisible(_multiselect && multiselect_fileslist.size()>0);

            if (menu.getItem(i).getItemId()==MenuConst.CNT_IMAGE_SAVE_ORIG)
                menu.getItem(i).setVisible(_multiselect && multiselect_fileslist.size()>0);

            if (menu.getItem(i).getItemId()==MenuConst.MENU_ABOUT)
                menu.getItem(i).setVisible(true);

            if (menu.getItem(i).getItemId()==MenuConst.MENU_PROPERTY)
                menu.getItem(i).setVisible(true);

            if (menu.getItem(i).getItemId()==MenuConst.MENU_CLEARCACHE)
                menu.getItem(i).setVisible(false);

            if (menu.getItem(i).getItemId()==MenuConst.MENU_QUIT)
                menu.getItem(i).setVisible(true);

        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = true;
        switch (item.getItemId())
        {
        case MenuConst.MENU_ABOUT: // about
            about();
            break;
        case MenuConst.MENU_PROPERTY: // preferences
            startActivityForResult(new Intent(getBaseContext(), Preferences.class), ExtraConst.DIALOG_PREFERENCES);
            break;
        case MenuConst.MENU_QUIT: // quit
            finish();
            break;
        case MenuConst.MENU_MULTISELECT: // multiselect
            Multiselect_Switch();
            break;
        case MenuConst.CNT_IMAGE_DELETE: // delete
            // Passing null selects the batch path: DeleteFileDialog calls DeleteFiles when
            // multiselect is on and ignores the item argument.
            DeleteFileDialog(null);
            break;
        case MenuConst.CNT_IMAGE_SAVE: // save
            SaveFiles();
            break;
        case MenuConst.CNT_IMAGE_SEND: // send
            ShareFiles();
            break;
        case MenuConst.CNT_INVERT: // invert selection
            InvertSelection();
            break;
        case MenuConst.CNT_IMAGE_SAVE_ORIG: // backup
            BackupFiles();
            break;
        // Unknown ids return false so the framework can handle them.
        default:
            retValue = false;
        }
        return retValue;
    }

    @Override 
    public void onCreateContextMenu(ContextMenu menu, 
            View v, 
            ContextMenu.ContextMenuInfo menuInfo) 
    { 
        // change current gridview adapter for context menu items
        final FileItem fi=(FileItem) adapter.getItem(((AdapterView.AdapterContextMenuInfo) menuInfo).position);
        // Only NEF items get a menu, and in lite mode only once they have been read. In
        // multiselect every entry is hidden, because batch actions run from the options menu.
        if (fi.GetType().equals(FileItemType.NEF)) {
            if ((((NEFItem)fi).isRead() && isLite) || !isLite) {
                menu.setHeaderTitle(getString(R.string.lbl_nef_File));
                menu.add(0, MenuConst.CNT_IMAGE_DELETE, 0, getString(R.string.mnu_delete)).setVisible(!_multiselect);
                menu.add(0, MenuConst.CNT_IMAGE_SAVE, 0, getString(R.string.mnu_save)).setVisible(!_multiselect);
                menu.add(0, MenuConst.CNT_IMAGE_SEND, 0, getString(R.string.mnu_send)).setVisible(!_multiselect);
                menu.add(0, MenuConst.CNT_IMAGE_SAVE_ORIG, 0, getString(R.string.mnu_backup)).setVisible(!_multiselect);
            }
        }
    } 

    // context menu click handler
    @Override 
    public boolean onContextItemSelected(MenuItem item) { 
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo(); 
        // The long-pressed item comes from the adapter position in the menu info. The entries are
        // added only for NEF items, so the casts in SaveFile, SendFile and BackupFile hold.
        final FileItem fi=(FileItem) adapter.getItem(info.position);

        boolean result = true;
        switch (item.getItemId())
        {
        case MenuConst.CNT_IMAGE_DELETE: // delete
            DeleteFileDialog(fi);
            break;
        case MenuConst.CNT_IMAGE_SAVE: // save
            SaveFile(fi);
            break;
        case MenuConst.CNT_IMAGE_SEND: // send
            SendFile(fi);
            break;
        case MenuConst.CNT_IMAGE_SAVE_ORIG: // backup
            BackupFile(fi);
            break;
        default:
            result = false;
        }
        return result;
    }

    // about dialog
    public void about() {
        // Uses the installed version name, or a placeholder text when the package lookup fails.
        // The help page loads from a URL kept in a string resource.
        String strVersion;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            strVersion = "Version " + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            strVersion = "Version -.-";
        }

        View messageView = getLayoutInflater().inflate(R.layout.about, null,
                false);

        TextView textViewA = (TextView) messageView.findViewById(R.id.about_version);
        textViewA.setText(strVersion);

        WebView webHelp = (WebView) messageView.findViewById(R.id.webView6);
        String webDataFile = getString(R.string.app_helpfile_nef_demo);
        webHelp.loadUrl(webDataFile);

        TextView textView = (TextView) messageView.findViewById(R.id.about_credits);
        int defaultColor = textView.getTextColors().getDefaultColor();
        // Sets the credits text to its own default color, turning the color list into a single
        // color.
        textView.setTextColor(defaultColor);

        // build dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setIcon(R.drawable.icon);
        builder.setTitle(R.string.app_name_nef_demo);
        builder.setView(messageView);
        builder.create();
        builder.show();
    }

    /**
     * Compares the stored viewed version code with the installed one. On a fresh install the
     * stored value defaults to 0, so the first launch shows the changelog. The new code is saved
     * before the dialog opens, so later launches of the same version skip it. A failed package
     * lookup skips the whole check.
     */
    public void show_changelog() {
        try {
            // Application Version
            PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            int versionCode = packageInfo.versionCode;
            String versionName = packageInfo.versionName;

            // Previous seen Changelog Version
            SharedPreferences settings = PreferenceManager
                    .getDefaultSharedPreferences(getBaseContext());
            int viewedChangelogVersion = settings.getInt(
                    PrefConst.PREF_VERSION_VIEWED, 0);

            // Changelog due this version
            if (viewedChangelogVersion < versionCode) {
                // Remember we have seen this changelog now
                SharedPreferences.Editor editor = settings.edit();
                editor.putInt(PrefConst.PREF_VERSION_VIEWED, versionCode);
                editor.commit();

                changelog(versionName);
            }
        }

        catch (PackageManager.NameNotFoundException e) {
        }
    }

    public void changelog(String versionname) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.changelog, null);
        // The OK button's listener is empty; the dialog closes itself on the button press.
        new AlertDialog.Builder(this)
        .setTitle("Changelog " + versionname)
        .setIcon(android.R.drawable.ic_menu_info_details)
        .setView(view)
        .setNegativeButton(getString(R.string.lbl_ok),
                new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,
                    int whichButton) {
            }
        }).show();
    }

    /**
     * Deletes the entries directly inside the external cache folder, and only when the preference
     * is set. File.delete does not remove a folder that still has content, so nested files are not
     * cleared.
     */
    private void ClearCacheDir()
    {
        if (_pref_clearcache)
        {
            String tmpPath = getExternalCacheDir().getAbsolutePath();
            // clear cache
            File[] files = new File(tmpPath).listFiles();
            for (File f : files) 
            {
                f.delete();
            }
        }
    }

    // open parent folder
    private void ShowParentDirectory(FileItem fi) {
        page=0;
        inLiteList=0;
        inMaxList=0;
        File fif=new File(fi.GetFilepath());
        if (fif==null)
        {
            Toast.makeText(this, R.string.lbl_foldernotreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!fif.exists())
        {
            DrawRoots();
            return;
        }
        if (!fif.canRead())
        {
            Toast.makeText(this, R.string.lbl_foldernotreadable, Toast.LENGTH_SHORT).show();
            return;
        }

        // The lists are cleared only after the checks above pass, so a failed move keeps the old
        // view.
        threadinglist.clear();
        fileslist.clear();
        fulllist.clear();
        System.gc();

        // Leaving the top folder of a root, where its path equals the root path, returns to the
        // root list instead of listing the folder's parent.
        if (fi.GetFilepath()==null || fi.GetFilepath().equals(fi.GetRootpath()))
        {
            DrawRoots();
            return;
        }
        DirectoryItem parentDir = new DirectoryItem(this,fi.GetParentFilepath(),fi.GetRootpath());

        txtFolderViewFolder.setText(parentDir.GetFilepath());

        GotoParentItem pi=new GotoParentItem(this, parentDir.GetFilepath(), parentDir.GetRootpath());
        fulllist.add(pi);
        // Order in fulllist: parent entry, subfolders, then NEF files, each group sorted
        // case-insensitively by SortList. Paging and BuildParentPage's index lookup both depend on
        // this order.
        List<String> items = SortList(parentDir.GetDirectories());
        for (String s : items) {
            DirectoryItem di = new DirectoryItem(this,s,parentDir.GetRootpath());
            fulllist.add(di);
        }
        for(String s : SortList(parentDir.GetFiles(FileItemType.NEF)))
        {
            NEFItem ci;
            ci=new NEFItem(this, s, parentDir.GetRootpath());
            fulllist.add(ci);

        }

        // The new parent entry also becomes the Back target.
        currentParent=pi;
        BuildParentPage(fi);
    }

    // open sub folder
    private void ShowSubDirectory(FileItem fi) {
        page=0;
        inLiteList=0;
        inMaxList=0;
        File fif=new File(fi.GetFilepath());
        if (fif==null)
        {
            Toast.makeText(this, R.string.lbl_foldernotreadable, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!fif.exists())
        {
            DrawRoots();
            return;
        }
        {
            if (!fif.canRead())
            {
                Toast.makeText(this, R.string.lbl_foldernotreadable, Toast.LENGTH_SHORT).show();
                return;
            }
            txtFolderViewFolder.setText(fi.GetFilepath());

            threadinglist.clear();
            fileslist.clear();
            fulllist.clear();
            System.gc();

            // The parent entry carries the opened folder's own path; ShowParentDirectory lists
            // that path's parent.
            GotoParentItem pi = new GotoParentItem(this,fi.GetFilepath(),fi.GetRootpath());
            fulllist.add(pi);

            List<String> items = SortList(fi.GetDirectories());
            for (String s : items)
            {
                DirectoryItem di = new DirectoryItem(this,s,fi.GetRootpath());
                fulllist.add(di);
            }

            for(String s : SortList(fi.GetFiles(FileItemType.NEF)))
            {
                NEFItem ci;
                ci=new NEFItem(this, s, fi.GetRootpath());
                fulllist.add(ci);
            }

            currentParent=pi;
            BuildSubPage();
        }
    }

    /**
     * Finds the index of the folder just left in the new fulllist and turns it into a page. Index
     * 234 with pages of 100 gives page 2. After the page is built, the grid scrolls to that
     * folder's cell. The range check covers a folder that is no longer listed.
     */
    private void BuildParentPage(FileItem fiOld)
    {
        Multiselect_Disable();
        inLiteList=0;
        inMaxList=0;
        threadinglist.clear();
        fileslist.clear();
        System.gc();

        int posOld=-1;
        for(int i=0;i<fulllist.size();i++)
        {
            FileItem fi1=fulllist.get(i);
            if (fi1.GetFilepath().equals(fiOld.GetFilepath()))
            {
                posOld=i;
                break;
            }
        }
        if (posOld>-1)
            page=posOld/inMaxListLimit;

        BuildSubPage();

        int pos=adapter.GetItemPos(fiOld);
        if (pos>-1 && pos<gridview.getCount())
            gridview.setSelection(pos);
    }

    /**
     * Builds the visible page. With 250 entries on page 1 the grid holds a previous marker,
     * entries 100 to 199 and a next marker, 102 cells in all. NEF entries are queued for reading
     * up to the lite cap and the page size, and each queued item is unselected first.
     */
    private void BuildSubPage()
    {
        Multiselect_Disable();
        inLiteList=0;
        inMaxList=0;
        threadinglist.clear();
        fileslist.clear();
        System.gc();
        // Clamp a page number that runs past the end, which can happen after deletions shrink the
        // list. With 250 items, page 3 starts at 300, so it becomes 249/100 = page 2, showing
        // items 200 to 249; with 200 items it becomes page 1, the last full one.
        if (page*inMaxListLimit>=fulllist.size()) {
            // With an empty fulllist this gives (0-1)/100, which Java integer division truncates
            // to 0, so the page never goes negative here.
            page=(fulllist.size()-1)/inMaxListLimit;
        }
        if (page>0)
        {
            PagePrevItem prevI=new PagePrevItem(this,"","",page-1);
            fileslist.add(prevI);
        }
        // iEnd is capped at the list size, so the last page can be short: with 250 entries, page 2
        // runs from 200 to 250.
        int iStart=page*inMaxListLimit;
        int iEnd=Math.min(fulllist.size(), (page+1)*inMaxListLimit);
        for(int i=iStart;i<iEnd;i++)
        {
            FileItem fi=fulllist.get(i);
            fileslist.add(fi);

            // read NEF files
            if ((isLite && inLiteList<inLiteListLimit) || (!isLite))
            {
                if (inMaxList<inMaxListLimit)
                {
                    if (fi.GetType().equals(FileItemType.NEF))
                    {
                        inLiteList++;
                        inMaxList++;
                        if (fi.GetType().equals(FileItemType.NEF)) {
                            NEFItem nef=(NEFItem)fi;
                            nef.SetSelected(false);
                            threadinglist.add(nef);
                        }
                    }
                }
            }
        }

        // The next marker appears only when entries remain beyond this page.
        if (fulllist.size()>iEnd)
        {
            PageNextItem nextI=new PageNextItem(this,"","",page+1);
            fileslist.add(nextI);
        }

        // The adapter must be rebuilt before reading starts, because the reader hands finished
        // items back to adapter.
        RefreshItems();
        ReadFiles();
    }

    private boolean IsinMultiselect(FileItem fi)
    {
        for (FileItem f : multiselect_fileslist)
        {
            if (f.GetType().equals(FileItemType.CR2))
                if (fi.GetFilepath()==f.GetFilepath())
                    return true;
        }
        return false;
    }

    // read NEF files
    private void ReadFiles()
    {
        if (mChildHandler!=null)
        {
            mChildHandler.removeMessages(0);
            if (threadinglist.size()>0)
                pd = ProgressDialog.show(this, "", getString(R.string.lbl_inProgress), true, false);
            for (NEFItem ci:threadinglist) {
                Message msg = mChildHandler.obtainMessage(0);
                msg.obj = ci;
                mChildHandler.sendMessage(msg);
			}
		}
	}

    // build drive and mount point items
    private void DrawRoots() {
        inLiteList=0;
        inMaxList=0;

        fileslist = new ArrayList<FileItem>();

        List<String> realRoots=new ArrayList<>();
        File fmnt=new File("/");
        File[] fsub = fmnt.listFiles();
        for (File f : fsub)
        {
            if (f != null && f.exists() && f.isDirectory())
            {
                realRoots.add(f.getAbsolutePath());
            }
        }

        for (String sr : SortList(realRoots))
        {
            fileslist.add(new RootItem(this, sr, RootType.FOLDER));
        }

        txtFolderViewFolder.setText("/");
        RefreshItems();
    }

    // set items to gridview
    private void RefreshItems() {
        FileItem[] arr=new FileItem[fileslist.size()];
        arr=fileslist.toArray(arr);
        adapter=new FileItemAdapter(this,Arrays.asList(arr),_pref_smallthumbs,_pref_showdate,_pref_showcaptureinfo);
        gridview.setLayoutAnimation(AnimationSetScroll.GetScrollController());
        gridview.setAdapter(adapter);
    }

    // sort strings from string array
    private List<String> SortList(List<String> list){
        String strlist[]= list.toArray(new String[list.size()]);
        Arrays.sort(strlist, new Comparator<String>() {
            @Override 
            public int compare(String f1, String f2) {
                return f1.toLowerCase().compareTo(f2.toLowerCase());
            }
        });
        return Arrays.asList(strlist);
    }

    /**
     * Whether the single or the batch delete runs is decided when Yes is pressed, from the
     * multiselect flag at that moment. fi is only used for the single delete.
     */
    private void DeleteFileDialog(final FileItem fi)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    if (_multiselect)
                        DeleteFiles();
                    else
                        DeleteFile(fi);
                    break;

                case DialogInterface.BUTTON_NEGATIVE:
                    //No button clicked
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.lbl_delete_image))
        .setPositiveButton(getString(R.string.lbl_yes), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_no), dialogClickListener).show();
    }

    /**
     * After the file is deleted, the matching entry is removed from fulllist by path; with several
     * matches the last one wins. The page is then rebuilt, which clamps the page index if the list
     * shrank. A failed delete leaves the list as it was.
     */
    private void DeleteFile(FileItem fi)
    {
        File f=new File(fi.GetFilepath());
        if (f.delete())
        {
            FileItem fDel=null;
            for (FileItem fDel1:fulllist)
            {
                if (fDel1.GetFilepath().equals(fi.GetFilepath()))
                    fDel=fDel1;
            }
            if (fDel!=null)
                fulllist.remove(fDel);

            BuildSubPage();
            Toast.makeText(this, R.string.lbl_deleted_image, Toast.LENGTH_LONG).show();
        }
        else
        {
            Toast.makeText(this, R.string.lbl_deleted_not_image, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Runs on the UI thread. Files that fail to delete stay in fulllist without any message. The
     * page is rebuilt once, after the loop.
     */
    private void DeleteFiles()
    {
        for (int i=0; i<multiselect_fileslist.size(); i++)
        {
            NEFItem fi=(NEFItem)multiselect_fileslist.get(i);
            File f=new File(fi.GetFilepath());
            if (f.delete())
            {
                FileItem fDel=null;
                for (FileItem fDel1:fulllist)
                {
                    if (fDel1.GetFilepath().equals(fi.GetFilepath()))
                        fDel=fDel1;
                }
                if (fDel!=null)
                    fulllist.remove(fDel);
            }
        }
        BuildSubPage();
        Multiselect_Disable();
    }

    // delete selected files in background
    class DeleteThread extends Thread
    {
        /**
         * Deletes the selected files on this worker thread. For each file deleted, it asks the UI
         * thread, through mAdapterRemoveHandler, to drop that item from the grid.
         */
        @Override
        public void run() {
            setName("NEFProgressbarThread");

            for (int i=0; i< multiselect_fileslist.size(); i++)
            {
                NEFItem fi=(NEFItem) multiselect_fileslist.get(i);
                // delete file
                File f=new File(fi.GetFilepath());
                if (f.delete())
                {
                    Message toMain = mAdapterRemoveHandler.obtainMessage();
                    toMain.obj=fi;
                    mAdapterRemoveHandler.sendMessage(toMain);
                }
            }
            mDeleteHandler.sendEmptyMessage(0);
        }
    }

    private void SaveFile(FileItem fi)
    {
        NEFItem nef=(NEFItem)fi;
        SaveToSingleFileCheckPath(nef);
    }

    private void SaveToSingleFileCheckPath(final NEFItem nef)
    {
        // The dialog lets the user edit the preferred path before the folder check; otherwise the
        // stored path is used as it is.
        if (_pref_showsavetopath)
            ShowSaveToPathDialog(nef, _pref_savetopath);
        else
            CheckSaveToPathExist(nef,_pref_savetopath);
    }

    private void ShowSaveToPathDialog(final NEFItem nef, final String destpath)
    {
        final EditText input = new EditText(this);
        input.setText(destpath);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // Trimmed and given a trailing slash so file names can be appended directly:
                    // "/sdcard" becomes "/sdcard/".
                    String dpath=input.getText().toString().trim();
                    if (!dpath.endsWith("/"))
                        dpath=dpath+"/";
                    CheckSaveToPathExist(nef,dpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(input);
        builder.setMessage(getString(R.string.lbl_savetopath))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    /**
     * If the target is not an existing folder, the user is offered to create it. Otherwise the
     * preview is copied, and a toast reports either the target built from the temporary preview
     * name or a failure.
     */
    private void CheckSaveToPathExist(final NEFItem nef, final String destpath)
    {
        File f=new File(destpath);
        if (f==null)
            ShowSaveToPathCreate(nef,destpath);
        else if(!f.isDirectory())
            ShowSaveToPathCreate(nef,destpath);
        else if (SaveToFile(nef, destpath))
        {
            File f2=new File(nef.GetImageInfo().TmpLargeFilename);
            String fileSave=destpath+f2.getName().replace(".l.jp_", ".jpg");
            Toast.makeText(this,getString(R.string.lbl_saved_image)+" "+fileSave, Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(this,R.string.lbl_saved_not_image, Toast.LENGTH_SHORT).show();
    }

    private void ShowSaveToPathCreate(final NEFItem nef, final String destpath)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    // File.mkdir creates only the last path part. The check then runs again, so if
                    // creation failed the create prompt appears again until the user cancels.
                    File f=new File(destpath);
                    f.mkdir();
                    CheckSaveToPathExist(nef,destpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.lbl_savetopathcreate))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    /**
     * Fails when no large preview can be made. The target name is the whole file name in lower
     * case with ".nef" replaced, so "DSC_0001.NEF" becomes "dsc_0001.jpg". An existing file with
     * that name is overwritten by copyfile.
     */
    private boolean SaveToFile(NEFItem nef, String destpath)
    {
        if (!nef.CreateLargePreviewImage(_pref_clearcache_folder))
            return false;
        String srcFile=nef.GetImageInfo().TmpLargeFilename;
        String dstFile=destpath+nef.GetFilenameOnly().toLowerCase().replace(".nef",".jpg");
        return copyfile(srcFile,dstFile);
    }

    private void BackupFile(FileItem fi)
    {
        NEFItem nef=(NEFItem)fi;
        BackupSingleFileCheckPath(nef);
    }

    private void BackupSingleFileCheckPath(final NEFItem nef)
    {
        // Same path flow as saving, but the original file is copied instead of a preview.
        if (_pref_showbackuppath)
            ShowBackupPathDialog(nef, _pref_backuppath);
        else
            CheckBackupPathExist(nef,_pref_backuppath);
    }

    private void ShowBackupPathDialog(final NEFItem nef, final String destpath)
    {
        final EditText input = new EditText(this);
        input.setText(destpath);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    String dpath=input.getText().toString().trim();
                    if (!dpath.endsWith("/"))
                        dpath=dpath+"/";
                    CheckBackupPathExist(nef,dpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(input);
        builder.setMessage(getString(R.string.lbl_savetopath))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    private void CheckBackupPathExist(final NEFItem nef, final String destpath)
    {
        File f=new File(destpath);
        if (f==null)
            ShowBackupPathCreate(nef,destpath);
        else if(!f.isDirectory())
            ShowBackupPathCreate(nef,destpath);
        else if (BackupToFile(nef, destpath))
        {
            // The toast names the target from OrigFilename in the image info.
            String fileSave=destpath+nef.GetImageInfo().OrigFilename;
            Toast.makeText(this,getString(R.string.lbl_saved_image)+" "+fileSave, Toast.LENGTH_SHORT).show();
        }
        else
            Toast.makeText(this,R.string.lbl_saved_not_image, Toast.LENGTH_SHORT).show();
    }

    private void ShowBackupPathCreate(final NEFItem nef, final String destpath)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    File f=new File(destpath);
                    f.mkdir();
                    CheckBackupPathExist(nef,destpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.lbl_savetopathcreate))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    /**
     * Copies the original file under its own name into the target folder, overwriting a file of
     * the same name there.
     */
    private boolean BackupToFile(NEFItem nef, String destpath)
    {
        String srcFile=nef.GetImageInfo().OrigFullFilename;
        String dstFile=destpath+nef.GetFilenameOnly();
        return copyfile(srcFile,dstFile);
    }

    /**
     * Shares a ".jpg" copy of the temporary large preview through a chooser, using a file URI.
     * Nothing is shared if the copy fails or the preview file does not exist.
     */
    private void SendFile(FileItem fi)
    {
        NEFItem nef=(NEFItem)fi;
        if (SaveToTmp(nef))
        {
            File f=new File(nef.GetImageInfo().TmpLargeFilename);
            if (f.exists())
            {
                Intent share=new Intent(Intent.ACTION_SEND);
                share.setType("image/jpeg");
                share.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + nef.GetImageInfo().TmpLargeFilename.replace(".l.jp_", ".jpg")));
                startActivity(Intent.createChooser(share, "Share Image"));
            }
        }
    }

    /**
     * The result of CreateLargePreviewImage is not checked here. If no preview file exists,
     * copyfile fails to open it and returns false.
     */
    private boolean SaveToTmp(NEFItem nef)
    {
        nef.CreateLargePreviewImage(_pref_clearcache_folder);
        String srcFile=nef.GetImageInfo().TmpLargeFilename;
        String dstFile=nef.GetImageInfo().TmpLargeFilename.replace(".l.jp_",".jpg");
        return copyfile(srcFile,dstFile);
    }

    private void BackupFiles()
    {
        // Batch backup uses the same path dialog, but continues with the thread-based check that
        // covers the whole selection.
        if (_pref_showbackuppath)
            ShowBackupFilesPathDialog(_pref_backuppath);
        else
            CheckBackupFilesPathExist(_pref_backuppath);
    }

    private void ShowBackupFilesPathDialog(final String destpath)
    {
        final EditText input = new EditText(this);
        input.setText(destpath);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    String dpath=input.getText().toString().trim();
                    if (!dpath.endsWith("/"))
                        dpath=dpath+"/";
                    CheckBackupFilesPathExist(dpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(input);
        builder.setMessage(getString(R.string.lbl_savetopath))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    /**
     * After the folder check the path goes into files_backuppath for BackupThread to read. The
     * progress dialog opened here is closed by mBackupHandler, or by ShowPathNotFound when the
     * thread finds the folder not writable.
     */
    private void CheckBackupFilesPathExist(final String destpath)
    {
        File f=new File(destpath);
        if (f==null)
            ShowBackupFilesPathCreate(destpath);
        else if(!f.isDirectory())
            ShowBackupFilesPathCreate(destpath);
        else
        {
            files_backuppath=destpath;
            pd = ProgressDialog.show(this, "", getString(R.string.lbl_inProgress), true, false);
            BackupThread t=new BackupThread();
            t.start();
        }
    }

    private void ShowBackupFilesPathCreate(final String destpath)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    File f=new File(destpath);
                    f.mkdir();
                    CheckBackupFilesPathExist(destpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.lbl_savetopathcreate))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    private void SaveFiles()
    {
        if (_pref_showsavetopath)
            ShowSaveFilesPathDialog(_pref_savetopath);
        else
            CheckSaveFilesPathExist(_pref_savetopath);
    }

    private void ShowSaveFilesPathDialog(final String destpath)
    {
        final EditText input = new EditText(this);
        input.setText(destpath);
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    String dpath=input.getText().toString().trim();
                    if (!dpath.endsWith("/"))
                        dpath=dpath+"/";
                    CheckSaveFilesPathExist(dpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(input);
        builder.setMessage(getString(R.string.lbl_savetopath))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    /**
     * Same flow as the batch backup check, handing files_savepath to SaveThread; mSaveHandler
     * closes the dialog and reports the counts.
     */
    private void CheckSaveFilesPathExist(final String destpath)
    {
        File f=new File(destpath);
        if (f==null)
            ShowSaveFilesPathCreate(destpath);
        else if(!f.isDirectory())
            ShowSaveFilesPathCreate(destpath);
        else
        {
            files_savepath=destpath;
            pd = ProgressDialog.show(this, "", getString(R.string.lbl_inProgress), true, false);
            SaveThread t=new SaveThread();
            t.start();
        }
    }

    private void ShowSaveFilesPathCreate(final String destpath)
    {
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which){
                case DialogInterface.BUTTON_POSITIVE:
                    File f=new File(destpath);
                    f.mkdir();
                    CheckSaveFilesPathExist(destpath);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    Toast.makeText(mContext,R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
                    break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.lbl_savetopathcreate))
        .setPositiveButton(getString(R.string.lbl_ok), dialogClickListener)
        .setNegativeButton(getString(R.string.lbl_cancel), dialogClickListener).show();
    }

    private void ShareFiles()
    {
        pd = ProgressDialog.show(this, "", getString(R.string.lbl_inProgress), true, false);
        // The handler is created here on the UI thread before the thread starts, so ShareThread's
        // final message closes the dialog and leaves multiselect on the UI thread.
        mShareHandler = new Handler()
        {
            public void handleMessage(Message msg)
            {
                Multiselect_Disable();
                pd.dismiss();
            }
        };
        ShareThread t=new ShareThread();
        t.start();
    }

    // report a missing target folder from a worker thread on the ui thread
    private void ShowPathNotFound()
    {
        runOnUiThread(new Runnable() {
            public void run() {
                // Dismisses the progress dialog opened by the caller. Multiselect and the
                // selection stay as they were.
                pd.dismiss();
                Toast.makeText(mContext,R.string.lbl_pathnotfound, Toast.LENGTH_SHORT).show();
            }
        });
    }

    // copy original raw files to backup folder
    class BackupThread extends Thread
    {
        /**
         * Checks on this thread that the target is a writable folder, then makes each selected
         * item's large preview and copies its original file. Each item is unselected and redrawn
         * through mAdapterEditHandler, and one message to mBackupHandler ends the batch.
         */
        @Override public void run() {
            setName("NEFProgressbarThread");

            File dir=new File(files_backuppath);
            if (dir==null)
            {
                ShowPathNotFound();
                return;
            }
            if (!dir.isDirectory() || !dir.canWrite())
            {
                ShowPathNotFound();
                return;
            }

            files_notbackedup_count=0;
            files_backedup_count=0;
            for (int i=0; i< multiselect_fileslist.size(); i++)
            {
                NEFItem fi=(NEFItem) multiselect_fileslist.get(i);
                fi.CreateLargePreviewImage(_pref_clearcache_folder);

                String srcFile=fi.GetImageInfo().OrigFullFilename;
                // The target joins the folder's absolute path with "/" and the name from the image
                // info, so the trailing slash added earlier is not needed here.
                String dstFile=dir.getAbsolutePath()+"/"+fi.GetImageInfo().OrigFilename;

                if (copyfile(srcFile,dstFile))
                {
                    files_backedup_count++;
                }
                else
                {
                    files_notbackedup_count++;
                }
                fi.SetSelected(false);
                Message toMain = mAdapterEditHandler.obtainMessage();
                toMain.obj=fi;
                mAdapterEditHandler.sendMessage(toMain);
            }

            mBackupHandler.sendEmptyMessage(0);
        }
    }

    // save preview images to sd card
    class SaveThread extends Thread
    {
        /**
         * Same shape as BackupThread, but copies the temporary large preview under the lower-cased
         * name with ".nef" replaced by ".jpg", counting successes and failures for mSaveHandler.
         */
        @Override public void run() {
            setName("NEFProgressbarThread");

            File dir=new File(files_savepath);
            if (dir==null)
            {
                ShowPathNotFound();
                return;
            }
            if (!dir.isDirectory() || !dir.canWrite())
            {
                ShowPathNotFound();
                return;
            }

            files_notsaved_count=0;
            files_saved_count=0;
            for (int i=0; i< multiselect_fileslist.size(); i++)
            {
                NEFItem fi=(NEFItem) multiselect_fileslist.get(i);
                fi.CreateLargePreviewImage(_pref_clearcache_folder);

                String srcFile=fi.GetImageInfo().TmpLargeFilename;
                String dstFile=dir.getAbsolutePath()+"/"+fi.GetFilenameOnly().toLowerCase().replace(".nef",".jpg");

                if (copyfile(srcFile,dstFile))
                {
                    files_saved_count++;
                }
                else
                {
                    files_notsaved_count++;
                }
                fi.SetSelected(false);
                Message toMain = mAdapterEditHandler.obtainMessage();
                toMain.obj=fi;
                mAdapterEditHandler.sendMessage(toMain);
            }

            mSaveHandler.sendEmptyMessage(0);
        }
    }

    // save preview images to tmp and add to send intent
    class ShareThread extends Thread
    {
        /**
         * Copies each selected item's preview to a ".jpg"-named file beside it and collects file
         * URIs. It then starts one multi-file share chooser and tells mShareHandler to close the
         * dialog.
         */
        @Override public void run() {
            setName("NEFProgressbarThread");
            ArrayList<Uri> uris=new ArrayList<Uri>(); 

            Intent share=new Intent(Intent.ACTION_SEND_MULTIPLE);
            share.setType("image/jpeg");

            for (int i=0; i< multiselect_fileslist.size(); i++)
            {
                NEFItem fi=(NEFItem) multiselect_fileslist.get(i);
                fi.CreateLargePreviewImage(_pref_clearcache_folder);

                String srcFile=fi.GetImageInfo().TmpLargeFilename;
                String dstFile=fi.GetImageInfo().TmpLargeFilename.replace(".l.jp_",".jpg");

                copyfile(srcFile,dstFile);
                fi.SetSelected(false);

                uris.add(Uri.fromFile(new File(dstFile)));

                // update fileslist
                Message toMain = mAdapterEditHandler.obtainMessage();
                toMain.obj=fi;
                mAdapterEditHandler.sendMessage(toMain);
            }

            share.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris); 

            startActivity(Intent.createChooser(share, "Share Image"));

            mShareHandler.sendEmptyMessage(0);
        }
    }

    // copy file from->to
    private boolean copyfile(String srFile, String dtFile){
        try{
            File f1 = new File(srFile);
            File f2 = new File(dtFile);
            InputStream in = new FileInputStream(f1);

            //For Overwrite the file.
            OutputStream out = new FileOutputStream(f2);

            byte[] buf = new byte[(int) Math.pow(2, 14)];
            int len;
            while ((len = in.read(buf)) > 0){
                out.write(buf, 0, len);
            }
            in.close();
            out.close();
        }
        catch(Exception e){
            return false;
        }
        return true;
    }

    // reads queued NEF files on its own looper and hands them back to the ui thread
    class NEFReaderThread extends Thread
    {
        @Override
        public void run()
        {
            setName("NEFReaderThread");

            // Looper.prepare must come before the Handler is created so that mChildHandler is
            // bound to this thread's queue. Looper.loop then blocks, handling one item at a time
            // in queue order, until onDestroy quits it.
            Looper.prepare();

            mChildHandler = new Handler()
            {
                public void handleMessage(Message msg)
                {
                    NEFItem nef=(NEFItem)msg.obj;
                    // The read runs here, off the UI thread; the item is then passed to
                    // mAdapterSetHandler so the grid is only touched on the UI thread.
                    nef.ReadData(_pref_clearcache_folder);
                    Message toMain = mAdapterSetHandler.obtainMessage();
                    toMain.obj=nef;
                    mAdapterSetHandler.sendMessage(toMain);
                }
            };
            Looper.loop();
        } 
    }

    // switch multiselect on and show the matching icon
    private void Multiselect_Enable()
    {
        _multiselect=true;
        // Starting multiselect always begins with an empty selection.
        multiselect_fileslist.clear();

        ImageView imgButtonMultiselect=(ImageView)findViewById(R.id.imgbtnMultiselect);
        // Only one of the two controls exists, depending on API level, so each is null-checked
        // before its icon is swapped.
        if (imgButtonMultiselect!=null)
            imgButtonMultiselect.setImageResource(R.drawable.ic_menu_clear_playlist);

        if (mnuMultiselect!=null)
            mnuMultiselect.setIcon(R.drawable.ic_menu_clear_playlist);
    }

    // switch multiselect off and show the matching icon
    private void Multiselect_Disable()
    {
        _multiselect=false;
        multiselect_fileslist.clear();

        ImageView imgButtonMultiselect=(ImageView) findViewById(R.id.imgbtnMultiselect);
        if (imgButtonMultiselect!=null)
            imgButtonMultiselect.setImageResource(R.drawable.ic_menu_mark);

        if (mnuMultiselect!=null)
            mnuMultiselect.setIcon(R.drawable.ic_menu_mark);
    }

    // vibrate phone, if preference is set, clear selection and toggle multiselect
    private void Multiselect_Switch()
    {
        if (vibr!=null)
            if (_pref_haptic) vibr.vibrate(vibratedelay);

        // Clears the highlight on every NEF item in the adapter before switching, so no selection
        // shows after a mode change.
        for ( int i = 0;i< adapter.getCount();i++)
        {
            final FileItem mI=(FileItem)adapter.getItem(i);
            if (mI.GetType()==FileItemType.NEF)
            {
                ((NEFItem)mI).SetSelected(false);
                adapter.SetItem(mI);
            }
        }


        multiselect_fileslist.clear();
        if (_multiselect)
            Multiselect_Disable();
        else
            Multiselect_Enable();
    }

    private void InvertSelection()
    {
        // The adapter computes the inverted selection, and its returned list replaces the
        // selection list.
        multiselect_fileslist = adapter.InvertSelection();
    }

    // build drive and mount point items
    private void DrawMntRoot() {
        inLiteList=0;
        inMaxList=0;

        fileslist = new ArrayList<FileItem>();

        List<String> realRoots=new ArrayList<String>();
        realRoots.add("/mnt");

        for (String sr : SortList(realRoots))
        {
            fileslist.add(new RootItem(this, sr, RootType.INTERNAL_SD));
        }

        txtFolderViewFolder.setText("/");
        RefreshItems();
    }

    // build drive and mount point items
    private void DrawMountRoots() {
        inLiteList=0;
        inMaxList=0;

        fileslist = new ArrayList<FileItem>();

        List<String> realRoots=new ArrayList<String>();
        // Mount points from the volume table come first, but only folders that exist and can be
        // read.
        List<String> fstabRoots=ReadFStab();
        for (String s:fstabRoots) {
            File fs=new File(s);
            if (fs!=null && fs.exists() && fs.isDirectory() && fs.canRead())
                realRoots.add(s);
        }

        for (String root:Roots)
        {
            File fmnt=new File("/"+root);
            if (fmnt!=null && fmnt.exists() && fmnt.isDirectory() && fmnt.canRead())
            {
                File[] fsub = fmnt.listFiles();
                for (File f : fsub)
                {
                    if (f.exists() && f.canRead() && f.isDirectory())
                    {
                        boolean blFound=false;
                        for (String bl:Blacklist)
                        {
                            if (f.getName().toLowerCase().equals(bl.toLowerCase()))
                            {
                                blFound=true;
                                break;
                            }
                        }

                        if (blFound)
                            break;

                        boolean alreadyFound=false;
                        for (String dir:realRoots)
                        {
                            File fDir=new File(dir);
                            // A child folder counts as already listed when CompareDir finds the
                            // same names in the same order as an existing root, so two paths to
                            // the same storage appear once.
                            if (CompareDir(f, fDir))
                            {
                                alreadyFound=true;
                                break;
                            }
                        }

                        if (!alreadyFound)
                            realRoots.add(f.getAbsolutePath());
                        else
                            break;
                    }
                }
            }
        }
        for (String sr : SortList(realRoots))
        {
            File srF=new File(sr);
            // Names are classified in lower case. "extSdCard" has "sd" and "ext" and becomes
            // EXTERNAL_SD; "sdcard0" becomes INTERNAL_SD; "usbdisk", with neither "sd" nor "card",
            // becomes USB_STORAGE.
            if (srF.getName().toLowerCase().contains("sd") || srF.getName().toLowerCase().contains("card"))
            {
                if (srF.getName().toLowerCase().contains("ext"))
                    fileslist.add(new RootItem(this, sr, RootType.EXTERNAL_SD));
                else
                    fileslist.add(new RootItem(this, sr, RootType.INTERNAL_SD));
            }
            else
                fileslist.add(new RootItem(this, sr, RootType.USB_STORAGE));
        }

        txtFolderViewFolder.setText("/");
        RefreshItems();
    }

    // build drive and mount point items
    private void DrawStorageRoots() {
        inLiteList=0;
        inMaxList=0;

        fileslist = new ArrayList<FileItem>();

        // Probes fixed candidate paths. When no external card is found, the internal card is shown
        // with the external-card type instead.
        String extSD=HasExternalSDCard();
        if (extSD!=null)
        {
            RootItem r=new RootItem(this, extSD, RootType.EXTERNAL_SD);
            fileslist.add(r);
        }
        String intSD=HasInternalSDCard();
        if (intSD!=null)
        {
            RootItem r;
            if (extSD!=null)
                r=new RootItem(this, intSD, RootType.INTERNAL_SD);
            else
                r=new RootItem(this, intSD, RootType.EXTERNAL_SD);
            fileslist.add(r);
        }
        String extUSB=HasUSBStorage();
        if (extUSB!=null)
        {
            RootItem r=new RootItem(this, extUSB, RootType.USB_STORAGE);
            fileslist.add(r);
        }

        txtFolderViewFolder.setText("/");
        RefreshItems();
    }

    // compare directories by size and file names
    private boolean CompareDir(File f1, File f2)
    {
        File[] children1 = f1.listFiles();
        File[] children2 = f2.listFiles();

        if (children1.length==children2.length)
        {
            for (int i=0;i<children1.length;i++)
            {
                String name1=children1[i].getName();
                String name2=children2[i].getName();
                if (!name1.equals(name2))
                    return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Collects mount points from dev_mount lines, matched case-insensitively. A line is split on
     * single spaces, needs at least five tokens, and its third token counts when it starts with
     * "/". From "dev_mount sdcard /mnt/sdcard auto x" this takes "/mnt/sdcard". Any exception,
     * such as a missing file, returns the entries gathered so far, which may be none.
     */
    private List<String> ReadFStab()
    {
        List<String> roots=new ArrayList<String>();

        final File f = new File("/etc/vold.fstab");

        try {
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(f));
            BufferedReader reader = new BufferedReader(new InputStreamReader(stream));

            String line = reader.readLine();
            while(line!=null) {
                if (line.toLowerCase().startsWith("dev_mount"))
                {
                    String[] tok=line.split(" ");
                    if (tok.length>=5)
                    {
                        if (tok[2].toLowerCase().startsWith("/"))
                        {
                            roots.add(tok[2]);
                        }
                    }
                }
                line = reader.readLine();
            }
            reader.close();
            stream.close();
        }
        catch (Exception e) { }

        return roots;
    }

    /**
     * Returns the absolute path of the first candidate that exists and is writable, so the order
     * of the candidate array sets the priority. Returns null when none qualifies; an exception
     * from the write check skips that candidate.
     */
    private String FindRoot(String[] ext)
    {
        for (int i=0;i<ext.length;i++)
        {
            File f = new File(ext[i]);
            if (f.exists())
            {
                try {
                    if (f.canWrite())
                        return f.getAbsolutePath();
                } catch(Exception e) { }
            }
        }
        return null;
    }

    private String HasExternalSDCard()
    {	
        // Candidates are tried in this order, and the first writable one is used.
        return FindRoot(new String[]{"/mnt/sdcard/external_sd","/mnt/external_sd","/Removable/MicroSD"});
    }
    private String HasInternalSDCard()
    {
        return FindRoot(new String[]{"/mnt/sdcard"});
    }
    private String HasUSBStorage()
    {
        // USB candidates, tried in order like the card lookups.
        return FindRoot(new String[]{"/mnt/usb_storage","/Removable/SD"});
    }
}
