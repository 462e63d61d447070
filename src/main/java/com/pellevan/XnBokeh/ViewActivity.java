/*
 * Shows a picture with a texture overlay chosen from thumbnail strips, and saves or shares the
 * result. With no image in the launching intent it instead runs a live camera preview through
 * GPUImage with a two-input blend filter. The picture path goes loadImage, then updateView
 * whenever mParams changes, then ExportProcessImageTask, which reloads the source at the chosen
 * width and runs processBitmap before storing it. Toolbar taps write mParams.group, mParams.effect
 * and mParams.effectIntensity, and these are the shared state every render reads. CameraLoader
 * opens the camera in onResume and releases it in onPause, and takePicture needs an open camera.
 */
package com.pellevan.XnBokeh;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.PictureCallback;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.Transformation;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import jp.co.cyberagent.android.gpuimage.GPUImage;
import jp.co.cyberagent.android.gpuimage.GPUImageFilter;
import jp.co.cyberagent.android.gpuimage.GPUImageTwoInputFilter;

public class ViewActivity extends Activity {
	
	private final boolean USE_MAXRES = false;
	
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final int MEDIA_TYPE_VIDEO = 2;
    
    private ImageView mImageView;
    
    private int mSeekBarCurrentValue;
    
    private Uri mUri = null;
    /**
     * Source picture scaled to fit the larger screen dimension and cropped by mCropRect;
     * updateView draws every preview from it without changing it.
     */
    private Bitmap mOrgBitmap = null;
    /**
     * Last preview rendered by updateView; the export task recycles it to free memory while it
     * works.
     */
    private Bitmap mCurrentBitmap = null;
    /**
     * Center-cropped square copy of mOrgBitmap used as the toolbar thumbnail, built after the
     * first layout.
     */
    private Bitmap mThumbBitmap = null;
    
    /**
     * Rotation in degrees. At 90 or 270 the output width and height are swapped, and crop
     * rectangles coming back from the crop screen are rotated by its negative.
     */
    private int mRotate = 0;
	/**
	 * Crop in fractions of the picture, since onActivityResult rotates it around (0.5, 0.5); null
	 * means no crop.
	 */
	private RectF mCropRect = null;
	/**
	 * Output size index from the "output_size" preference: -1 means ask through the context menu,
	 * and startSaveProcess maps 0, 1 and 2 to 256, 512 and 1024 pixels.
	 */
	private int mSaveOutput = -1;
	/**
	 * Kept across the context menu, so that onContextItemSelected knows whether the saved file
	 * should then be shared.
	 */
	private boolean mIsForShare = false;
	
	private static final int SHARE_ACTIVITY_REQUEST_CODE = 4;
	private static final int CROP_IMAGE_ACTIVITY_REQUEST_CODE = 5;
	
	/**
	 * True when the intent carried no image; it selects the live GPUImage camera preview instead
	 * of the ImageView.
	 */
	private boolean mUseCamera = false;
	private GPUImage mGPUImage = null;
	private CameraHelper mCameraHelper = null;
	private CameraLoader mCamera = null;
	private GPUImageTwoInputFilter mFilter = null;
	/**
	 * Drives the blend filter's mix amount from mParams.effectIntensity in camera mode.
	 */
	private Adjuster<? extends GPUImageFilter> mAdjuster = null;
	
	private final int MENU_ITEM_SMALL = 1;
	private final int MENU_ITEM_MEDIUM = 2;
	private final int MENU_ITEM_LARGE = 3;
	private final int MENU_ITEM_ORIGINAL = 4;
	
	private static final String TAG = "ViewActivity";
	
	private Params mParams = new Params();
	final int DELAY = 150;
	
	private View mCurrentItem = null;
	/**
	 * Whether the texture thumbnail panel is expanded; it decides whether updateActionList
	 * collapses the panel first.
	 */
	private boolean mViewIsOpened = false;
	/**
	 * Full height in pixels of the texture panel, read from resources in setupToolbar; the open
	 * and close animations scale it by their progress.
	 */
	private int mPanelHeight = 0;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Window features must be requested before setContentView, so this call and the fullscreen
		// flags come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if(PreferenceManager.getDefaultSharedPreferences(this).getBoolean("use_fullscreen", true))
			getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		setContentView(R.layout.view);
		
		String value = PreferenceManager.getDefaultSharedPreferences(this).getString("output_size", "-1");
		// An unparsable preference leaves mSaveOutput at -1, so the size menu is shown.
		try {
			mSaveOutput = Integer.parseInt(value);
		} catch(Exception e) {}
		
		Intent thisIntent = getIntent();
		Uri uri = null;
		// An explicit "uri" extra wins. Otherwise any action other than MAIN, such as a view or
		// send intent, supplies the image through its data or EXTRA_STREAM.
		if(thisIntent.getExtras() != null && thisIntent.getExtras().getString("uri") != null) {
			String uri_string = thisIntent.getExtras().getString("uri");
			if(uri_string != null)
				uri = Uri.parse(uri_string);
		} else {
			// Manage image
			final String action = thisIntent.getAction();
			if(action != null && action.equals(Intent.ACTION_MAIN) == false) {
				uri = thisIntent.getData();
				if(uri == null)
					uri = thisIntent.getParcelableExtra(Intent.EXTRA_STREAM);
			}
		}
		
		if(uri == null)
			mUseCamera = true;
		
