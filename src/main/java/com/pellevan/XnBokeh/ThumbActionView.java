/*
 * Shows a horizontal strip of thumbnails, one per entry of an ImageProcess, and passes clicks and
 * selection changes to listeners. setImageProcess stops any running loader and builds a fresh
 * ImageAdapter with one empty slot per entry of the process. It then starts LoadImagesTask, which
 * renders each thumbnail off the main thread from the bitmap given to setThumbnail and fills the
 * adapter slot by slot. Calling setThumbnail first gives the task a source bitmap and gives
 * getView a placeholder for slots still empty. The selected row is marked by swapping the
 * visibility of its hidden and hidden2 views.
 */
package com.pellevan.XnBokeh;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class ThumbActionView extends HorizontalListView {
	//------------------------------------------------------------------------------------------------------------------
	public interface OnActionClickListener {
	    /**
	     * Called when the Action is clicked
	     */
	    public void onActionClicked(int index);
	}	
	//------------------------------------------------------------------------------------------------------------------
	public interface OnActionSelectListener {
	    /**
	     * Called when the Action is selected
	     */
	    public void onActionSelected(int index);
	}	
	//------------------------------------------------------------------------------------------------------------------
	private static class LoadedImage {
		/**
		 * Index of the slot this image fills; setPhoto uses it to pick the adapter position.
		 */
		private int mIndex = -1;
		/**
		 * Null means the slot has not been rendered yet, and getView then shows mNullBitmap
		 * instead.
		 */
		private Bitmap mBitmap = null;
		private String mLabel;
		
		LoadedImage() {
			mIndex = -1;
			mBitmap = null;
		}
		
		LoadedImage(int index, Bitmap bitmap) {
			mIndex = index;
			mBitmap = bitmap;
		}
		
		LoadedImage(int index, Bitmap bitmap, String label) {
			mIndex = index;
			mBitmap = bitmap;
			mLabel = label;
		}
		
		public Bitmap getBitmap() { return mBitmap; }
		public int getIndex() { return mIndex; }
		public String getLabel() { return mLabel; }
	}
	//------------------------------------------------------------------------------------------------------------------
	public class ImageAdapter extends BaseAdapter {
		private Context mContext;
		/**
		 * Holds one entry per position; getCount reports its size, so the list length is the
		 * number of items shown.
		 */
		private ArrayList<LoadedImage> mPhotos = new ArrayList<LoadedImage>();
		private boolean mShowText = true; 

	    public ImageAdapter(Context c) {
	        mContext = c;
	        // Pre-fills one null-bitmap slot per item so that setPhoto can later replace entries
	        // by index. count() reads mImageProcess, so the process must be assigned before the
	        // adapter is built, as setImageProcess does.
	        for (int i = 0; i < count(); ++i) {
	        	mPhotos.add(new LoadedImage(i, null));
	        }
	    }
	    
	    public void clean() {
	    	// Replaces the list instead of clearing it, so getCount drops to 0 and later setPhoto
	    	// calls are ignored.
	    	mPhotos = new ArrayList<LoadedImage>();
	    }
	    
	    public void setPhoto(int idx, LoadedImage photo) {
	        // Indexes past the prefilled slots are dropped silently, for example a result for
	        // index 5 when only 5 slots (0 to 4) exist.
	        if (idx < mPhotos.size()) {
	        	mPhotos.set(idx, photo);
	        }
	    }

	    public int getCount() {
	        return mPhotos.size();
	    }

	    public Object getItem(int position) {
	        // Returns null rather than throwing for positions past the end.
	        return (position >= mPhotos.size()) ? null : mPhotos.get(position); 
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    public void setShowText(boolean showText) {
	    	mShowText = showText;
	    }

	    public View getView(int position, View convertView, ViewGroup parent) {
	    	LayoutInflater layoutInflater = LayoutInflater.from(mContext);	        	
	    	// Reuses the recycled row when one is given, so every row-specific field below must be
	    	// set on each call.
	    	View view = (convertView != null) ? convertView : layoutInflater.inflate(R.layout.thumbnail_item, parent, false);
	        // Any failure while filling the image or label is swallowed, and the row is still
	        // returned with its selection marker reset below.
	        try {
	        	Bitmap bitmap = mPhotos.get(position).getBitmap();
	        	((ImageView) view.findViewById(R.id.thumb)).setImageBitmap(bitmap == null ? mNullBitmap : bitmap);
	        	// With text shown, the label comes from the LoadedImage; slots still empty have a
	        	// null label.
	        	if(mShowText) {
	        		view.findViewById(R.id.text).setVisibility(View.VISIBLE);
	        		((TextView) view.findViewById(R.id.text)).setText(mPhotos.get(position).getLabel());
	        	} else {
	        		view.findViewById(R.id.text).setVisibility(View.GONE);
	        	}
	        } catch(Exception e) {
	        }
	        // Resets a reused row to the unselected state; setSelection swaps these two views back
	        // for the row that is currently selected.
	        view.findViewById(R.id.hidden2).setVisibility(View.VISIBLE);
	        view.findViewById(R.id.hidden).setVisibility(View.GONE);
	        return view;
	    }
	}	
	//------------------------------------------------------------------------------------------------------------------
	private Bitmap mBitmap;
	/**
	 * Placeholder drawn for slots whose thumbnail has not arrived; setThumbnail creates it.
	 */
	private Bitmap mNullBitmap;
	private ImageAdapter mThumbAdapter;
	private OnActionClickListener mOnActionClickListener = null;
	private OnActionSelectListener mOnActionSelectListener = null;
	/**
	 * The loader currently running, kept so stopTask can cancel it before a new one starts.
	 */
	private LoadImagesTask mTask = null;
	/**
	 * When false, setSelection leaves the row markers alone.
	 */
	private boolean mShowMoveSelection = false;
	ImageProcess mImageProcess = null;
	//------------------------------------------------------------------------------------------------------------------
	public ThumbActionView(Context context) {
		super(context);
	}
	//------------------------------------------------------------------------------------------------------------------
	public ThumbActionView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	}
	//------------------------------------------------------------------------------------------------------------------
	public void recycle() {
		// Cancels loading first so no late result is written into the adapter after it is emptied.
		stopTask();
		mBitmap = null;
		mThumbAdapter.clean();
		mNullBitmap = null;
	}
	//------------------------------------------------------------------------------------------------------------------
	public void stopTask() {
		// Only a task in the RUNNING state is cancelled, and cancel(true) also interrupts its
		// background thread; the reference is dropped in every case.
		if(mTask != null && (mTask.getStatus() == AsyncTask.Status.RUNNING)) {
	        mTask.cancel(true);
		}
		mTask = null;
	}
	private void create() {
		// Installs a brand-new adapter each time, so thumbnails from a previous process are
		// discarded.
		setAdapter(mThumbAdapter = new ImageAdapter(getContext()));
	    setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView parent, View v, int position, long id) {
	        	if (mOnActionClickListener != null) {
	        		mOnActionClickListener.onActionClicked(position);
	        	}
	        }
	    });
	    setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
	        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
	        	// Moves the row markers to the newly selected row before telling the listener.
	        	setSelection(position);
	        	if (mOnActionSelectListener != null) {
	        		mOnActionSelectListener.onActionSelected(position);
	        	}
	         }
	        public void onNothingSelected(AdapterView<?> adapterView) {
	        }
	    });
	}
	//------------------------------------------------------------------------------------------------------------------
	public void setShowMoveSelection(boolean showIt) {
		mShowMoveSelection = showIt;
	}
	//------------------------------------------------------------------------------------------------------------------
	@Override
    public void setSelection(int position)
    {
		// Un-marks the row that is selected before the move, because once super.setSelection runs
		// the old row can no longer be found through getSelectedView.
		View row = getSelectedView();
		if(mShowMoveSelection && row != null) {
			row.findViewById(R.id.hidden2).setVisibility(View.VISIBLE);
			row.findViewById(R.id.hidden).setVisibility(View.GONE);
		}
        super.setSelection(position);
        // Reads the selected row again after the move so the marker lands on the new position.
        row = getSelectedView();
		if(mShowMoveSelection && row != null) {
			row.findViewById(R.id.hidden2).setVisibility(View.GONE);
			row.findViewById(R.id.hidden).setVisibility(View.VISIBLE);
		}
    }
	//------------------------------------------------------------------------------------------------------------------
	public void setThumbnail(Bitmap bm) {
		mBitmap = bm;
		if(bm == null) {
			// With no source, a square placeholder is made from the thumbnail height minus 16 px;
			// for a 96 px dimension that gives 80 by 80. It also becomes mBitmap, so the loader
			// still has a bitmap to process.
			int size = (int)this.getResources().getDimension(R.dimen.thumbnail_height) - 16;
			mNullBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.RGB_565);
			mBitmap = mNullBitmap;
		} else {
			// With a source, the placeholder matches its size so empty and loaded slots occupy the
			// same area.
			mNullBitmap = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.RGB_565);
		}
    }
	//------------------------------------------------------------------------------------------------------------------
	public void setOnActionClickListener(OnActionClickListener listener) {
        mOnActionClickListener = listener;
    }
	//------------------------------------------------------------------------------------------------------------------
	public void setOnActionSelectListener(OnActionSelectListener listener) {
        mOnActionSelectListener = listener;
    }
	//------------------------------------------------------------------------------------------------------------------
	public void goPrevious() { // Go Right == Go Down the List!!
		// Moves toward the end of the list by one; at the last position, for example 4 of 5 items,
		// nothing happens and no listener fires.
		if(this.getSelectedItemPosition() < this.getCount() - 1) {
			int index = this.getSelectedItemPosition();
			this.setSelection((index + 1), true);
			((BaseAdapter)this.getAdapter()).notifyDataSetChanged();
			// A keyboard-style step is reported as a click on the new index, just as a tap would
			// be.
			if (mOnActionClickListener != null) {
				mOnActionClickListener.onActionClicked((index + 1));
        	}
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	public void goNext() { //Go left == Go Up the List!!
		// Mirror of goPrevious: moves toward the start and does nothing at position 0.
		if(this.getSelectedItemPosition() > 0) {
			int index = this.getSelectedItemPosition();
			this.setSelection((index - 1), true);
			((BaseAdapter)this.getAdapter()).notifyDataSetChanged();
			if (mOnActionClickListener != null) {
				mOnActionClickListener.onActionClicked((index - 1));
        	}
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	private void loadImages() {
		// Starts a new task on each call; stopTask is what keeps the previous one from writing
		// into the new adapter.
		mTask = new LoadImagesTask();
		mTask.execute();
	}	
	//------------------------------------------------------------------------------------------------------------------
	private void addImage(LoadedImage...value) {
		for(LoadedImage image : value) {
			mThumbAdapter.setPhoto(image.getIndex(), image);
			// Notifies once per image so each thumbnail appears as soon as it arrives instead of
			// after the whole batch.
			mThumbAdapter.notifyDataSetChanged();
		}
	}
	//------------------------------------------------------------------------------------------------------------------
	class LoadImagesTask extends AsyncTask<Object, LoadedImage, Object> {

		@Override
		protected Object doInBackground(Object... params) {
			// Runs on a background thread; the loop bound is the adapter size, which equals the
			// process count set when the adapter was built.
			for(int i = 0; i < mThumbAdapter.getCount(); ++i) {
				Bitmap bitmap = null;
				if(mImageProcess != null) {
					// Every thumbnail is derived from the same shared source bitmap, mBitmap, with
					// the index selecting the variant.
					bitmap = mImageProcess.processThumbnail(i, mBitmap);
				}
				// Null results are skipped, so those slots keep showing the placeholder. A
				// non-null bitmap implies mImageProcess was non-null, which makes the getLabel
				// call reach a real object.
				if(bitmap != null) {
					publishProgress(new LoadedImage(i, bitmap, mImageProcess.getLabel(i)));
				}
			}
			return null;
		}
		
		@Override
	    public void onProgressUpdate(LoadedImage... value) {
	        // AsyncTask delivers progress on the main thread, which is where the adapter and its
	        // views may be changed.
	        addImage(value);
	    }
		
		@Override
		protected void onPostExecute(Object result) {
		}
	};
	//------------------------------------------------------------------------------------------------------------------
	public void setImageProcess(ImageProcess process, boolean showText) {
		// The previous process's task is stopped, so none of its thumbnails reach the new adapter.
		stopTask();
		// Must be assigned before create(), because the adapter constructor sizes its slots
		// through count().
		mImageProcess = process;
		create();
		// Set before loading starts, so rows drawn from the first results already use the chosen
		// text mode.
		mThumbAdapter.setShowText(showText);
		loadImages();
	}
	//------------------------------------------------------------------------------------------------------------------
	public ImageProcess imageProcess() {
		return mImageProcess;
	}
	//------------------------------------------------------------------------------------------------------------------
	private int count() {
		// Yields 0 when no process is set, which leaves the adapter empty.
		return (mImageProcess != null) ? mImageProcess.count() : 0;
	}
	//------------------------------------------------------------------------------------------------------------------
}
