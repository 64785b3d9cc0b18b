/*
 * Full-screen viewer that pages through a list of images passed in the launching intent, decodes
 * each image's large preview from its temporary file and shows it with its capture details.
 * onCreate reads the list, the current entry and the preferences from the extras, restores the
 * position and toolbar state after recreation, then calls LoadImage, which fills the info panel
 * and builds a fitted matrix that onTouch later drags and pinch-zooms. Taps are mapped by
 * TouchInView to toolbar slots and dispatched by CheckButtonClick to paging, save, share, info,
 * backup and zoom-reset actions. The toolbar moves between hidden, buttons-only and full states
 * through transition methods that share two visibility flags and a Handler timer that collapses
 * the full toolbar after a delay. Save copies the preview file and backup copies the original file
 * into a folder, which dialogs can let the user choose and create.
 */
package com.zalmevo.nefthumbnailerdemo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AnimationUtils;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.zalmevo.thumbnailer.io.FileHelper;
import com.zalmevo.thumbnailer.raw.ImageInfo;
import com.zalmevo.thumbnailer.raw.Rational64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as the touch listener of the image view, so every gesture and every toolbar tap
 * arrives through onTouch.
 */
public class ImagePreview extends Activity implements View.OnTouchListener {

	/**
	 * Holds the activity so that anonymous listeners and Runnables, where this means the inner
	 * object, can still make toasts and load animations.
	 */
	private Context mContext;
	/**
	 * The decoded and possibly rotated preview now on screen; LoadImage recycles it before
	 * decoding the next one, and onDestroy recycles it last.
	 */
	private Bitmap mBitmap;

	private boolean _pref_haptic = false; // haptic feedback on menu touches (if available)
	private boolean _pref_toolbar_always = false; // always display toolbar
	private boolean _pref_toolbar_buttons = false; // always display transparent toolbar buttons
	private boolean _pref_captureinfo = false; // capture info on mainview
	private boolean _pref_showsavetopath = false; // show 'save' path selection dialog
	private String  _pref_savetopath = "/sdcard/"; // save to path	
	private String  _pref_backuppath = "/sdcard/"; // save to backup path	
	private boolean _pref_showbackuppath = false; // show backup path selection dialog
	private boolean _pref_clearcache_folder = false; // clear cache folder

	private Vibrator vibr; // haptic feedback on menu touches (if available)
	private LinearLayout linToolBar;
	private LinearLayout linInfo;
	private LinearLayout linCaptureInfo;	
	private ImageInfo iInfo;
	/**
	 * Images in paging order; actPos indexes into it, and paging moves one entry at a time between
	 * index 0 and size-1.
	 */
	private List<ImageInfo> imlist = new ArrayList<ImageInfo>();
	/**
	 * Stays -1 until onCreate sets it from the saved state or from a filename search.
	 */
	private int actPos = -1;
	private static int toolbardelay = 8000; // toolbar delay after user interaction
	private static int vibratedelay = 50; // vibrator milli seconds
	/**
	 * Must equal the number of toolbar slots, since TouchInView splits the toolbar width into this
	 * many equal parts.
	 */
	private static int btnCount = 7; // number of buttons
	/**
	 * The transition methods never set both flags; both false means the toolbar is hidden or the
	 * info panel is showing.
	 */
	private boolean isVisibleToolbar = false;
	private boolean isVisibleToolbarButton = false;

	private DisplayMetrics metrics;
	private ImageView view;
	private Handler mHandler = new Handler();
	private boolean isHoneycomb = false; 
	/**
	 * Posted by StartToolbarTimer and cancelled by every transition method, so at most one
	 * collapse is pending; when it fires the full toolbar shrinks to buttons or disappears.
	 */
	private Runnable mUpdateTimeTask = new Runnable() { // show/hide toolbar, for using saved _pref_toolbar_buttons pref
		public void run() {
			if(_pref_toolbar_buttons) {
				FullToButton();
			} else {
				FullToNull();
			}
		}
	};

	/**
	 * onTouch sets DRAG on the first finger down, ZOOM once a second finger lands far enough away,
	 * and NONE when a finger lifts.
	 */
	static final int NONE = 0;
	static final int DRAG = 1;
	static final int ZOOM = 2;
	static final int TAP = 3;
	int mode = NONE;

	/**
	 * start is where the first finger went down and is used for drag offsets and the tap test; mid
	 * is the pivot of a pinch.
	 */
	PointF start = new PointF();
	PointF mid = new PointF();
	/**
	 * Finger spacing when the pinch began; each move scales by the current spacing divided by this
	 * value.
	 */
	float oldDist = 1f;
	/**
	 * Reused buffer for Matrix.getValues so that touch moves do not allocate an array each time.
	 */
	private float[] matrixValues = new float[9];
	/**
	 * matrix is what the view shows; matrix_fit and scale_fit record the whole-image fit from
	 * LoadImage; savedMatrix is the snapshot taken when a gesture starts.
	 */
	Matrix matrix = new Matrix();
	Matrix matrix_fit = new Matrix();
	float scale_fit = 1f;
	float scale_100 = 1f;
	Matrix savedMatrix = new Matrix();
	private RectF viewRect;
	private float height, width, maxZoom, minZoom;