		// No image, use the camera
		if(mUseCamera) {
	        // Camera mode: the GL surface replaces the image view, and saving is only reachable
	        // through the shutter button.
	        mGPUImage = new GPUImage(this);
	        mGPUImage.setGLSurfaceView((GLSurfaceView) findViewById(R.id.surfaceView));
	        mCameraHelper = new CameraHelper(this);
	        mCamera = new CameraLoader();
	        
	        findViewById(R.id.surfaceView).setVisibility(View.VISIBLE);
	        findViewById(R.id.imageView).setVisibility(View.GONE);
	        findViewById(R.id.barSave).setVisibility(View.GONE);
	        findViewById(R.id.barShare).setVisibility(View.GONE);
	        
	        mFilter = new MyImageBlendFilter();
	        mGPUImage.setFilter(mFilter);
	        mAdjuster = new MyBlendAdjuster().filter(mFilter);
	        
	        // switch camera
	        if(mCameraHelper.hasFrontCamera() && mCameraHelper.hasBackCamera()) {
		        findViewById(R.id.img_switch_camera).setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View view) {
						mCamera.switchCamera();
					}
				});
	        } else {
	        	findViewById(R.id.img_switch_camera).setVisibility(View.GONE);
	        }
	        
	    
			// take picture
			findViewById(R.id.take_camera).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					takePicture();
				}
			});
			
		} else {
			findViewById(R.id.img_switch_camera).setVisibility(View.GONE);
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.mainLayout);
			// In image mode the GL surface is taken out of the layout, so the GPUImage objects
			// stay null and updateView uses the ImageView path.
			layout.removeView(findViewById(R.id.surfaceView));
			mImageView = (ImageView) findViewById(R.id.imageView);
			// loadImage writes mOrgBitmap, so the null check below sees its result; mCropRect is
			// still null here, so the whole picture is loaded.
			loadImage(uri, mCropRect);
			mUri = uri;
			
			if(mOrgBitmap == null) {
				Helper.showMessage(this, "Problem to load image file!");
			}
			
			findViewById(R.id.imageView).setVisibility(View.VISIBLE);
			findViewById(R.id.take_camera).setVisibility(View.GONE);
		}
		
		setupToolbar();
		
		// Sizes are only known after the first layout, so the thumbnail and the first render wait
		// for it. The listener removes itself so that this runs once.
		final View v = (mImageView != null) ? mImageView : findViewById(R.id.surfaceView);
		ViewTreeObserver vto = v.getViewTreeObserver(); 
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { 
            @SuppressWarnings("deprecation") @Override 
            public void onGlobalLayout() { 
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this); 
                if(mOrgBitmap == null)
                	mThumbBitmap = null;
                else {
	                // Thumbnail side is the thumbnail height less 16 pixels, cropped to a square.
	                int size = (int)getResources().getDimension(R.dimen.thumbnail_height)-4*4;
	                mThumbBitmap = ImageTools.scaleImage(mOrgBitmap, size, size, ScaleType.CENTER_CROP);
                }
                
                // The toolbar is set up a second time so that it gets the thumbnail built just
                // above.
                setupToolbar();
                setupView();
                updateView();
            } 
        });
		
		findViewById(R.id.barShare).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				// In camera mode the export task never uses the size, so -1 is passed. Otherwise a
				// size preference of -1 opens the same size menu that the save button uses.
				mIsForShare = true;
				if(mUseCamera)
					startSaveProcess(-1, true);
				else if(mSaveOutput == -1)
					openContextMenu(findViewById(R.id.barSave));
				else
					startSaveProcess(mSaveOutput, true);
			}
		});
		
		findViewById(R.id.barSave).setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					mIsForShare = false;// file is kept
					if(mSaveOutput == -1)
						openContextMenu(findViewById(R.id.barSave));
					else
						startSaveProcess(mSaveOutput, false);
				}
		});
		// The context menu is registered on the save bar only so that openContextMenu can show it;
		// turning off long click keeps it from opening any other way.
		findViewById(R.id.barSave).setLongClickable(false);
		registerForContextMenu(findViewById(R.id.barSave));
	}
	
    @Override
    protected void onResume() {
        super.onResume();
        // The camera is opened here and released in onPause before super.onPause, so it is held
        // only while the activity is in the foreground.
        if(mCamera != null)
        	mCamera.onResume();
    }
    
    @Override
    protected void onPause() {
    	if(mCamera != null)
    		mCamera.onPause();
        super.onPause();
    }
	
	@Override 
	protected void onSaveInstanceState(Bundle outState) { 
	    super.onSaveInstanceState(outState);
	    
	    // Only the group, the effect and the intensity are kept across recreation; brightness,
	    // contrast, rotation and crop start again from their defaults.
	    outState.putInt("group", mParams.group);
	    outState.putInt("effect", mParams.effect);
	    outState.putInt("effectIntensity", mParams.effectIntensity);
	}
	
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	    if(savedInstanceState.containsKey("group")) {
	    	mParams.group = savedInstanceState.getInt("group");
	    	mParams.effect = savedInstanceState.getInt("effect");
	    	mParams.effectIntensity = savedInstanceState.getInt("effectIntensity");
	    }
	}
	
	
	@Override
	public void onActivityResult(final int requestCode, int resultCode, final Intent data) {
	     if(requestCode == SHARE_ACTIVITY_REQUEST_CODE) {
	    	 // Coming back from sharing without RESULT_OK closes this activity as well.
	    	 if(resultCode != Activity.RESULT_OK)
	    		 finish();
	    } else if(requestCode == CROP_IMAGE_ACTIVITY_REQUEST_CODE) {
	        if (resultCode == Activity.RESULT_OK) {
	        		RectF r = null;
	                if (data != null) {
	                        final Bundle extras = data.getExtras();
	                        if(extras != null)
	                        	r = extras.getParcelable("data");
	                }       
	                if(r != null) {
		                // The rectangle arrives in the rotated frame shown on screen. It is turned
		                // back by -mRotate around the picture center (0.5, 0.5) to match the
		                // unrotated source. With mRotate 90 the corner (0.2, 0.1) becomes (-0.3,
		                // -0.4), then (-0.4, 0.3) after the rotation, then (0.1, 0.8).
		                float p[] = {r.left, r.top, r.right, r.bottom};
		                Matrix m = new Matrix();
		                m.preTranslate(-0.5f, -0.5f);
		                m.postRotate(-mRotate);
		                m.postTranslate(0.5f, 0.5f);
		                m.mapPoints(p);
		                
		                // Rotation can swap which corner is top-left, so the bounds are rebuilt
		                // with min and max.
		                r.left = Math.min(p[0], p[2]);
		                r.top = Math.min(p[1], p[3]);
		                r.right = Math.max(p[0], p[2]);
		                r.bottom = Math.max(p[1], p[3]);
	                }
	                
	                // With no rectangle returned, r stays null and the picture is reloaded
	                // uncropped.
	                loadImage(mUri, r);
	                
	                updateView();
	        }
	    }
	}
	
    /**
     * Loads uri into mOrgBitmap and the image view, bounded by the larger screen dimension on both
     * axes and cropped after loading. It needs mImageView, so it only runs in image mode, and it
     * stores the crop so that processBitmap can repeat it at export size.
     */
    private void loadImage(Uri uri, RectF crop_rect) {
        int size_width = getBaseContext().getResources().getDisplayMetrics().widthPixels;
        int size_height = getBaseContext().getResources().getDisplayMetrics().heightPixels;
        int size = Math.max(size_width, size_height);
        Bitmap bitmap;
        if(crop_rect != null) {
        	bitmap = ImageTools.cropImage(ImageTools.loadBitmap(this, uri, size, size), crop_rect, true);
        } else {
        	bitmap = ImageTools.loadBitmap(this, uri, size, size);
        }
        if(bitmap != null)
        	Log.d("pellevan", "IMAGE SIZE: " + (bitmap.getRowBytes() * bitmap.getHeight()));
        // A failed load stores null, which updateView and onPreExecute both check for.
        mOrgBitmap = bitmap;
        mImageView.setImageBitmap(bitmap);
		
        mCropRect = crop_rect;
    }
    
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
			menu.setHeaderTitle(R.string.choose_size);
			menu.add(0, MENU_ITEM_SMALL, 0, R.string.small_size);
			menu.add(0, MENU_ITEM_MEDIUM, 1, R.string.medium_size);
			menu.add(0, MENU_ITEM_LARGE, 2, R.string.large_size);
	}
	
	/**
	 * Maps a size preference index to a pixel width for the export task: 0 gives 256, 1 gives 512,
	 * 2 gives 1024, and anything else gives -1.
	 */
	public void startSaveProcess(int id, boolean is_for_share) {
		int size;
		if(id == 0)
			size = 256;
		else if(id == 1)
			size = 512;
		else if(id == 2)
			size = 1024;
		else
			size = -1;
		new ExportProcessImageTask(is_for_share).execute(size);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
    		int size_width = 0;
    		if(item.getItemId() == MENU_ITEM_ORIGINAL) {
    			size_width = -1;
    		} else if(item.getItemId() == MENU_ITEM_SMALL) {
        		size_width = 256;
        	} else if(item.getItemId() == MENU_ITEM_MEDIUM){
        		size_width = 512;
        	} else if(item.getItemId() == MENU_ITEM_LARGE){
        		size_width = 1024;
        	} else {
        		return false;
        	}
    		new ExportProcessImageTask(mIsForShare).execute(size_width);
    		return true;
    }
	
    /**
     * Renders the export version of a freshly loaded source: crop, an optional rotate with
     * brightness and contrast on older systems, then the texture overlay drawn onto a mutable
     * bitmap. The bitmap it receives may be recycled or replaced, so callers must use only the
     * returned one.
     */
    private Bitmap processBitmap(Bitmap bitmap_src, Params params) {
        /* check sdk version */
        boolean use_old_meth = false;
        // Before API 11, crop, rotation and brightness/contrast are baked in here. From API 11 on,
        // the picture is only cropped and made mutable before the texture overlay.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
                use_old_meth = true;
        }
        // Sliders are quartered: a contrast of 100 gives 25, so ctr is 1.25. With the default of 0
        // the color matrix stays the identity.
        int contrast = mParams.contrast/4;
		int brightness = mParams.brightness/4;
		Bitmap bitmap = null;
		if(use_old_meth) {
			if(mCropRect != null && !mCropRect.isEmpty()) {
				bitmap = ImageTools.cropImage(bitmap_src, mCropRect, false);
				// If cropping fails the uncropped source is kept; it is recycled only when a
				// cropped copy replaced it.
				if(bitmap == null)
					bitmap = bitmap_src;
				else
					bitmap_src.recycle();
			} else {
				bitmap = bitmap_src;
			}
			
			int nwidth = 0;
	        int nheight = 0;
	        // At 90 or 270 degrees the canvas takes the source's height as its width; for example,
	        // 400x300 becomes 300x400.
	        if(mRotate == 90 || mRotate == 270) {
	                nwidth = bitmap.getHeight();
	                nheight = bitmap.getWidth();
	        } else {
	                nwidth = bitmap.getWidth();
	                nheight = bitmap.getHeight();
	        }
			Bitmap newBitmap = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
	        Canvas canvas = new Canvas(newBitmap);
	        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
			
			ColorMatrix cm = new ColorMatrix();
	        float a[] = cm.getArray();
	        float ctr = 1.0f + ((float)contrast)/100.0f;
	        
	        // In the 4x5 row-major color matrix, entries 0, 6 and 12 scale red, green and blue by
	        // ctr, while 4, 9 and 14 add brightness to each channel. Alpha is left as it is.
	        cm.set(new float [] {
	        		a[0]*ctr, a[1], a[2], a[3], a[4]+brightness,
	        		a[5], a[6]*ctr, a[7], a[8], a[9]+brightness,
	        		a[10], a[11], a[12]*ctr, a[13], a[14]+brightness,
	        		a[15], a[16], a[17], a[18], a[19] });
			ColorMatrixColorFilter bcFilter = new ColorMatrixColorFilter(cm);
	        
	        p.setColorFilter(bcFilter);
	        Matrix matrix = new Matrix();
	        // The source center goes to the origin, is rotated there, and is then moved to the new
	        // canvas center. With 400x300 at 90 degrees, (200, 150) maps to (150, 200).
	        matrix.postTranslate(-bitmap.getWidth()/2, -bitmap.getHeight()/2);
	        matrix.postRotate(mRotate, 0, 0);
	        matrix.postTranslate(newBitmap.getWidth()/2, newBitmap.getHeight()/2);
	        
	        canvas.drawBitmap(bitmap, matrix, p);
	        bitmap.recycle();
	        bitmap = newBitmap;
		} else {
			if(mCropRect != null) {
				// As in the branch above, an empty crop keeps the whole picture.
				Bitmap cropped = ImageTools.cropImage(bitmap_src, mCropRect, true);
				if(cropped != null)
					bitmap_src = cropped;
			}
			// Drawing the texture needs a Canvas on this bitmap, and Canvas requires a mutable
			// bitmap.
			if(!bitmap_src.isMutable())
				bitmap = ImageTools.convertToMutable(bitmap_src);
			else
				bitmap = bitmap_src;
		}
		
        int dw = bitmap.getWidth();
        int dh = bitmap.getHeight();
        
		// texture overlay
		if(mParams.group >= 0 && mParams.effect >= 0) {
			TextureProcess textureProcess = new TextureProcess(mParams.group, getAssets(), this);
			Bitmap texture = textureProcess.loadBitmap(mParams.effect);
			if(texture != null) {
				Canvas canvas = new Canvas(bitmap);
				Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
				// SCREEN blending can only lighten the picture, so dark parts of the texture leave
				// it unchanged.
				tpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
				Rect rectf = new Rect(0, 0, dw, dh);
				// The texture is scaled to cover the whole picture with its aspect ratio kept, and
				// centered, so any overflow is clipped. For a 600x1000 picture and an 800x600
				// texture the fitted height would be 450, less than 1000, so it becomes 1333x1000
				// with left at -366.
				int result_width = dw;
				int result_height = dw * texture.getHeight() / texture.getWidth();
				if(result_height < dh) {
					result_height = dh;
					result_width = dh * texture.getWidth() / texture.getHeight();
				}
				rectf.left = (dw - result_width) / 2;
				rectf.right = rectf.left + result_width;
				rectf.top = (dh - result_height) / 2;
				rectf.bottom = rectf.top + result_height;
				// The intensity percentage becomes the paint alpha: 80 gives 204 out of 255.
				tpaint.setAlpha(255*mParams.effectIntensity/100);
				canvas.drawBitmap(texture, null, rectf, tpaint);
				texture.recycle();
			}
		}
		
        return bitmap;
	}
    
    /**
     * Redraws the preview from the current mParams. In camera mode it swaps the texture into the
     * GPU blend filter. In image mode it rebuilds a full bitmap from mOrgBitmap with rotation,
     * color and texture, and shows it.
     */
    private void updateView() {
    	if(mImageView == null) {
    		if(mParams.group >= 0 && mParams.effect >= 0) {
    			TextureProcess textureProcess = new TextureProcess(mParams.group, getAssets(), this);
    			Bitmap texture = textureProcess.loadBitmap(mParams.effect);
    			// The texture becomes the blend filter's second input, and the filter is set again
    			// so that GPUImage applies it.
    			mFilter.setBitmap(texture);
    	        mGPUImage.setFilter(mFilter);
    	    	// The intensity percentage becomes the blend mix, for example 80 gives 0.8.
    	    	mAdjuster.adjust(mParams.effectIntensity);
    		}
    	} else if(mOrgBitmap != null) {
	    	findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
	    	
	        int nwidth = 0;
	        int nheight = 0;
	        if(mRotate == 90 || mRotate == 270) {
	                nwidth = mOrgBitmap.getHeight();
	                nheight = mOrgBitmap.getWidth();
	        } else {
	                nwidth = mOrgBitmap.getWidth();
	                nheight = mOrgBitmap.getHeight();
	        }
	        Bitmap newBitmap;
	        try {
	        	// A full ARGB copy can be too large for memory; if allocation fails the current
	        	// preview stays on screen.
	        	newBitmap = Bitmap.createBitmap(nwidth, nheight, Bitmap.Config.ARGB_8888);
	        } catch(OutOfMemoryError e) {
	        	return;
	        } catch(Exception e) {
	        	return;
	        }
	        
	        Canvas canvas = new Canvas(newBitmap);
	        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
	        
	        int brightness = mParams.brightness/4;
	        int contrast = mParams.contrast/4;
	        int saturation = 0;
	        
	        ColorMatrix cm = new ColorMatrix();
	        // Saturation is fixed at 0, so setSaturation(1) starts from the identity matrix, and
	        // contrast and brightness are then applied as in processBitmap.
	        cm.setSaturation(1+saturation/100.0f);
	        float a[] = cm.getArray();
	        float ctr = 1.0f + ((float)contrast)/100.0f;
	        
	        cm.set(new float [] {
	        		a[0]*ctr, a[1], a[2], a[3], a[4]+brightness,
	        		a[5], a[6]*ctr, a[7], a[8], a[9]+brightness,
	        		a[10], a[11], a[12]*ctr, a[13], a[14]+brightness,
	        		a[15], a[16], a[17], a[18], a[19] });
			ColorMatrixColorFilter bcFilter = new ColorMatrixColorFilter(cm);
	        
	        p.setColorFilter(bcFilter);
	        Matrix matrix = new Matrix();
	        matrix.postTranslate(-mOrgBitmap.getWidth()/2, -mOrgBitmap.getHeight()/2);
	        matrix.postRotate(mRotate, 0, 0);
	        matrix.postTranslate(newBitmap.getWidth()/2, newBitmap.getHeight()/2);
	        
	        p.setAlpha(255);
	        canvas.drawBitmap(mOrgBitmap, matrix, p);
	        
	        int dw = newBitmap.getWidth();
            int dh = newBitmap.getHeight();
	        
			// texture overlay
			if(mParams.group >= 0 && mParams.effect >= 0) {
				TextureProcess textureProcess = new TextureProcess(mParams.group, getAssets(), this);
				Bitmap texture = textureProcess.loadBitmap(mParams.effect);
				if(texture != null) {
					Canvas tcanvas = new Canvas(newBitmap);
					Paint tpaint = new Paint(Paint.ANTI_ALIAS_FLAG);
					tpaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
					Rect rectf = new Rect(0, 0, dw, dh);
					int result_width = dw;
					int result_height = dw * texture.getHeight() / texture.getWidth();
					if(result_height < dh) {
						result_height = dh;
						result_width = dh * texture.getWidth() / texture.getHeight();
					}
					rectf.left = (dw - result_width) / 2;
					rectf.right = rectf.left + result_width;
					rectf.top = (dh - result_height) / 2;
					rectf.bottom = rectf.top + result_height;
					tpaint.setAlpha(255*mParams.effectIntensity/100);
					tcanvas.drawBitmap(texture, null, rectf, tpaint);
					texture.recycle();
				}
			}
	        
	        // The view shows this new bitmap; the one it replaces is not recycled here.
	        mCurrentBitmap = newBitmap;
	        mImageView.setImageBitmap(newBitmap);
	        findViewById(R.id.progressbar).setVisibility(View.GONE);
    	}
    }
    
    /**
     * Wires one of the five intensity buttons. A tap clears every selection, selects the tapped
     * button and redraws at 50, 70, 80, 90 or 100 percent; any view not matching the first four
     * gets 100.
     */
    private void initSlider(int id) {
    	findViewById(id).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				findViewById(R.id.choice1).setSelected(false);
				findViewById(R.id.choice2).setSelected(false);
				findViewById(R.id.choice3).setSelected(false);
				findViewById(R.id.choice4).setSelected(false);
				findViewById(R.id.choice5).setSelected(false);
				
				view.setSelected(true);
				
				int value;
				if(view == findViewById(R.id.choice1))
					value = 50;
				else if(view == findViewById(R.id.choice2))
					value = 70;
				else if(view == findViewById(R.id.choice3))
					value = 80;
				else if(view == findViewById(R.id.choice4))
					value = 90;
				else
					value = 100;
				
				mParams.effectIntensity = value;
				updateView();
			}
		});
    }
    
    /**
     * Sets up both thumbnail strips and the intensity buttons. It runs once in onCreate and once
     * more after layout, when the thumbnail exists; each run replaces the listeners.
     */
    private void setupToolbar() {
    	ThumbActionView tv = (ThumbActionView) findViewById(R.id.actionView);
    	tv.setThumbnail(mThumbBitmap);
    	tv.setImageProcess(new CategoryProcess(getAssets(), this), true);
    	tv.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {
			@Override
			public void onActionClicked(int position) {
				// Opens the texture panel for the tapped category; mParams.group is set just
				// after, and the redraw waits for an effect tap.
				updateActionList(position);
				mParams.group = position;
			}
		});
		
		ThumbActionView tv1 = (ThumbActionView) findViewById(R.id.thumbnailsView);
		tv1.setThumbnail(null);
		tv1.setShowMoveSelection(true);
		// The texture strip starts with the textures of group 0, and openActionList swaps in the
		// tapped group.
		tv1.setImageProcess(new TextureProcess(0, getAssets(), this), false);
		tv1.setSelection(0);
		tv1.setOnActionClickListener(new ThumbActionView.OnActionClickListener() {
			@Override
			public void onActionClicked(int position) {
				// apply effects here
				mParams.effect = position;
				updateView();
			}
		});
		
		mPanelHeight = (int)getResources().getDimension(R.dimen.panel_height);
		
		findViewById(R.id.choice1).setSelected(false);
		findViewById(R.id.choice2).setSelected(false);
		findViewById(R.id.choice3).setSelected(false);
		findViewById(R.id.choice4).setSelected(false);
		findViewById(R.id.choice5).setSelected(false);
		// Restores the intensity button from mParams; any value other than 50, 70, 80 or 90 marks
		// the last button.
		if(mParams.effectIntensity == 50)
			findViewById(R.id.choice1).setSelected(true);
		else if(mParams.effectIntensity == 70)
			findViewById(R.id.choice2).setSelected(true);
		else if(mParams.effectIntensity == 80)
			findViewById(R.id.choice3).setSelected(true);
		else if(mParams.effectIntensity == 90)
			findViewById(R.id.choice4).setSelected(true);
		else
			findViewById(R.id.choice5).setSelected(true);
		
		initSlider(R.id.choice1);
		initSlider(R.id.choice2);
		initSlider(R.id.choice3);
		initSlider(R.id.choice4);
		initSlider(R.id.choice5);
    }
    
    private void setupView() {
    	// Tapping the picture or the preview closes the panel when it is open; -1 means close
    	// without reopening.
    	View iv = (mImageView != null) ? mImageView : findViewById(R.id.surfaceView);
		iv.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if(mViewIsOpened)
					updateActionList(-1);
			}
		});
    }
    
    /**
     * Collapses the open panel over 300 ms and only then calls openActionList, so a category
     * switch looks like close and reopen. When the panel is closed, it opens at once.
     */
    private void updateActionList(int position) {
		final View v = findViewById(R.id.panelThumb);
		if(mViewIsOpened) {
			Animation a = new Animation() {
		        @Override
		        protected void applyTransformation(float interpolatedTime, Transformation t) {
		            super.applyTransformation(interpolatedTime, t);
		            ViewGroup.LayoutParams p = v.getLayoutParams();
		            // Height shrinks linearly from mPanelHeight to 0 as interpolatedTime goes from
		            // 0 to 1.
		            p.height = mPanelHeight - (int)(mPanelHeight * interpolatedTime);
			        v.requestLayout();
		        }
			};
			a.setAnimationListener(new AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}
				@Override
				public void onAnimationRepeat(Animation animation) {}
				@Override
				public void onAnimationEnd(Animation animation) {
					openActionList(position);
				}
			});
			// Keeping the end state stops the panel from springing back when the animation
			// finishes.
			a.setFillAfter(true);
			a.setFillEnabled(true);
			a.setDuration(300);
			v.startAnimation(a);
		} else {
			openActionList(position);
		}
	}
    
    /**
     * A negative position only marks the panel closed. Otherwise it loads that group's textures
     * into the strip and grows the panel from height 0 to mPanelHeight over 300 ms.
     */
    private void openActionList(int position) {
    	if(position < 0) {
    		mViewIsOpened = false;
    		return;
    	}
		final View v = findViewById(R.id.panelThumb);
		ViewGroup.LayoutParams p = v.getLayoutParams();
        p.height = 0;
        v.requestLayout();
		
		ThumbActionView tv1 = (ThumbActionView) findViewById(R.id.thumbnailsView);
		tv1.setImageProcess(new TextureProcess(position, getAssets(), this), false);
		v.setVisibility(View.VISIBLE);
		
		Animation a = new Animation() {
	        @Override
	        protected void applyTransformation(float interpolatedTime, Transformation t) {
	            super.applyTransformation(interpolatedTime, t);
	            ViewGroup.LayoutParams p = v.getLayoutParams();
	            p.height = (int)(mPanelHeight * interpolatedTime);
		        v.requestLayout();
	        }
		};
		a.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {}
			@Override
			public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {}
		});
		a.setFillAfter(true);
		a.setFillEnabled(true);
		a.setDuration(300);
		v.startAnimation(a);
		// The panel counts as open from the start of the animation, so a tap during it already
		// closes the panel.
		mViewIsOpened = true;
    }
    
    /**
     * Builds a timestamped path in the public Pictures/XnLight folder, creating the folder if
     * needed. It returns null if the folder can't be made or the type is neither image nor video;
     * names have one-second resolution.
     */
    private static File getOutputMediaFile(int type){
        File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
                  Environment.DIRECTORY_PICTURES), "XnLight");

        // Create the storage directory if it does not exist
        if (! mediaStorageDir.exists()){
            if (! mediaStorageDir.mkdirs()){
                Log.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        // Create a media file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = null;
        if (type == MEDIA_TYPE_IMAGE){
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "IMG_"+ timeStamp + ".jpg");
        } else if(type == MEDIA_TYPE_VIDEO) {
            mediaFile = new File(mediaStorageDir.getPath() + File.separator +
            "VID_"+ timeStamp + ".mp4");
        } else {
            return null;
        }

        return mediaFile;
    }
    
    @SuppressLint("NewApi")
	private void takePicture() {
    	// The camera may have failed to open, or may have been released in onPause, in which case
    	// there is nothing to shoot with.
    	if(mCamera.mCameraInstance == null)
    		return;
    	Camera.Parameters params = mCamera.mCameraInstance.getParameters();
    	
    	int width = getResources().getDisplayMetrics().widthPixels;
    	int height = getResources().getDisplayMetrics().heightPixels;
    	
    	int w,h;
    	// getRealSize includes system bars but exists only on newer systems; older ones throw
    	// NoSuchMethodError and fall back to the plain display size.
    	try {
            Point realSize = new Point();
            this.getWindowManager().getDefaultDisplay().getRealSize(realSize);
            w = realSize.x;
            h = realSize.y;
        } catch (NoSuchMethodError e){
            w = this.getWindowManager().getDefaultDisplay().getWidth();
        	h = this.getWindowManager().getDefaultDisplay().getHeight();
        }
    	int max_w = w;
    	int max_h = h;
    	int good_w = 0;
    	int good_h = 0;
    	// Finds the largest supported picture size that fits the screen. The bounds are swapped to
    	// match each size's orientation, so with a 1080x1920 screen a 1920x1080 size is checked
    	// against 1920x1080 and is kept, while 4000x3000 is skipped.
    	for(Camera.Size size : mCamera.mCameraInstance.getParameters().getSupportedPictureSizes()) {
    		if((size.width > size.height && max_w < max_h)
    		|| (size.width < size.height && max_w > max_h))
    		{
    			int tmp = max_w;
    			max_w = max_h;
    			max_h = tmp;
    		}
    		if(size.width <= max_w && size.height <= max_h && size.width >= good_w && size.height >= good_h) {
    			good_w = size.width;
    			good_h = size.height;
    		}
    	}
    	Log.i("ASDF", "Choosen: "+good_w+"x"+good_h);
    	params.setPictureSize(good_w, good_h);
    	// When the screen is taller than it is wide, the JPEG is marked as rotated by 90 degrees.
    	if(Math.max(w, h) != w)
    		params.setRotation(90);
    	mCamera.mCameraInstance.setParameters(params);
    	for(Camera.Size size : mCamera.mCameraInstance.getParameters().getSupportedPictureSizes()) {
    		Log.i("ASDF", "Supported: "+size.width+"x"+size.height);
    	}
    	
		mCamera.mCameraInstance.takePicture(null, null, new PictureCallback() {
			@Override
			public void onPictureTaken(byte[] data, final Camera camera) {
		        // The raw JPEG is first written to a temporary file, then decoded, so that
		        // GPUImage can save a bitmap.
		        File pictureFile = getOutputMediaFile(MEDIA_TYPE_IMAGE);
		        if (pictureFile == null){
		            Log.d("ASDF", "Error creating media file, check storage permissions");
		            return;
		        }

		        // A capture that can't be written is dropped, and the preview that takePicture
		        // stopped runs again.
		        FileOutputStream fos = null;
		        try {
		            fos = new FileOutputStream(pictureFile);
		            fos.write(data);
		            fos.close();
		        } catch (FileNotFoundException e) {
		            Log.d("ASDF", "File not found: " + e.getMessage());
		            camera.startPreview();
		            return;
		        } catch (IOException e) {
		            Log.d("ASDF", "Error accessing file: " + e.getMessage());
		            Util.closeSilently(fos);
		            pictureFile.delete();
		            camera.startPreview();
		            return;
		        }
		        
		        // Dropping the reference lets the raw JPEG bytes be collected before a full bitmap
		        // is decoded.
		        data = null;
		        
		        Bitmap bitmap = BitmapFactory.decodeFile(pictureFile.getAbsolutePath());
		        
		        final GLSurfaceView view = (GLSurfaceView)findViewById(R.id.surfaceView);
		        // Continuous rendering is paused while GPUImage saves, and turned back on in the
		        // callback.
		        view.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
		        mGPUImage.saveToPictures(bitmap, "XnLight", System.currentTimeMillis() + ".jpg",
		                new GPUImage.OnPictureSavedListener() {

		                    @Override
		                    public void onPictureSaved(Uri uri) {
		        		        // Once saved, the temporary file is removed, the preview restarts
		        		        // and the saved picture is offered for sharing; a share that ends
		        		        // without RESULT_OK finishes this activity.
		        		        pictureFile.delete();
		        		        camera.startPreview();
		        		        view.setRenderMode(GLSurfaceView.RENDERMODE_CONTINUOUSLY);
		        		        
								Intent intent = new Intent(ViewActivity.this, ShareActivity.class);
								intent.putExtra("uri",  uri.toString());
								startActivityForResult(intent, SHARE_ACTIVITY_REQUEST_CODE);
		                    }
		                });
			}
		});
	}

	/**
	 * Saves the edited picture off the UI thread, then reports it and optionally opens
	 * ShareActivity. The first argument is the export width in pixels, or -1.
	 */
	class ExportProcessImageTask extends AsyncTask<Object, Void, MyUri> {
		private ProgressDialog mDialog;
		private boolean mIsShare = false;
		
		public ExportProcessImageTask(boolean is_for_share) {
			mIsShare = is_for_share;
		}
		@Override
	    protected MyUri doInBackground(Object... params) {
			MyUri new_uri = null;
			if(mUseCamera) {
				new_uri = new MyUri(mUri);
			} else {
				// The source is reloaded at the requested width instead of reusing the
				// screen-sized mOrgBitmap, so the saved file can be larger than the preview.
				int size = (Integer) params[0];
				
				try {
					Bitmap bitmap2, bitmap = ImageTools.loadBitmap(ViewActivity.this.getBaseContext(), mUri, size, -1);
					bitmap2 = processBitmap(bitmap, mParams);
					Calendar cal = Calendar.getInstance();
				    // HH is the 24-hour field, so morning and afternoon exports get different names.
				    SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd_HH_mm_ss");
				    
				    String datetime_text = sdf.format(cal.getTime());
			    	// The target folder comes from the "folder" preference, with external storage
			    	// as the default, plus "/XnLight", and is created if missing.
			    	String folder = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("folder", Environment.getExternalStorageDirectory().toString());
					folder += "/XnLight";
					
					File f = new File(folder);
					if(f.exists() == false) {
						f.mkdirs();
					}
					
					boolean use_jpeg = true;
					int jpeg_quality = 75;
					
					// A format value of "0" selects JPEG and any other number selects PNG; an
					// unparsable value keeps JPEG. The quality falls back to 75 the same way.
					String string_format = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("format", "0");
					try {
						int ext_num = Integer.parseInt(string_format);
						if(ext_num == 0)
							use_jpeg = true;
						else
							use_jpeg = false;
					} catch(Exception e) {}
					
					String quality_text = PreferenceManager.getDefaultSharedPreferences(ViewActivity.this).getString("quality", "75");
					try {
						jpeg_quality = Integer.parseInt(quality_text);
					} catch(Exception e) {}
					
					ContentResolver crResolver = ViewActivity.this.getContentResolver();
			        
					try {
						new_uri = Util.addImage(
								crResolver,
								null,
								0L,
								null,
								folder,
								datetime_text + (use_jpeg ? ".jpg" : ".png"),
							    bitmap2,
							    null,
							    new int[1],
							    use_jpeg,
							    jpeg_quality
							    );
					} catch(Exception e) {
						// A storage failure leaves new_uri null, which onPostExecute reports as an
						// error.
						Log.e(TAG, "store image fail, continue anyway", e);
					}
					
				    bitmap2.recycle();
					
				} catch(OutOfMemoryError e) {
		    	} catch(Exception e) {
		    		Log.d("pellevan", " error " + e.getMessage());
		    	}
			}
			
			return new_uri;
	    }
	    @Override
	    protected void onPreExecute() {
	    	final String dialog_title_loading = getResources().getString(R.string.please_wait);
	    	final String dialog_loading = getResources().getString(R.string.saving_image);
	    	mDialog = ProgressDialog.show(ViewActivity.this, dialog_title_loading, dialog_loading, true);
	    	// The view is pointed at the original before the preview is recycled, so that it never
	    	// draws a recycled bitmap. The freed memory goes to the export.
	    	if(mOrgBitmap != null)
	    		mImageView.setImageBitmap(mOrgBitmap);
	    	if(mCurrentBitmap != null)
	    		mCurrentBitmap.recycle();
	    	mCurrentBitmap = null;
	    }
	    @Override
	    protected void onPostExecute(MyUri new_uri) {
	    	if(new_uri != null) {
	    		Toast.makeText(ViewActivity.this, new_uri + " saved", Toast.LENGTH_SHORT).show();
	    		if(mIsShare) {
					Intent intent = new Intent(ViewActivity.this, ShareActivity.class);
					intent.putExtra("uri", new_uri.uri().toString());
					startActivityForResult(intent, SHARE_ACTIVITY_REQUEST_CODE);
	    		}
	    	} else {
	    		Helper.showMessage(ViewActivity.this, "An error occurs! Please try with a smaller size");
	    	}
	    	mDialog.dismiss();
	    	
	    	// Rebuilds the preview recycled in onPreExecute.
	    	updateView();
	    }
	    @Override
	    protected void onCancelled() {
	    	// nop
	    }
	}
    
    /**
     * Owns the single open Camera of camera mode. It opens the current id on resume, releases it
     * on pause, and cycles ids on switch, always releasing before opening.
     */
    private class CameraLoader {

        private int mCurrentCameraId = 0;
        private Camera mCameraInstance;
        private final boolean DEBUGGING = true;

        public void onResume() {
            setUpCamera(mCurrentCameraId);
        }

        public void onPause() {
            releaseCamera();
        }

        public void switchCamera() {
            releaseCamera();
            // Ids wrap around, so with two cameras the id goes 0, 1, 0 and so on.
            mCurrentCameraId = (mCurrentCameraId + 1) % mCameraHelper.getNumberOfCameras();
            setUpCamera(mCurrentCameraId);
        }

        public boolean isPortrait() {
        	return getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        }
        
        private void setUpCamera(final int id) {
        	
            mCameraInstance = getCameraInstance(id);
            if(mCameraInstance == null)
            	return;
            Parameters parameters = mCameraInstance.getParameters();
            boolean portraitCamera = isPortrait();
            // Portrait swaps the requested width and height here, and determinePreviewSize swaps
            // them back, so both orientations ask for a 720x480 ratio of 1.5.
            Camera.Size previewSize=determinePreviewSize(portraitCamera,
                                       portraitCamera ? 480 : 720,
                                       portraitCamera ? 720 : 480);
            parameters.setPreviewSize(previewSize.width, previewSize.height);
            // Continuous picture focus is used only where the camera lists it.
            if (parameters.getSupportedFocusModes().contains(
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }

            mCameraInstance.setParameters(parameters);

            int orientation = mCameraHelper.getCameraDisplayOrientation(ViewActivity.this, mCurrentCameraId);
            CameraHelper.CameraInfo2 cameraInfo = new CameraHelper.CameraInfo2();
            mCameraHelper.getCameraInfo(mCurrentCameraId, cameraInfo);
            // Front camera images are mirrored horizontally by GPUImage.
            boolean flipHorizontal = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT;
            mGPUImage.setUpCamera(mCameraInstance, orientation, flipHorizontal, false);
        }

        /**
         * Returns the supported preview size whose width-to-height ratio is closest to the
         * request, ignoring resolution. Ties keep the earlier entry because the comparison is
         * strict, so against 1.5, a 640x480 size (delta 0.17) beats 1280x720 (delta 0.28).
         */
        private Camera.Size determinePreviewSize(boolean portrait, int reqPreviewWidth, int reqPreviewHeight) {
            // Meaning of width and height is switched for preview when portrait,
            // while it is the same as user's view for surface and metrics.
            // That is, width must always be larger than height for setPreviewSize.
            int reqWidth;
            int reqHeight;
            if (portrait) {
                reqWidth  = reqPreviewHeight;
                reqHeight = reqPreviewWidth;
            } else {
                reqWidth  = reqPreviewWidth;
                reqHeight = reqPreviewHeight;
            }

            Parameters cameraParams = mCameraInstance.getParameters();
            List<Size> previewSizeList = cameraParams.getSupportedPreviewSizes();
            if(DEBUGGING) { Log.v("XnBooth", "Listing all supported preview sizes"); }
            for (Size size : previewSizeList) {
                if(DEBUGGING) { Log.v("XnBooth", "  w: " + size.width + ", h: " + size.height); }
            }

            // Adjust surface size with the closest aspect-ratio
            float reqRatio = ((float) reqWidth) / reqHeight;
            float deltaRatioMin = Float.MAX_VALUE;
            Size retSize = null;
            for (Size size : previewSizeList) {
                float curRatio = ((float) size.width) / size.height;
                float deltaRatio = Math.abs(reqRatio - curRatio);
                if (deltaRatio < deltaRatioMin) {
                    deltaRatioMin = deltaRatio;
                    retSize = size;
                }
            }

            return retSize;
        }

        /** A safe way to get an instance of the Camera object. */
        private Camera getCameraInstance(final int id) {
            Camera c = null;
            try {
                // An open failure, such as a camera already in use, is logged and yields null,
                // which setUpCamera and takePicture both check for.
                c = mCameraHelper.openCamera(id);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return c;
        }

        private void releaseCamera() {
            if(mCameraInstance == null)
            	return;
            // The preview callback is cleared before release, and the field is set to null so that
            // a repeated release and takePicture see no camera.
            mCameraInstance.setPreviewCallback(null);
            mCameraInstance.release();
            mCameraInstance = null;
        }
    }
    
    /**
     * Holds a filter and maps a 0 to 100 percentage onto one of its parameters. The cast in
     * filter() is unchecked, so the caller must pass a filter of type T.
     */
    private abstract class Adjuster<T extends GPUImageFilter> {
        private T filter;

        @SuppressWarnings("unchecked")
        public Adjuster<T> filter(final GPUImageFilter filter) {
            this.filter = (T)filter;
            return this;
        }

        public T getFilter() {
            return filter;
        }

        public abstract void adjust(final int percentage);

        /**
         * Linear interpolation: range(80, 0f, 1f) gives 0.8. The int version divides by 100 in
         * integer math, so range(50, 0, 255) gives 127.
         */
        protected float range(final int percentage, final float start, final float end) {
            return (end - start) * percentage / 100.0f + start;
        }

        protected int range(final int percentage, final int start, final int end) {
            return (end - start) * percentage / 100 + start;
        }
    }
    
    private class MyBlendAdjuster extends Adjuster<MyImageBlendFilter> {
    	@Override
    	public void adjust(final int percentage) {
    		getFilter().setMix(range(percentage, 0.0f, 1.0f));
    	}
    }
	
	/**
	 * Editing state read by updateView and processBitmap. Group and effect at -1 mean no texture,
	 * effectIntensity is a percentage, and contrast and brightness are divided by 4 before use.
	 */
	class Params {
		public int group = -1;
		public int effect = -1;
		public int effectIntensity = 100;
		public int contrast = 0;
		public int brightness = 0;
	}
}
