/*
 * Shows an image in a full-screen pager with optional frame overlays, and offers buttons that send
 * it to share apps installed on the device. onCreate reads the image Uri from the "uri" extra and
 * builds the share buttons at once. Loading the bitmap and building the pager wait until the
 * pager's first layout gives its size. availableShare maps the apps that accept image/jpeg sends
 * to service keys, setupShare turns those keys into buttons, and each click calls share with a
 * name fragment that filters the same app list again. onStop saves the selected page to default
 * preferences and setupPager restores it.
 */
package com.pellevan.XnBokeh;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ShareActivity extends Activity {
	/**
	 * Image to share, taken from the launching intent; each targeted share intent attaches it as
	 * EXTRA_STREAM.
	 */
	private Uri       mUri;
	/**
	 * Image decoded at the pager's size; it stays null until the first layout pass, and the
	 * adapter falls back to it when compositing fails.
	 */
	private Bitmap	  mBitmap = null;
	/**
	 * Keys of the map built by availableShare; setupShare checks them in ascending order from
	 * email to Instagram, which fixes the button order, and SHARE_SEND is always present.
	 */
	private static final int SHARE_SEND      = 1;
	private static final int SHARE_EMAIL     = 2;
	private static final int SHARE_FACEBOOK  = 3;
	private static final int SHARE_TWITTER   = 4;
	private static final int SHARE_TUMBLR    = 5;
	private static final int SHARE_FLICKR    = 6;
	private static final int SHARE_INSTAGRAM = 7;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.share);
		
		Intent thisIntent = getIntent();
		// The caller must put the image Uri as a string extra named "uri".
		mUri = Uri.parse(thisIntent.getExtras().getString("uri"));
       
        final View v = findViewById(R.id.view_pager);
        ViewTreeObserver observer = v.getViewTreeObserver();
        // Load the image once the pager has been laid out and its size is known
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            public void onGlobalLayout() {
                // Removing the listener first makes the load run once; otherwise every later
                // layout pass would reload the bitmap and replace the adapter.
                v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                // The pager's width and height are zero before layout, which is why the load waits
                // for this callback.
                mBitmap = ImageTools.loadBitmap(ShareActivity.this, mUri, v.getWidth(), v.getHeight());
                setupPager();
            }});

        // The buttons don't need the bitmap, so they are built right away while the image waits
        // for layout.
        setupShare();
 
		findViewById(R.id.btnBack).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Back reports RESULT_OK and Home reports RESULT_CANCELED, so the caller can tell
				// the two exits apart.
				setResult(RESULT_OK);
				finish();
			}
		});
		findViewById(R.id.btnHome).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				setResult(RESULT_CANCELED);
				finish();
			}
		});
	}
	
	/**
	 * Saves the current page so setupPager can reopen the same frame next time; commit writes
	 * synchronously.
	 */
	public void onStop() {
		super.onStop();		
        ViewPager view_pager = (ViewPager)findViewById(R.id.view_pager);
        SharedPreferences  prefs = PreferenceManager.getDefaultSharedPreferences(this);
        SharedPreferences.Editor editor = prefs.edit();  
        editor.putInt("frame_index", view_pager.getCurrentItem());
        editor.commit();
	}
	
    /**
     * Acts only when disabling: with enabled true the button keeps the image it already has, and
     * with false the icon from iconResId replaces it at reduced alpha.
     */
    public static void setImageButtonEnabled(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
        item.setEnabled(enabled);
        if (enabled==false) {
	        Bitmap bm = BitmapFactory.decodeResource(ctxt.getResources(), iconResId);
	        // 75 out of 255 leaves the icon at about 29% of its original opacity.
	        Bitmap newBm = adjustOpacity(bm, 75);
	        item.setImageDrawable(new BitmapDrawable(newBm));
        }
    }
    
    public static void setImageButtonEnabled2(Context ctxt, boolean enabled, ImageButton item, int iconResId) {
        item.setEnabled(enabled);
        Drawable originalIcon = ctxt.getResources().getDrawable(iconResId);
        Drawable icon = enabled ? originalIcon : convertDrawableToGrayScale(originalIcon);
        item.setImageDrawable(icon);
    }
    
    /**
     * DST_IN keeps each pixel's colour and multiplies its alpha by the source alpha, so all alphas
     * scale by opacity/255; with opacity 75 the colour is 0x4B000000 and an opaque pixel ends at
     * alpha 75. An immutable input is first copied to ARGB_8888 because a Canvas needs a mutable
     * bitmap, while a mutable input is changed in place and returned.
     */
    private static Bitmap adjustOpacity(Bitmap bitmap, int opacity)
    {
        Bitmap mutableBitmap = bitmap.isMutable()
                               ? bitmap
                               : bitmap.copy(Bitmap.Config.ARGB_8888, true);
        Canvas canvas = new Canvas(mutableBitmap);
        // Only the low 8 bits count, so 300 becomes 300 & 0xFF = 44.
        int colour = (opacity & 0xFF) << 24;
        canvas.drawColor(colour, PorterDuff.Mode.DST_IN);
        return mutableBitmap;
    }
    
    /**
     * Returns a flat gray silhouette, because SRC_IN keeps the drawable's alpha but replaces every
     * colour with gray; null input gives null.
     */
    static public Drawable convertDrawableToGrayScale(Drawable drawable){
        if(drawable == null)
            return null;
           
        // mutate() gives this drawable its own state, so the filter does not tint other drawables
        // loaded from the same resource.
        Drawable res = drawable.mutate();
        res.setColorFilter(Color.GRAY, PorterDuff.Mode.SRC_IN);
           
        return res;
    }
	/**
	 * Pager adapter with one page per entry of mList; page 0 shows the photo alone, and any other
	 * page draws the asset "Frame/<entry>" over a copy of it.
	 */
	private class ImagePagerAdapter extends PagerAdapter {
	   private String mList[] = {""};
		/**
		 * Return the number of views available.
		 */
		@Override
		public int getCount() {
			return mList.length;
		}

		/**
		 * Return the title of the item at {@code position}.
		 */
		@Override
		public CharSequence getPageTitle(int position) {
			return "String";
		}

		/**
		 * Return the View for the supplied position
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ImageView imageView = new ImageView(ShareActivity.this);
			imageView.setPadding(0, 0, 0, 0);		
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			Bitmap newBitmap = null;
			if (mBitmap!=null) {
				try{
					// Drawing into a fresh copy leaves mBitmap untouched, since every page is
					// built from it.
					newBitmap = Bitmap.createBitmap(mBitmap.getWidth(), mBitmap.getHeight(), Bitmap.Config.ARGB_8888);
					Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
					Canvas c = new Canvas(newBitmap);
					Rect rect = new Rect(0,0,mBitmap.getWidth(),mBitmap.getHeight());
					c.drawBitmap(mBitmap, null, rect, p);
					// The frame is stretched to the photo's full rect, whatever the frame asset's
					// own size.
					if (position!=0) {
						InputStream inputStream = ShareActivity.this.getAssets().open("Frame/" + mList[position]); 				
						Bitmap f = ImageTools.loadBitmap( inputStream,-1,-1);
						if (f!=null) {
							p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
							c.drawBitmap(f, null, rect, p);
							// The frame bitmap is recycled right after drawing because only the
							// composite is kept.
							f.recycle();
						}
					}
				} catch(Exception ex){
				    // Failures such as a missing frame asset are only logged, and the page keeps
				    // whatever was drawn before the failure.
				    Log.d("pellevan", ex.getMessage());
				}
			}
			// Reached when mBitmap is null or the copy could not be allocated; the page then shows
			// mBitmap directly, which leaves the view empty if it is null.
			if (newBitmap==null) {
				newBitmap = mBitmap;
			}
			imageView.setImageBitmap(newBitmap);
			
			// Add the newly created View to the ViewPager
			container.addView(imageView, 0);

			// Return the View
			return imageView;
		}

		/**
		 * Destroy the item from the {@link ViewPager}. In our case this is
		 * simply removing the {@link View}.
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		/**
		 * Return true if the {@link View} is associated with the object.
		 */
		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
	
	/**
	 * Runs from the layout callback after mBitmap is loaded, so every page is composited from the
	 * loaded image.
	 */
	private void setupPager() {
		final ViewPager view_pager = (ViewPager)findViewById(R.id.view_pager);
		ImagePagerAdapter adapter = new ImagePagerAdapter();
		view_pager.setAdapter(adapter);
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// Restores the page saved by onStop, or page 0, the unframed one, when nothing has been
		// saved.
		view_pager.setCurrentItem(prefs.getInt("frame_index", 0));
	}
	
	/**
	 * Fills one button slot: its btn child shares mUri with apps matching service_name. Every
	 * caller passes enabled true, so the setImageButtonEnabled call leaves the icon set here in
	 * place.
	 */
	private void initShareService(View view, boolean enabled, int icon, String txt, final String service_name) {
		view.setEnabled(enabled);
		view.findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				share(service_name, mUri);
			}
		});
		((ImageButton)view.findViewById(R.id.btn)).setImageResource(icon);
		((TextView)view.findViewById(R.id.text)).setText(txt);
        setImageButtonEnabled(this, enabled, (ImageButton)view.findViewById(R.id.btn), R.drawable.email);
	}
	
	private void setupShare() {
        Map<Integer, ShareItem> sharemap = availableShare();
        // The nine slots are filled in the order listed here, not in the order of the layout ids.
        View []btnList = new View[9];
        btnList[0] = findViewById(R.id.lay2);
        btnList[1] = findViewById(R.id.lay1);
        btnList[2] = findViewById(R.id.lay3);
        btnList[3] = findViewById(R.id.lay5);
        btnList[4] = findViewById(R.id.lay4);
        btnList[5] = findViewById(R.id.lay6);
        btnList[6] = findViewById(R.id.lay8);
        btnList[7] = findViewById(R.id.lay7);
        btnList[8] = findViewById(R.id.lay9);

        // nbItem counts filled slots and indexes the next free one. If only email and Twitter apps
        // are found, slot 0 (lay2) gets Email, slot 1 (lay1) Twitter, slot 2 (lay3) Other, and
        // slots 3 to 8 are hidden.
        int nbItem = 0;
        if (sharemap.containsKey(SHARE_EMAIL)) {
        	// "mail" is passed even when a gmail app was the match, because the substring "mail"
        	// also matches that package in share.
        	initShareService(btnList[nbItem++],true,R.drawable.email_button,"Email", "mail");
        }
        if (sharemap.containsKey(SHARE_FACEBOOK)) {  
			initShareService(btnList[nbItem++], true, R.drawable.facebook_button, "Facebook", "face");
        }
        if (sharemap.containsKey(SHARE_TWITTER)) {
			initShareService(btnList[nbItem++], true, R.drawable.twitter_button, "Twitter", "twi");
        }
        if (sharemap.containsKey(SHARE_TUMBLR)) {
			initShareService(btnList[nbItem++], true, R.drawable.tumblr_button, "Tumblr", "tumblr");
        }
        if (sharemap.containsKey(SHARE_FLICKR)) {
			initShareService(btnList[nbItem++], true, R.drawable.flickr_button, "Flickr", "flickr");
        }
        if (sharemap.containsKey(SHARE_INSTAGRAM)) {
			initShareService(btnList[nbItem++], true, R.drawable.instagram_button, "Instagram", "instagram");
        }
		((TextView)btnList[nbItem].findViewById(R.id.text)).setText("Other");
		((ImageButton)btnList[nbItem].findViewById(R.id.btn)).setImageResource(R.drawable.openin_button);		
		btnList[nbItem++].findViewById(R.id.btn).setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				share("", mUri);
			}
		});
		// Hides the unused slots so no empty buttons are shown.
		for (;nbItem<btnList.length; nbItem++) {
			btnList[nbItem].setVisibility(View.GONE);
		}
	}
	
    /**
     * Pairs a matched share app's name with its icon; setupShare only checks which keys exist.
     */
    private class ShareItem {
    	ShareItem(String name, Drawable d) {
    		mName		= name;
    		mDrawable	= d;
    	}
    	Drawable drawable() {
    		return mDrawable;
    	}
    	String name() {
    		return mName;
    	}
    	private String 		 mName;
    	private Drawable     mDrawable;
    };
    
	/**
	 * The checks form an else-if chain, so each app lands under at most one key, with the first
	 * match winning in the order gmail, mail, face, twi, tumblr, flickr, instagram. A later app
	 * with the same key overwrites an earlier one, except that a plain "mail" app never replaces
	 * an email entry already present, while a "gmail" package always does. Twitter is also matched
	 * on the activity class name.
	 */
	private Map<Integer, ShareItem> availableShare() {
        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
        shareIntent.setType("image/jpeg");

		Map<Integer, ShareItem>map = new HashMap<Integer, ShareItem>();
		map.put(SHARE_SEND,new ShareItem("send",null));
        final List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
        if (!resInfo.isEmpty()){
            for (ResolveInfo info : resInfo) {
	            final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		        intent.setType("image/jpeg");
		        if (info.activityInfo.packageName.toLowerCase().contains("gmail")) {
		        	map.put(SHARE_EMAIL, new ShareItem("gmail",info.activityInfo.loadIcon(getPackageManager())));
		        }
		        else if (info.activityInfo.packageName.toLowerCase().contains("mail") && !map.containsKey(SHARE_EMAIL)){
		        	map.put(SHARE_EMAIL, new ShareItem("mail",info.activityInfo.loadIcon(getPackageManager())));
		        }
		        else if (info.activityInfo.packageName.toLowerCase().contains("face")){
		        	map.put(SHARE_FACEBOOK, new ShareItem("face",info.activityInfo.loadIcon(getPackageManager())));
		        }
		        else if (info.activityInfo.packageName.toLowerCase().contains("twi") ||
		        		info.activityInfo.name.toLowerCase().contains("twi")){
		        	map.put(SHARE_TWITTER, new ShareItem("twi",info.activityInfo.loadIcon(getPackageManager())));
		        }
		        else if (info.activityInfo.packageName.toLowerCase().contains("tumblr")){
		        	map.put(SHARE_TUMBLR, new ShareItem("tumblr",info.activityInfo.loadIcon(getPackageManager())));
		        }
		        else if (info.activityInfo.packageName.toLowerCase().contains("flickr")){
		        	map.put(SHARE_FLICKR, new ShareItem("flickr",info.activityInfo.loadIcon(getPackageManager())));
		        }
		        else if (info.activityInfo.packageName.toLowerCase().contains("instagram")){
		        	map.put(SHARE_INSTAGRAM, new ShareItem("instagram",info.activityInfo.loadIcon(getPackageManager())));
		        }
            }
		}
        
		return map;
	}
	/**
	 * The name "send" opens the system chooser over every image/jpeg target. Any other name keeps
	 * only the apps whose package name or lowercased activity name contains it. The first match
	 * becomes the chooser's main intent and the rest go in EXTRA_INITIAL_INTENTS. If nothing
	 * matches, nothing is started.
	 */
	private void share(String name, Uri u){
		if (name.equals("send")){
			final Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
	        sharingIntent.setType("image/jpeg");
	        sharingIntent.putExtra(Intent.EXTRA_SUBJECT, "Made by XnRetro");
	        sharingIntent.putExtra(Intent.EXTRA_TEXT, "");
	        sharingIntent.putExtra(Intent.EXTRA_STREAM, u);
	        startActivity(Intent.createChooser(sharingIntent, "Share via"));
		} else {
	        final List<Intent> targetedShareIntents = new ArrayList<Intent>(); 
	        final Intent shareIntent = new Intent(android.content.Intent.ACTION_SEND);
	        shareIntent.setType("image/jpeg");
	        final List<ResolveInfo> resInfo = getPackageManager().queryIntentActivities(shareIntent, 0);
	        if (!resInfo.isEmpty()){
	            for (ResolveInfo info : resInfo) {
	                final Intent targetedShare = new Intent(android.content.Intent.ACTION_SEND);
	                targetedShare.setType("image/jpeg");
                    // The package name is compared as it is and only the activity name is
                    // lowercased, so callers pass lowercase fragments.
                    if (info.activityInfo.packageName.contains(name) || info.activityInfo.name.toLowerCase().contains(name)) {
	                    targetedShare.putExtra(Intent.EXTRA_TEXT, "#XnExpress @pellevan");
	                    targetedShare.putExtra(Intent.EXTRA_SUBJECT, "Edited with XnExpress");
	                    targetedShare.putExtra(Intent.EXTRA_STREAM, u);
	                    // setPackage ties each intent to one app, so the chooser lists only the
	                    // matched apps.
	                    targetedShare.setPackage(info.activityInfo.packageName);
	                	targetedShareIntents.add(targetedShare);
	                }	                
	            }
	            if (targetedShareIntents.size()!=0) {
		            // Show a chooser with the first matching app, the others as initial intents
		            Intent intentPick = Intent.createChooser(targetedShareIntents.remove(0), "Select app to share");
		            // Provide an array of Parcelable Intents
		            intentPick.putExtra(Intent.EXTRA_INITIAL_INTENTS, targetedShareIntents.toArray(new Parcelable[0]));
		            startActivity(intentPick);
	           }
	        }
		}
	}
	
	/**
	 * Fills its bounds, inset by mMargin on each side, with the bitmap clipped to a rounded
	 * rectangle of radius mCornerRadius. The shader maps the bitmap 1:1 from the canvas origin
	 * without scaling, and CLAMP repeats the edge pixels wherever the rectangle extends past the
	 * bitmap.
	 */
	class StreamDrawable extends Drawable {
	    private static final boolean USE_VIGNETTE = false;        
	    private final float mCornerRadius;
	    private final RectF mRect = new RectF();
	    private final BitmapShader mBitmapShader;
	    private final Paint mPaint;
	    private final int mMargin;
	    StreamDrawable(Bitmap bitmap, float cornerRadius, int margin) {
	        mCornerRadius = cornerRadius;
	        mBitmapShader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
	        mPaint = new Paint();
	        mPaint.setAntiAlias(true);
	        mPaint.setShader(mBitmapShader);
	        mMargin = margin;
	    }
	    @Override
	    protected void onBoundsChange(Rect bounds) {
	        super.onBoundsChange(bounds);
	        // The rect is built from width and height only, so it starts at (margin, margin)
	        // whatever the bounds' left and top; bounds of 200x100 with margin 10 give
	        // (10,10,190,90).
	        mRect.set(mMargin, mMargin, bounds.width() - mMargin, bounds.height() - mMargin);
	    }
	    @Override
	    public void draw(Canvas canvas) {
	        canvas.drawRoundRect(mRect, mCornerRadius, mCornerRadius, mPaint);
	    }
	    @Override
	    public int getOpacity() {
	        // The rounded corners leave transparent pixels.
	        return PixelFormat.TRANSLUCENT;
	    }
	    @Override
	    public void setAlpha(int alpha) {
	        mPaint.setAlpha(alpha);
	    }
	    @Override
	    public void setColorFilter(ColorFilter cf) {
	        mPaint.setColorFilter(cf);
	    }
	}

}