	/*
	 * On create
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Window features must be requested before any content is set, so this comes ahead of
		// setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		super.onCreate(savedInstanceState);

		// check sdk version for honeycomb
		isHoneycomb = Integer.parseInt(Build.VERSION.SDK) >= 11;

		// get handle to the vibrator
		vibr = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

		// Screen size in pixels, which LoadImage uses to fit each preview.
		metrics = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(metrics);

		// full screen
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);		

		// Set the main UI         
		setContentView(R.layout.imageitem);

		// The list, the current entry and all preferences come from the intent; without extras the
		// preferences keep their field defaults.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			iInfo = extras.getParcelable("IMAGEINFO");
			imlist = extras.getParcelableArrayList("IMAGEINFOLIST");
			_pref_haptic = extras.getBoolean("PREF_HAPTIC");
			_pref_toolbar_always = extras.getBoolean("PREF_TOOLBARALWAYS");
			_pref_toolbar_buttons = extras.getBoolean("PREF_TOOLBARBUTTONS");
			_pref_captureinfo = extras.getBoolean("PREF_CAPTUREINFO");
			_pref_showsavetopath = extras.getBoolean("PREF_SHOWSAVETOPATH");
			_pref_savetopath = extras.getString("PREF_SAVETOPATH");
			_pref_showbackuppath = extras.getBoolean("PREF_SHOWBACKUPPATH");
			_pref_backuppath = extras.getString("PREF_BACKUPPATH");
			_pref_clearcache_folder = extras.getBoolean("PREF_CLEARCACHEFOLDER");
		}				
		// After recreation, such as a rotation, the saved index and toolbar flags win over the
		// entry passed in the intent.
		if (savedInstanceState != null) {			
			actPos = savedInstanceState.getInt("_actPos"); 
			isVisibleToolbar = savedInstanceState.getBoolean("_isVisibleToolbar");
			isVisibleToolbarButton = savedInstanceState.getBoolean("_isVisibleToolbarButton");
		} else {
			// On a first start the position is found by matching the original full filename
			// against the list.
			actPos = GetiInfoPosition();
		}		
		// The list entry at the position becomes the current image, so later paging and
		// comparisons act on the list's own objects.
		if(actPos<imlist.size()) {
			iInfo = imlist.get(actPos);
		}
		
		mContext = this;

		view = (ImageView) findViewById(R.id.imgPreview);
		
		linToolBar	= (LinearLayout) findViewById(R.id.linButtonToolbar);
		linInfo		= (LinearLayout) findViewById(R.id.linPreview);
		linCaptureInfo = (LinearLayout) findViewById(R.id.linCaptureInfo);

		// LoadImage runs before UpdateButtons and before any toolbar transition; both read the
		// current image and the views found above.
		LoadImage();       

		UpdateButtons();

		// The saved full state or the always-on preference shows the whole toolbar; otherwise
		// saved or preferred buttons-only state; otherwise it starts hidden.
		if(isVisibleToolbar || _pref_toolbar_always) {
			NullToFull();
		} else if(isVisibleToolbarButton || _pref_toolbar_buttons) {
			NullToButton();
		} else {
			FullToNull();
		}
		if(_pref_captureinfo)			
				ShowCaptureInfoSmall();
		
		// The listener is attached last, once the matrix, start and mid exist for onTouch to use.
		view.setOnTouchListener(this);
	}

	/*
	 * On SaveInstanceState
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keeping the index and the toolbar flags lets onCreate show the same image and toolbar
		// after the activity is recreated.
		savedInstanceState.putInt("_actPos", actPos);
		savedInstanceState.putBoolean("_isVisibleToolbar", isVisibleToolbar);
		savedInstanceState.putBoolean("_isVisibleToolbarButton", isVisibleToolbarButton);
		super.onSaveInstanceState(savedInstanceState);
	}
	
	/*
	 * Load image data
	 */
	private void LoadImage() {
		// Resets the matrix before the scale and offset below are post-applied; without this the
		// fit of earlier images would compound.
		matrix.setTranslate(1f, 1f);
		view.setImageMatrix(matrix);

		// Nothing is shown or changed unless there is a current image, its original file exists
		// and the large preview is created; otherwise the previous bitmap stays.
		if(iInfo!=null) {
			File f1 = new File(iInfo.OrigFullFilename);
			if(f1.exists()) {
				if(iInfo.CreateLargePreviewImage(_pref_clearcache_folder)) {

					String s = "";

					TextView txtName = (TextView) findViewById(R.id.txtPreviewName);
					if(txtName!=null) txtName.setText(iInfo.OrigFilename);
					
					TextView txtDate = (TextView) findViewById(R.id.txtPreviewDateTime);
					s = iInfo.CaptureDate;
					// Only a 19-character value is reformatted, turning "YYYY:MM:DD hh:mm:ss" into
					// "DD.MM.YYYY hh:mm:ss"; other lengths are shown unchanged.
					if(s.length()==19) {
						s = s.substring(8, 10) + "." + s.substring(5, 7) + "." + s.substring(0, 4) + " " + s.substring(11);
					}
					if(txtDate!=null) txtDate.setText(s);
					
					TextView txtSize = (TextView) findViewById(R.id.txtPreviewFileSize);
					if(txtSize!=null) txtSize.setText(FileHelper.GetFormatedFileSize(f1.length()));

					TextView txtDim = (TextView) findViewById(R.id.txtPreviewImageDimension);
					if(txtDim!=null && iInfo.ImageHeight>0 && iInfo.ImageWidth>0) {
						// Orientations 6 and 8 are the ones rotated a quarter turn below, so the
						// shown width and height are swapped to match the displayed image.
						if(iInfo.Orientation==6 || iInfo.Orientation==8) {
							txtDim.setText(String.valueOf(iInfo.ImageHeight)+" x "+String.valueOf(iInfo.ImageWidth));
						} else {
							txtDim.setText(String.valueOf(iInfo.ImageWidth)+" x "+String.valueOf(iInfo.ImageHeight));
						}
					}

					TextView txtExp = (TextView) findViewById(R.id.txtPreviewExposureTime);
					if(txtExp!=null) {
						// Exposure time, aperture, bias and focal length are each built from the
						// stored pair of integers and formatted by Rational64.
						Rational64 exp = new Rational64(iInfo.ExposureTime_Deno,iInfo.ExposureTime_Num);
						s = exp.GetRational_s1();
						txtExp.setText(s);
					}

					TextView txtFNo = (TextView) findViewById(R.id.txtPreviewFNumber);
					if(txtFNo!=null) {
						Rational64 exp = new Rational64(iInfo.FNumber_Deno,iInfo.FNumber_Num);
						s = "f/" + exp.GetRational_s2();
						txtFNo.setText(s);
					}

					TextView txtISO = (TextView) findViewById(R.id.txtPreviewISO);
					if(txtISO!=null) txtISO.setText(String.valueOf(iInfo.ISO));

					TextView txtEB = (TextView) findViewById(R.id.txtPreviewExposureBias);
					if(txtEB!=null) {
						Rational64 exp = new Rational64(iInfo.ExposureBias_Deno,iInfo.ExposureBias_Num);
						s = exp.GetRational_s2();
						txtEB.setText(s);
					}
					TextView txtWB = (TextView) findViewById(R.id.txtPreviewWhite);
					if(txtWB!=null) txtWB.setText(iInfo.Whitebalance_s);

					TextView txtFlash = (TextView) findViewById(R.id.txtPreviewFlash);
					if(txtFlash!=null) {
						// Only the lowest bit of the flash value decides between yes and no.
						if((iInfo.Flash&1)>0) {
							txtFlash.setText(R.string.lbl_yes);
						} else {
							txtFlash.setText(R.string.lbl_no);
						}
					}

					TextView txtFocal = (TextView) findViewById(R.id.txtPreviewFocalLength);
					if(txtFocal!=null) {
						Rational64 exp = new Rational64(iInfo.FocalLength_Deno,iInfo.FocalLength_Num);
						s = exp.GetRational_s2() + " mm";
						txtFocal.setText(s);
					}

					TextView txtFocus = (TextView) findViewById(R.id.txtPreviewFocus);
					if(txtFocus!=null) txtFocus.setText(iInfo.FocusMode_s);

					TextView txtCam = (TextView) findViewById(R.id.txtPreviewCamera);
					if(txtCam!=null) txtCam.setText(iInfo.CameraModel);

					// The artist row is hidden for every image.
					TableRow rowC = (TableRow) findViewById(R.id.rowArtist);
					rowC.setVisibility(View.GONE);

					TextView txtComm = (TextView) findViewById(R.id.txtPreviewComment);
					// The comment is set only when the stored text is non-empty.
					if(txtComm!=null && iInfo.Comment.length()>0) {
						txtComm.setText(iInfo.Comment);
					}

					TextView txtExpP = (TextView) findViewById(R.id.txtPreviewExposureProgram);
					if(txtExpP!=null) txtExpP.setText(GetCorrectedExposureProgram());

					// The small overlay copies its lines from the info panel: the name, the date,
					// then "exposure @ f/number, ISO value" built up in three steps.
					if(txtName!=null) {
						TextView txtCaptureInfo = (TextView) findViewById(R.id.lblCaptureInfo1);
						if(txtCaptureInfo!=null)
							txtCaptureInfo.setText(txtName.getText());
					}

					if(txtDate!=null) {
						TextView txtCaptureInfo = (TextView) findViewById(R.id.lblCaptureInfo2);
						if(txtCaptureInfo!=null)
							txtCaptureInfo.setText(txtDate.getText());
					}

					TextView txtCaptureInfo = (TextView) findViewById(R.id.lblCaptureInfo3);
					if(txtExp!=null && txtCaptureInfo!=null) txtCaptureInfo.setText(txtExp.getText());
					if(txtFNo!=null && txtCaptureInfo!=null) txtCaptureInfo.setText(txtCaptureInfo.getText() + " @ " + txtFNo.getText());
					if(txtISO!=null && txtCaptureInfo!=null) txtCaptureInfo.setText(txtCaptureInfo.getText() + ", ISO " + txtISO.getText());

					// create preview	        								
					try {
						BitmapFactory.Options bfOptions = new BitmapFactory.Options();
						// Sample size 2 halves each side, so a 2000 x 3000 preview decodes to 1000
						// x 1500, and RGB_565 takes 2 bytes per pixel, about 3 MB.
						bfOptions.inSampleSize = 2;
						bfOptions.inDither = false;
						bfOptions.inPurgeable = true;
						bfOptions.inInputShareable = true;
						bfOptions.inTempStorage = new byte[32 * 1024];
						bfOptions.inPreferredConfig = Bitmap.Config.RGB_565;

						// The previous bitmap is detached from the view and released before decoding
						// the next one, so paging through images holds only one large bitmap at a
						// time.
						if (mBitmap != null) {
							view.setImageDrawable(null);
							mBitmap.recycle();							
							mBitmap = null;
						}

						// Asks the VM to collect freed memory before the large decode allocation.
						System.gc();

						// Orientation 6 rotates by 90 degrees and 8 by -90; any other value is
						// decoded without rotation.
						if(iInfo.Orientation==6 || iInfo.Orientation==8) {
							Matrix m = new Matrix();
							if(iInfo.Orientation==6) {
								m.postRotate(90);
							}
							if(iInfo.Orientation==8) {
								m.postRotate(-90);
							}

							System.gc();

							Bitmap unrotated = BitmapFactory.decodeFile(iInfo.TmpLargeFilename, bfOptions);
							if(unrotated!=null) {
								// createBitmap makes a rotated copy, so the unrotated source is
								// recycled right after to free its memory.
								mBitmap = Bitmap.createBitmap(unrotated,0,0,unrotated.getWidth(),unrotated.getHeight(),m,false);
								unrotated.recycle();
							}
						} else {
							mBitmap = BitmapFactory.decodeFile(iInfo.TmpLargeFilename,bfOptions);
						}

						if(mBitmap!=null) {

							TextView txtDimP = (TextView) findViewById(R.id.txtPreviewImageDimensionPreview);
							if(txtDimP!=null && mBitmap.getHeight()>0 && mBitmap.getWidth()>0) {
								txtDimP.setText(String.valueOf(mBitmap.getWidth())+" x "+String.valueOf(mBitmap.getHeight()));
							}

							// Scale is the smaller of width and height ratios, keeping the whole
							// image visible; e.g. screen 800 x 480, bitmap 1000 x 800 gives
							// min(0.6, 0.8) = 0.6, offsets (800-600)/2 = 100 and (480-480)/2 = 0.
							float ScaleW = (float)metrics.widthPixels / mBitmap.getWidth();
							float mh = metrics.heightPixels;
							if(isHoneycomb) mh-=48f; // android honeycomb has on screen navbar
							float ScaleHW = Math.min(mh / mBitmap.getHeight(), ScaleW);

							float offW = (metrics.widthPixels - mBitmap.getWidth() * ScaleHW) / 2f;
							float offH = (mh - mBitmap.getHeight() * ScaleHW) / 2f;

							// Scaling before translating keeps the centring offsets in screen
							// pixels; the other order would scale the offsets too.
							matrix.postScale(ScaleHW, ScaleHW);
							matrix.postTranslate(offW, offH);
							view.setImageMatrix(matrix);
							// The fitted matrix and scale are kept for the zoom reset button and
							// as the lower zoom limit in onTouch.
							matrix_fit.set(matrix);
							scale_fit = ScaleHW;

							view.setImageBitmap(mBitmap);
							// Reads the new bitmap's intrinsic size for the drag clamp.
							init();
						}

					} catch (Exception ex) {
						// Any failure while decoding shows the exception message and closes the
						// viewer.
						Toast.makeText(this, ex.getMessage(), Toast.LENGTH_LONG).show();
						finish();
					}
					// start and mid are renewed after each load; onTouch dereferences them on
					// every touch, so they are also created with the activity.
					start = new PointF();
					mid = new PointF();
				}
			}
		}
	}

