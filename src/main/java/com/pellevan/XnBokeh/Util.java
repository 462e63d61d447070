/*
 * Helpers for saving pictures: addImage writes a bitmap or raw bytes to a file and registers it in
 * the MediaStore external images table. addFile registers a file that already exists without
 * writing it. copyExif copies selected EXIF tags from one image file to another. Both registering
 * methods return a MyUri pairing the Uri returned by the insert with the file path. closeSilently
 * is shared by addImage for stream cleanup.
 */
package com.pellevan.XnBokeh;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.location.Location;
import android.media.ExifInterface;
import android.os.Build;
import android.provider.MediaStore.Images;
import android.provider.MediaStore.Images.ImageColumns;
import android.util.Log;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class Util {
    private static final String TAG = "Util";
    //--------------------------------------------------------------------------------------------------------------------
    public static void closeSilently(Closeable c) {
        // Null is accepted and ignored, and any Throwable from close is discarded, so cleanup
        // never raises an error.
        if (c == null) return;
        try {
            c.close();
        } catch (Throwable t) {
            // do nothing
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    public static MyUri addImage(ContentResolver resolver, String title, long date,
            Location location, String folder, String filename, Bitmap source, byte[] jpegData, int[] orientation, boolean isJpeg, int quality) {
        // Declared outside both try blocks so each finally can reach it.
        OutputStream os = null;
        try {
            // Save the image.
            String path = folder + "/" + filename;
            try {
                File dir = new File(folder);
                // Creates missing parent folders so the FileOutputStream can open the file.
                if(!dir.exists()) {
                	dir.mkdirs();
                }
                File file = new File(folder, filename);
                os = new FileOutputStream(file);
                // A non-null source bitmap is compressed in the chosen format; otherwise jpegData
                // is written as is. PNG is lossless, so quality only has an effect when isJpeg is
                // true.
                if(source != null) {
	                if(isJpeg) {
	                	source.compress(CompressFormat.JPEG, quality, os);
	                } else {
	                	source.compress(CompressFormat.PNG, quality, os);
	                }
	                // orientation is an output array and must hold at least one element; both
	                // branches report 0 back to the caller.
	                orientation[0] = 0;
                } else {
                	os.write(jpegData);
                	orientation[0] = 0;
                }
            } catch (FileNotFoundException e) {
                Log.w(TAG, e);
                // A failed write returns null and skips the MediaStore insert, so no database row
                // points at a missing or partial file.
                return null;
            } catch (IOException e) {
                Log.w(TAG, e);
                return null;
            } finally {
                // Closes the stream before the insert, so the file is fully written when the
                // MediaStore entry is created.
                closeSilently(os);
            }

            // Insert into MediaStore.
            ContentValues values = new ContentValues(7);
            // A null title and a date of 0 are treated as absent, and those columns are not set.
            if(title != null)
            {
            	values.put(ImageColumns.TITLE, title);
            }
            values.put(ImageColumns.DISPLAY_NAME, filename);
            if(date != 0)
            {
            	values.put(ImageColumns.DATE_TAKEN, date);
            }
            // The MIME type follows the same isJpeg flag used for compression, so the record
            // matches the bytes written; raw jpegData is labelled by that flag too.
            if(isJpeg) {
            	values.put(ImageColumns.MIME_TYPE, "image/jpeg");
            } else {
            	values.put(ImageColumns.MIME_TYPE, "image/png");
            }
            values.put(ImageColumns.ORIENTATION, orientation[0]);
            // Records the absolute path built as folder plus "/" plus filename, for example
            // "/sdcard/Pics" and "a.jpg" give "/sdcard/Pics/a.jpg".
            values.put(ImageColumns.DATA, path);
            // Location columns are added only when a fix is given.
            if (location != null) {
                values.put(ImageColumns.LATITUDE, location.getLatitude());
                values.put(ImageColumns.LONGITUDE, location.getLongitude());
            }

            // The Uri is whatever insert returns; the path is built again from the same pieces
            // used for DATA.
            return new MyUri(resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values), folder + "/" + filename);
        } finally {
            closeSilently(os);
        }
    }
    //--------------------------------------------------------------------------------------------------------------------
    public static MyUri addFile(ContentResolver resolver, String title, long date, Location location, String filename) {
        ContentValues values = new ContentValues(7);
        if(title != null)
        {
        	values.put(ImageColumns.TITLE, title);
        }
        File file = new File(filename);
        // The display name is the last path segment, for example "a.jpg" from
        // "/sdcard/Pics/a.jpg", while DATA keeps the full path.
        values.put(ImageColumns.DISPLAY_NAME, file.getName());
        if(date != 0)
        {
        	values.put(ImageColumns.DATE_TAKEN, date);
        }
        // The MIME type is always JPEG here, and no orientation column is set, unlike addImage.
        values.put(ImageColumns.MIME_TYPE, "image/jpeg");
        values.put(ImageColumns.DATA, filename);
        if (location != null) {
            values.put(ImageColumns.LATITUDE, location.getLatitude());
            values.put(ImageColumns.LONGITUDE, location.getLongitude());
        }
        return new MyUri(resolver.insert(Images.Media.EXTERNAL_CONTENT_URI, values), filename);
    }
    //--------------------------------------------------------------------------------------------------------------------
    public static void copyExif(String src_filename, String dst_filename, int width, int height, boolean copy_gps) {
    	try {
	    	// Opening both files reads their existing EXIF blocks; a missing file throws and the
	    	// method exits through the catches below.
	    	ExifInterface src_exif = new ExifInterface(src_filename);
	    	ExifInterface dst_exif = new ExifInterface(dst_filename);
	    	// The tags are grouped under the SDK level each check requires, and each tag is copied
	    	// only when the source actually has it, so empty values never overwrite the
	    	// destination.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
	    		if(src_exif.getAttribute(ExifInterface.TAG_F_NUMBER) != null) {
	    			dst_exif.setAttribute(ExifInterface.TAG_F_NUMBER, src_exif.getAttribute(ExifInterface.TAG_F_NUMBER));
	    		}
	    		if(src_exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME) != null) {
	    			dst_exif.setAttribute(ExifInterface.TAG_EXPOSURE_TIME, src_exif.getAttribute(ExifInterface.TAG_EXPOSURE_TIME));
	    		}
	    		if(src_exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS) != null) {
	    			dst_exif.setAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS, src_exif.getAttribute(ExifInterface.TAG_ISO_SPEED_RATINGS));
	    		}
	    	}
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    		// Altitude tags follow copy_gps, and with it false no GPS data is carried over.
	    		if(copy_gps) {
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE, src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE));
		    		}
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF, src_exif.getAttribute(ExifInterface.TAG_GPS_ALTITUDE_REF));
		    		}
	    		}
	    	}
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
	    		if(src_exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH) != null) {
	    			dst_exif.setAttribute(ExifInterface.TAG_FOCAL_LENGTH, src_exif.getAttribute(ExifInterface.TAG_FOCAL_LENGTH));
	    		}
	    		if(copy_gps) {
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_DATESTAMP, src_exif.getAttribute(ExifInterface.TAG_GPS_DATESTAMP));
		    		}
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD, src_exif.getAttribute(ExifInterface.TAG_GPS_PROCESSING_METHOD));
		    		}
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_TIMESTAMP, src_exif.getAttribute(ExifInterface.TAG_GPS_TIMESTAMP));
		    		}
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE, src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE));
		    		}
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_LATITUDE_REF, src_exif.getAttribute(ExifInterface.TAG_GPS_LATITUDE_REF));
		    		}
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE, src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE));
		    		}
		    		if(src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF) != null) {
		    			dst_exif.setAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF, src_exif.getAttribute(ExifInterface.TAG_GPS_LONGITUDE_REF));
		    		}
	    		}
	    		// Date-time and flash are copied whatever copy_gps says.
	    		if(src_exif.getAttribute(ExifInterface.TAG_DATETIME) != null) {
	    			dst_exif.setAttribute(ExifInterface.TAG_DATETIME, src_exif.getAttribute(ExifInterface.TAG_DATETIME));
	    		}
	    		if(src_exif.getAttribute(ExifInterface.TAG_FLASH) != null) {
	    			dst_exif.setAttribute(ExifInterface.TAG_FLASH, src_exif.getAttribute(ExifInterface.TAG_FLASH));
	    		}
	    	}
	    	// Width and height always come from the arguments, not from the source, since the
	    	// destination may have been resized.
	    	dst_exif.setAttribute(ExifInterface.TAG_IMAGE_LENGTH, String.valueOf(height));
			dst_exif.setAttribute(ExifInterface.TAG_IMAGE_WIDTH, String.valueOf(width));
	    	if(src_exif.getAttribute(ExifInterface.TAG_MAKE) != null) {
	    		dst_exif.setAttribute(ExifInterface.TAG_MAKE, src_exif.getAttribute(ExifInterface.TAG_MAKE));
	    	}
	    	if(src_exif.getAttribute(ExifInterface.TAG_MODEL) != null) {
	    		dst_exif.setAttribute(ExifInterface.TAG_MODEL, src_exif.getAttribute(ExifInterface.TAG_MODEL));
	    	}
	    	if(src_exif.getAttribute(ExifInterface.TAG_ORIENTATION) != null) {
	    		dst_exif.setAttribute(ExifInterface.TAG_ORIENTATION, src_exif.getAttribute(ExifInterface.TAG_ORIENTATION));
	    	}
	    	if(src_exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE) != null) {
	    		dst_exif.setAttribute(ExifInterface.TAG_WHITE_BALANCE, src_exif.getAttribute(ExifInterface.TAG_WHITE_BALANCE));
	    	}
	    	// None of the setAttribute calls touch the file until this call rewrites the
	    	// destination's EXIF; an exception thrown before it leaves the destination unchanged.
	    	dst_exif.saveAttributes();
    	} catch (FileNotFoundException e) {
    	} catch (Exception e) {
    	}
    }
    //--------------------------------------------------------------------------------------------------------------------
}