	/**
	 * The position is looked up again by filename, not read from actPos; at the first image only a
	 * toast appears, and the buttons are refreshed either way.
	 */
	private void Button_Prev() {
		int pos =  GetiInfoPosition();
		if(pos>-1) {
			if(pos>0) {
				actPos = pos-1;
				iInfo = imlist.get(actPos);
				LoadImage();
			} else {
				Toast.makeText(this, R.string.lbl_image_first, Toast.LENGTH_SHORT).show();
			}
		}
		UpdateButtons();
	}
	
	/**
	 * Mirrors Button_Prev: moves one entry forward unless already on the last image, where a toast
	 * is shown.
	 */
	private void Button_Next() {
		int pos =  GetiInfoPosition();
		if(pos>-1) {
			if(pos<imlist.size()-1) {
				actPos = pos+1;
				iInfo = imlist.get(actPos);
				LoadImage();
			} else {
				Toast.makeText(this, R.string.lbl_image_last, Toast.LENGTH_SHORT).show();
			}
		}
		UpdateButtons();
	}
	
	/**
	 * Linear search by original full filename; the first match wins, and -1 means the current
	 * image is not in the list.
	 */
	private int GetiInfoPosition() {
		int pos = -1;
		for(int i=0;i<imlist.size();i++) {
			if(iInfo.OrigFullFilename.equals(imlist.get(i).OrigFullFilename)) {
				pos = i;
				break;
			}
		}	
		return pos;
	}

	/**
	 * Re-encodes the shown bitmap as JPEG at quality 100 into the external storage root, named
	 * after the temp file with ".l.jp_" replaced by ".jpg".
	 */
	private boolean SaveToFile() {
		boolean bRet = false;
		if(mBitmap==null) return(bRet);

		File f = new File(iInfo.TmpLargeFilename);

		if(!f.exists()) return(bRet);

		File dir = Environment.getExternalStorageDirectory();
		try {
			// The file name keeps the temp file's base name, with only the ".l.jp_" part turned
			// into ".jpg".
			FileOutputStream o = new FileOutputStream(dir.getAbsolutePath() + "/" + f.getName().replace(".l.jp_",".jpg"));

			bRet = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);

			o.flush();  
			o.close();

			bRet = true;

		} catch (Exception e) {
		}		

		return bRet;
	}
	
	/**
	 * Writes the shown bitmap as a JPEG beside the temp file, with ".l.jp_" replaced by ".jpg", so
	 * Button_Share has a file to send.
	 */
	private boolean SaveToTmp() {
		boolean bRet = false;
		if(mBitmap==null) return(bRet);

		File f = new File(iInfo.TmpLargeFilename);

		if(!f.exists()) return(bRet);

		try {
			FileOutputStream o = new FileOutputStream(iInfo.TmpLargeFilename.replace(".l.jp_",".jpg"));

			bRet = mBitmap.compress(Bitmap.CompressFormat.JPEG, 100, o);

			o.flush();  
			o.close();
		} catch (Exception e) {
		}		

		return bRet;
	}
		
	/*
	 * On Destroy
	 */
	@Override
	protected void onDestroy() {
		// The view drops its bitmap before the bitmap is recycled, so it never draws a recycled
		// bitmap.
		if (view != null) {
			view.setImageBitmap(null);
		}
		if (mBitmap != null) {
			mBitmap.recycle();
			mBitmap = null;
		}
		super.onDestroy();
	}	

	/*
	 * On Window FocusChanged
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);

		// Sizes are read here rather than in onCreate because the view has no width or height
		// until it is laid out. LoadImage reads them again for each image it shows.
		if (hasFocus) {
			init();
		}
	}


	/*
	 * private methods
	 */

	/*
	 * Button Save
	 */
	private void Button_Save() {

		// save image to single file
		SaveFile(iInfo);
	}

	/**
	 * Shares the JPEG written by SaveToTmp through the system chooser, using a file URI built from
	 * the same ".jpg" path.
	 */
	private void Button_Share() {
		if(SaveToTmp()) {
			File f = new File(iInfo.TmpLargeFilename);
			if(f.exists()) {
				Intent i = new Intent(android.content.Intent.ACTION_SEND);
				i.setType("image/jpeg");
				i.putExtra(Intent.EXTRA_STREAM,Uri.parse("file://" + iInfo.TmpLargeFilename.replace(".l.jp_",".jpg")));
 				startActivity(Intent.createChooser(i, "Share Image")); 
			}
		}
	}

	/*
	 * Button Backup
	 */
	private void Button_Backup() {
		// backup file
		BackupFile(iInfo);
	}
	
	/*
	 * Button Info
	 */
	private void Button_Info() {
		// full toolbar => info
		FullToInfo();
		// The info panel replaces the small overlay, which is hidden if it is showing.
		if(linCaptureInfo.getVisibility()==View.VISIBLE) {
			HideCaptureInfoSmall();
		}
	}

	/*
	 * Button Zoom100
	 */
	private void Button_Zoom100() {
		// restore fitted zoom
		matrix.set(matrix_fit);
		// Restores the whole-image fit from LoadImage, dropping any zoom or drag.
		view.setImageMatrix(matrix);
	}

	/**
	 * maxZoom and minZoom are multiples of scale_fit, not absolute scales. width and height are
	 * the unscaled bitmap size used by the drag clamp; while no image is shown they keep their
	 * last values.
	 */
	private void init() {
		maxZoom = 10f;
		minZoom = 1f;

		if(view.getDrawable()!=null) {
			height = view.getDrawable().getIntrinsicHeight();
			width = view.getDrawable().getIntrinsicWidth();
		}
		viewRect = new RectF(0f, 0f, view.getWidth(), view.getHeight());
	}
	
	/**
	 * @see View.OnTouchListener#onTouch(android.view.View, android.view.MotionEvent)
	 */
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// This local view shadows the field; both refer to the image view that this listener is
		// attached to.
		ImageView view = (ImageView) v;

		// Masking removes the pointer index bits, so POINTER_DOWN and POINTER_UP match for any
		// finger.
		switch (event.getAction() & MotionEvent.ACTION_MASK) {

		case MotionEvent.ACTION_DOWN:
			// Moves are applied to this snapshot using the total offset from start, so rounding
			// errors do not pile up over many small moves.
			savedMatrix.set(matrix);
			start.set(event.getX(), event.getY());
			mode = DRAG;
			break;

		case MotionEvent.ACTION_POINTER_DOWN:
			// A pinch starts only if the fingers are more than 10 px apart, which keeps the later
			// ratio newDist / oldDist from blowing up.
			oldDist = spacing(event);
			if (oldDist > 10f) {
				savedMatrix.set(matrix);
				midPoint(mid, event);
				mode = ZOOM;
			}
			break;

		case MotionEvent.ACTION_UP:
			// A lift within 5 px of the down point counts as a tap and goes to the toolbar hit
			// test; there is no break, so it falls through to reset the mode.
			if(spacing(start, event) < 5f) { // TAP
				CheckButtonClick(event);
			}
		case MotionEvent.ACTION_POINTER_UP:
			mode = NONE;
			break;

		case MotionEvent.ACTION_MOVE:
			if (mode == DRAG) {
				if (spacing(start, event) > 10f) {

					// Each move rebuilds from savedMatrix, so dx and dy are the total offset since
					// the finger went down.
					matrix.set(savedMatrix);
					matrix.getValues(matrixValues);

					float currentY = matrixValues[Matrix.MTRANS_Y];
					float currentX = matrixValues[Matrix.MTRANS_X];
					// Only the X scale is read, since every scale here is uniform.
					float currentScale = matrixValues[Matrix.MSCALE_X];

					float currentHeight = height * currentScale;
					float currentWidth = width * currentScale;

					float dx = event.getX() - start.x;
					float dy = event.getY() - start.y;

					float newX = currentX + dx;
					float newY = currentY + dy;

					RectF drawingRect = new RectF(newX, newY, newX
							+ currentWidth, newY + currentHeight);

					// If the image would leave a gap, it is pushed back until an edge meets the
					// view edge; e.g. view height 480, image height 960, newY -600 puts the bottom
					// at 360, diffUp = min(120, 600) = 120, so dy grows by 120 and the bottom
					// lands at 480.
					float diffUp = Math.min(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
					float diffDown = Math.max(viewRect.bottom - drawingRect.bottom, viewRect.top - drawingRect.top);
					float diffLeft = Math.min(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);
					float diffRight = Math.max(viewRect.left - drawingRect.left, viewRect.right - drawingRect.right);

					if (diffUp > 0) {
						dy += diffUp;
					}
					if (diffDown < 0) {
						dy += diffDown;
					}
					if (diffLeft > 0) {
						dx += diffLeft;
					}
					if (diffRight < 0) {
						dx += diffRight;
					}
					// At exactly the fitted scale, dragging snaps to the fitted matrix, so the
					// fitted image cannot be moved.
					if(scale_fit != currentScale) {
						matrix.postTranslate(dx, dy);
					} else {
						matrix.set(matrix_fit);
					}
				}
			} else if (mode == ZOOM) {
				float newDist = spacing(event);
				if (newDist > 10f) {
					matrix.set(savedMatrix);
					// Zoom is held between scale_fit and 10 times scale_fit; e.g. fit 0.6, current
					// 3 and ratio 2.5 give 7.5 above the 6 limit, so the ratio becomes 6 / 3 = 2;
					// going below the fitted scale snaps back to the fitted matrix.
					float scale_new = (newDist / oldDist);
					matrix.getValues(matrixValues);
					float scale_current = matrixValues[Matrix.MSCALE_X];
					if(scale_new * scale_current < scale_fit * minZoom) {
						scale_new = (scale_fit * minZoom) / scale_current;
						matrix.set(matrix_fit);
					} else {
						if(scale_new * scale_current > scale_fit * maxZoom) {
							scale_new = (scale_fit * maxZoom) / scale_current;
						}
						// Scaling about the finger midpoint keeps the point between the fingers
						// fixed on screen.
						matrix.postScale(scale_new, scale_new, mid.x, mid.y);
					}
				}
			}
			break;
		}
		// The matrix is applied after every event, and returning true consumes the event so the
		// view keeps getting the rest of the gesture.
		view.setImageMatrix(matrix);
		return true;
	}
	
	/**
	 * Disables Previous on the first image and Next on the last by comparing original full
	 * filenames with both ends of the list.
	 */
	private void UpdateButtons() {

		ImageView tbtnPrev = (ImageView) findViewById(R.id.tbtnPrevious);
		ImageView tbtnNext = (ImageView) findViewById(R.id.tbtnNext);
				
		if(iInfo.OrigFullFilename.equals(imlist.get(0).OrigFullFilename)) {
			tbtnPrev.setEnabled(false);
			tbtnNext.setEnabled(true);
		} else if(iInfo.OrigFullFilename.equals(imlist.get(imlist.size()-1).OrigFullFilename)) {
			tbtnPrev.setEnabled(true);
			tbtnNext.setEnabled(false);
		} else {
			tbtnPrev.setEnabled(true);
			tbtnNext.setEnabled(true);
		}
	}

	/**
	 * The hit test gives -1 for a tap outside a slot, 0 to 6 for full-toolbar slots and 100 or 106
	 * for the prev/next buttons of the buttons-only toolbar.
	 */
	private void CheckButtonClick(MotionEvent event) {
		// check menu button touches
		int TouchX = (int)event.getX();
		int TouchY = (int)event.getY();

		switch (TouchInView(TouchX,TouchY)) {
		case -1: 
			// With the info panel open, any tap off the toolbar closes it and returns to the
			// preferred toolbar state, bringing back the small overlay if that preference is set.
			if(linInfo.getVisibility()==View.VISIBLE) {
				// info visible => back to the preferred toolbar state
				if(_pref_captureinfo)			
						ShowCaptureInfoSmall();

				if(_pref_toolbar_always) {
					InfoToFull();
				} else if(_pref_toolbar_buttons) {
					InfoToButton();
				} else {
					InfoToNull();
				}
			} else {
				// full toolbar => short or not
				if(isVisibleToolbar) {
					// A full toolbar hides when it is always on or no buttons are preferred,
					// otherwise it shrinks to buttons; buttons grow to full; hidden grows to full.
					if(_pref_toolbar_always) {
						FullToNull();
					} else if(_pref_toolbar_buttons) {
						FullToButton();
					} else {
						FullToNull();
					}
				} else if(isVisibleToolbarButton) {
					ButtonToFull();
				} else {
					NullToFull();
				}
			}
			return;
		// Every button press restarts the collapse timer unless the toolbar is always on, gives
		// haptic feedback when enabled and available, then runs its action.
		case 100:
		case 0:
			// previous
			if(!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr!=null && _pref_haptic) {
				vibr.vibrate(vibratedelay);
			}
			Button_Prev();
			return;
		case 1:
			// save
			if(!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr!=null && _pref_haptic) {
				vibr.vibrate(vibratedelay);
			}
			Button_Save();
			return;
		case 2: 
			// share (to other, web, cloud, ...)
			if(!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr!=null && _pref_haptic) {
				vibr.vibrate(vibratedelay);
			}
			Button_Share();
			return;
		case 3: 
			// info
			if(!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr!=null && _pref_haptic) {
				vibr.vibrate(vibratedelay);
			}
			Button_Info();
			return;
		case 4: 
			// backup to file
			if(!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr!=null && _pref_haptic) {
				vibr.vibrate(vibratedelay);
			}
			Button_Backup();
			return;
		case 5: 
			// zoom 100%
			if(!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr!=null && _pref_haptic) {
				vibr.vibrate(vibratedelay);
			}
			Button_Zoom100();
			return;
		case 6:
		case 106:
			// next
			if(!_pref_toolbar_always) {
				mHandler.removeCallbacks(mUpdateTimeTask);
				mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
			}
			if (vibr!=null && _pref_haptic) {
				vibr.vibrate(vibratedelay);
			}
			Button_Next();
			return;
		default: 
			return;
		}
	}

	/**
	 * The vertical test measures upward from the bottom of the image view and compares that
	 * distance with the toolbar's scroll and height.
	 */
	private int TouchInView(int tx, int ty) {
		int tyFromBottom = view.getHeight() - ty;		
		int tbLeft = linToolBar.getScrollX();
		int tbWidth = linToolBar.getScrollX() + linToolBar.getWidth();
		int tbBottom = linToolBar.getScrollY();
		int tbHeight = linToolBar.getHeight();
		int iButton = -1;

		if(tx >= tbLeft && tx <= (tbLeft + tbWidth) && tyFromBottom >= tbBottom && tyFromBottom <= (tbBottom + tbHeight)) {
			// which button?
			int btnWidth = tbWidth/btnCount;

			// Slot index is x divided by the slot width; e.g. width 700 with 7 slots gives 100 px
			// slots, and x = 250 selects slot 2.
			iButton = tx/btnWidth;
		}

		// Unless the full toolbar is showing, only the outer slots respond, shifted by 100 (0
		// becomes 100, 6 becomes 106); every other slot becomes -1.
		if(!isVisibleToolbar) {
			// only prev/next buttons are active
			if(iButton == 0 || iButton == 6) {
				iButton+=100;
			} else {
				iButton = -1;
			}
		}

		return iButton;
	}

	/**
	 * Keeps the toolbar visible on a transparent background with only Previous and Next shown; the
	 * other five become INVISIBLE so the slot positions stay the same.
	 */
	private void FullToButton() {
		mHandler.removeCallbacks(mUpdateTimeTask);

		linToolBar.setBackgroundColor(Color.TRANSPARENT);

		ImageView ivPrevious = (ImageView) findViewById(R.id.tbtnPrevious);
		if(ivPrevious!=null) 
			ivPrevious.setVisibility(View.VISIBLE);
		ImageView ivSave = (ImageView) findViewById(R.id.tbtnSave);
		if(ivSave!=null) 
			ivSave.setVisibility(View.INVISIBLE);
		ImageView ivShare = (ImageView) findViewById(R.id.tbtnShare);
		if(ivShare!=null) 
			ivShare.setVisibility(View.INVISIBLE);
		ImageView ivInfo = (ImageView) findViewById(R.id.tbtnInfo);
		if(ivInfo!=null) 
			ivInfo.setVisibility(View.INVISIBLE);
		ImageView ivBackup = (ImageView) findViewById(R.id.tbtnBackup);
		if(ivBackup!=null) 
			ivBackup.setVisibility(View.INVISIBLE);
		ImageView ivZoom100 = (ImageView) findViewById(R.id.tbtnZoom100);
		if(ivZoom100!=null) 
			ivZoom100.setVisibility(View.INVISIBLE);
		ImageView ivNext = (ImageView) findViewById(R.id.tbtnNext);
		if(ivNext!=null) 
			ivNext.setVisibility(View.VISIBLE);

		isVisibleToolbar = false;
		isVisibleToolbarButton = true;
	}

	/**
	 * Fades the toolbar out and clears both flags; the pending collapse timer is cancelled first.
	 */
	private void FullToNull() {
		mHandler.removeCallbacks(mUpdateTimeTask);

		linToolBar.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.fade_out));				
		linToolBar.setVisibility(View.INVISIBLE);

		isVisibleToolbar = false;
		isVisibleToolbarButton = false;
	}

	/**
	 * Gives the toolbar its translucent black background (alpha 170 of 255), shows all seven
	 * buttons without a fade because the toolbar is already visible, then starts the collapse
	 * timer.
	 */
	private void ButtonToFull() {
		mHandler.removeCallbacks(mUpdateTimeTask);

		linToolBar.setBackgroundColor(Color.argb(170, 0, 0, 0));

		ImageView ivPrevious = (ImageView) findViewById(R.id.tbtnPrevious);
		if(ivPrevious!=null) 
			ivPrevious.setVisibility(View.VISIBLE);
		ImageView ivSave = (ImageView) findViewById(R.id.tbtnSave);
		if(ivSave!=null) 
			ivSave.setVisibility(View.VISIBLE);
		ImageView ivShare = (ImageView) findViewById(R.id.tbtnShare);
		if(ivShare!=null) 
			ivShare.setVisibility(View.VISIBLE);
		ImageView ivInfo = (ImageView) findViewById(R.id.tbtnInfo);
		if(ivInfo!=null) 
			ivInfo.setVisibility(View.VISIBLE);
		ImageView ivBackup = (ImageView) findViewById(R.id.tbtnBackup);
		if(ivBackup!=null) 
			ivBackup.setVisibility(View.VISIBLE);
		ImageView ivZoom100 = (ImageView) findViewById(R.id.tbtnZoom100);
		if(ivZoom100!=null) 
			ivZoom100.setVisibility(View.VISIBLE);
		ImageView ivNext = (ImageView) findViewById(R.id.tbtnNext);
		if(ivNext!=null) 
			ivNext.setVisibility(View.VISIBLE);

		isVisibleToolbar = true;
		isVisibleToolbarButton = false;

		StartToolbarTimer();	
	}

	/**
	 * Like ButtonToFull, but the toolbar was hidden, so it is made visible and faded in.
	 */
	private void NullToFull() {
		mHandler.removeCallbacks(mUpdateTimeTask);

		linToolBar.setBackgroundColor(Color.argb(170, 0, 0, 0));
		
		ImageView ivPrevious = (ImageView) findViewById(R.id.tbtnPrevious);
		if(ivPrevious!=null) 
			ivPrevious.setVisibility(View.VISIBLE);
		ImageView ivSave = (ImageView) findViewById(R.id.tbtnSave);
		if(ivSave!=null) 
			ivSave.setVisibility(View.VISIBLE);
		ImageView ivShare = (ImageView) findViewById(R.id.tbtnShare);
		if(ivShare!=null) 
			ivShare.setVisibility(View.VISIBLE);
		ImageView ivInfo = (ImageView) findViewById(R.id.tbtnInfo);
		if(ivInfo!=null) 
			ivInfo.setVisibility(View.VISIBLE);
		ImageView ivBackup = (ImageView) findViewById(R.id.tbtnBackup);
		if(ivBackup!=null) 
			ivBackup.setVisibility(View.VISIBLE);
		ImageView ivZoom100 = (ImageView) findViewById(R.id.tbtnZoom100);
		if(ivZoom100!=null) 
			ivZoom100.setVisibility(View.VISIBLE);
		ImageView ivNext = (ImageView) findViewById(R.id.tbtnNext);
		if(ivNext!=null) 
			ivNext.setVisibility(View.VISIBLE);

		linToolBar.setVisibility(View.VISIBLE);
		linToolBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));

		isVisibleToolbar = true;
		isVisibleToolbarButton = false;

		StartToolbarTimer();
	}

	/**
	 * Fades in the transparent toolbar with only Previous and Next; no collapse timer is started
	 * for this state.
	 */
	private void NullToButton() {
		mHandler.removeCallbacks(mUpdateTimeTask);

		linToolBar.setBackgroundColor(Color.TRANSPARENT);
		
		ImageView ivPrevious = (ImageView) findViewById(R.id.tbtnPrevious);
		if(ivPrevious!=null) 
			ivPrevious.setVisibility(View.VISIBLE);
		ImageView ivSave = (ImageView) findViewById(R.id.tbtnSave);
		if(ivSave!=null) 
			ivSave.setVisibility(View.INVISIBLE);
		ImageView ivShare = (ImageView) findViewById(R.id.tbtnShare);
		if(ivShare!=null) 
			ivShare.setVisibility(View.INVISIBLE);
		ImageView ivInfo = (ImageView) findViewById(R.id.tbtnInfo);
		if(ivInfo!=null) 
			ivInfo.setVisibility(View.INVISIBLE);
		ImageView ivBackup = (ImageView) findViewById(R.id.tbtnBackup);
		if(ivBackup!=null) 
			ivBackup.setVisibility(View.INVISIBLE);
		ImageView ivZoom100 = (ImageView) findViewById(R.id.tbtnZoom100);
		if(ivZoom100!=null) 
			ivZoom100.setVisibility(View.INVISIBLE);
		ImageView ivNext = (ImageView) findViewById(R.id.tbtnNext);
		if(ivNext!=null) 
			ivNext.setVisibility(View.VISIBLE);

		linToolBar.setVisibility(View.VISIBLE);
		linToolBar.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));				
		
		isVisibleToolbar = false;
		isVisibleToolbarButton = true;
	}

	/**
	 * Hides the toolbar first so that the info panel alone covers the image.
	 */
	private void FullToInfo() {
		FullToNull();
		linInfo.setVisibility(View.VISIBLE);
		linInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));		
	}	

	/**
	 * Cancels any pending collapse timer and fades out the info panel; the toolbar flags are left
	 * as they are.
	 */
	private void InfoToNull() {
		mHandler.removeCallbacks(mUpdateTimeTask);
		linInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));
		linInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * The info panel is closed before the buttons-only toolbar is shown.
	 */
	private void InfoToButton() {
		InfoToNull();
		NullToButton();		
	}
	
	/**
	 * The info panel is closed before the full toolbar is shown.
	 */
	private void InfoToFull() {
		InfoToNull();
		NullToFull();
	}

	/**
	 * The collapse timer runs only when the toolbar is not set to always show; a pending run is
	 * cancelled first so the delay restarts.
	 */
	private void StartToolbarTimer() {
		if(!_pref_toolbar_always) {
			mHandler.removeCallbacks(mUpdateTimeTask);
			mHandler.postDelayed(mUpdateTimeTask, toolbardelay);
		}
	}

	/**
	 * Small overlay with name, date and exposure line, filled by LoadImage.
	 */
	private void ShowCaptureInfoSmall() {
		linCaptureInfo.setVisibility(View.VISIBLE);
		linCaptureInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_in));
	}

	private void HideCaptureInfoSmall() {
		linCaptureInfo.startAnimation(AnimationUtils.loadAnimation(this, R.anim.fade_out));		
		linCaptureInfo.setVisibility(View.INVISIBLE);
	}

	/**
	 * Distance between the first two pointers; it is called only for pointer-down and zoom moves,
	 * where a second pointer exists.
	 */
	private float spacing(MotionEvent event) {
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/**
	 * Distance from a stored point to the first pointer, used for the 5 px tap test and the 10 px
	 * drag threshold.
	 */
	private float spacing(PointF p1, MotionEvent event) {
		float x = p1.x - event.getX(0);
		float y = p1.y - event.getY(0);
		return FloatMath.sqrt(x * x + y * y);
	}	

	/**
	 * Writes into the given point, so no object is allocated during a pinch.
	 */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	/**
	 * Maps exposure program values 1 to 4, 7 and 8 to label strings; any other value shows "-".
	 */
	private String GetCorrectedExposureProgram() {
		String sRet = "-";

		int id = (int) iInfo.ExposureProgram;

		switch(id) {
		case 1: sRet = getString(R.string.lbl_ExpProg_Manual); break;
		case 2: sRet = getString(R.string.lbl_ExpProg_Normal); break;
		case 3: sRet = getString(R.string.lbl_ExpProg_Aperture); break;
		case 4: sRet = getString(R.string.lbl_ExpProg_Shutter); break;
		case 7: sRet = getString(R.string.lbl_ExpProg_Portrait); break;
		case 8: sRet = getString(R.string.lbl_ExpProg_Landscape); break;
		}

		return(sRet);
	}

	private void SaveFile(ImageInfo info) {
		SaveToSingleFileCheckPath(info);
	}

	/**
	 * Either lets the user edit the preferred folder in a dialog or goes straight to the folder
	 * check with the preference.
	 */
	private void SaveToSingleFileCheckPath(final ImageInfo info) {
		// check path existence for save to single file
		if(_pref_showsavetopath) {
			ShowSaveToPathDialog(info,_pref_savetopath);
		} else {
			CheckSaveToPathExist(info,_pref_savetopath);
		}
	}

	/**
	 * The text field starts with the preferred path; OK passes the edited path on, Cancel only
	 * shows a toast.
	 */
	private void ShowSaveToPathDialog(final ImageInfo info, final String destpath) {
		final EditText input = new EditText(this);
		input.setText(destpath);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					// The path is trimmed and given a trailing "/" so that a file name can be
					// appended to it; e.g. "/sdcard/pics" becomes "/sdcard/pics/".
					String dpath = input.getText().toString().trim();
					if(!dpath.endsWith("/")) {
						dpath = dpath + "/";
					}
					CheckSaveToPathExist(info,dpath);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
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
	 * A missing folder, or a path that is not a directory, leads to the create prompt; an existing
	 * directory gets the copy and a toast with the result.
	 */
	private void CheckSaveToPathExist(final ImageInfo info, final String destpath) {
		// does destpath exist?
		File f = new File(destpath);
		if(f==null) {
			ShowSaveToPathCreate(info,destpath);
		} else if(!f.isDirectory()) {
			ShowSaveToPathCreate(info,destpath);
		} else {
			if(SaveToFile(info, destpath)) {			
				File f2 = new File(info.TmpLargeFilename);
				String fileSave = destpath + f2.getName().replace(".l.jp_",".jpg");
				Toast.makeText(this, getString(R.string.lbl_saved_image) + " " + fileSave, Toast.LENGTH_SHORT).show();			
			} else {
				Toast.makeText(this, R.string.lbl_saved_not_image, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * On OK the folder is made with mkdir and checked again; if it still is not a directory, this
	 * prompt appears again until the user cancels.
	 */
	private void ShowSaveToPathCreate(final ImageInfo info, final String destpath) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					{						
						File f = new File(destpath);
						f.mkdir();
						CheckSaveToPathExist(info,destpath);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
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
	 * Copies the large preview file as is; the name is the original file name in lower case with
	 * ".nef" replaced by ".jpg", e.g. "DSC_0001.NEF" becomes "dsc_0001.jpg".
	 */
	private boolean SaveToFile(ImageInfo info, String destpath) {
		String srcFile = info.TmpLargeFilename;
		String dstFile = destpath + info.OrigFilename.toLowerCase().replace(".nef",".jpg");
		return copyfile(srcFile,dstFile);
	}

	/**
	 * Copies bytes through a 16 KB buffer; returns true only if the source exists and the copy
	 * finishes, and false if the source is missing or any exception is thrown.
	 */
	private boolean copyfile(String srFile, String dtFile){
		try {
			File f1 = new File(srFile);
			File f2 = new File(dtFile);
			if(f1.exists()) {
				InputStream in = new FileInputStream(f1);

				OutputStream out = new FileOutputStream(f2);

				byte[] buf = new byte[1024*16];
				int len;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0){
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				return(true);
			}
		} catch (Exception e) {
		}

		return(false);
	}

	private void BackupFile(ImageInfo info) {
		BackupSingleFileCheckPath(info);
	}

	/**
	 * Same flow as saving, but with the backup path preferences and with the original file as the
	 * source.
	 */
	private void BackupSingleFileCheckPath(final ImageInfo info) {
		// check path existence for backup single file
		if(_pref_showbackuppath) {
			ShowBackupPathDialog(info,_pref_backuppath);
		} else {
			CheckBackupPathExist(info,_pref_backuppath);
		}
	}

	/**
	 * Same dialog as ShowSaveToPathDialog, ending in the backup folder check instead.
	 */
	private void ShowBackupPathDialog(final ImageInfo info, final String destpath) {
		final EditText input = new EditText(this);
		input.setText(destpath);

		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					String dpath = input.getText().toString().trim();
					if(!dpath.endsWith("/")) {
						dpath = dpath + "/";
					}
					CheckBackupPathExist(info,dpath);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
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
	 * Same checks as CheckSaveToPathExist; the success toast names the original file name in the
	 * chosen folder.
	 */
	private void CheckBackupPathExist(final ImageInfo info, final String destpath) {
		// does destpath exist?
		File f = new File(destpath);
		if(f==null) {
			ShowBackupPathCreate(info,destpath);
		} else if(!f.isDirectory()) {
			ShowBackupPathCreate(info,destpath);
		} else {
			if(BackupToFile(info, destpath)) {			
				String fileSave = destpath + info.OrigFilename;
				Toast.makeText(this, getString(R.string.lbl_saved_image) + " " + fileSave, Toast.LENGTH_SHORT).show();			
			} else {
				Toast.makeText(this, R.string.lbl_saved_not_image, Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * On OK creates the folder and checks again, so the prompt repeats until the folder exists or
	 * the user cancels.
	 */
	private void ShowBackupPathCreate(final ImageInfo info, final String destpath) {
		DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which){
				case DialogInterface.BUTTON_POSITIVE:
					{						
						File f = new File(destpath);
						f.mkdir();
						CheckBackupPathExist(info,destpath);
					}
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					Toast.makeText(mContext, R.string.lbl_aborted, Toast.LENGTH_SHORT).show();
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
	 * Copies the original file unchanged under its original name into the chosen folder.
	 */
	private boolean BackupToFile(ImageInfo info, String destpath) {
		String srcFile = info.OrigFullFilename;
		String dstFile = destpath + info.OrigFilename;
		return copyfile(srcFile,dstFile);
	}

}
