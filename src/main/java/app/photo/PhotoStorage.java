/*
 * Keeps photos as JPEG files in the app's private files directory, stored as "<id>.jpg" and a
 * thumbnail "<id>-t.jpg" that is at most 200 pixels wide. importPhoto reads a camera temp file or
 * a gallery URI, scales it down to at most 1920 pixels wide, re-encodes it and hands the bytes to
 * saveImage under id 0. saveImage sets photoId only when it succeeds, and the load and set methods
 * build their file names from photoId, so that field picks which stored photo they show.
 */
package app.photo;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Base64;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import androidx.core.app.ActivityCompat;
import androidx.core.content.PermissionChecker;

public final class PhotoStorage {

    // Public fields
    public long photoId = 0L;
    public final Context context;

    public PhotoStorage(Context context) {
        this.context = context;
    }

    /**
     * Decodes the stored thumbnail for photoId and re-encodes it as JPEG at quality 100, so the
     * bytes returned are not the file's own bytes; a missing file or any exception, including a
     * file that does not decode, yields null.
     */
    public final byte[] loadThumbnailBytes() {
        byte[] tmpFileBytes = null;
        // Read File to byte array
        try {
            // Open file
            String internalFileName = photoId + "-t.jpg";
            File file = new File(context.getFilesDir(), internalFileName);
            if (file.exists()) {
                // Create bitmap from file
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                // Read raw bytes
                ByteArrayOutputStream ab = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, ab);
                tmpFileBytes = ab.toByteArray();
                bitmap.recycle();
            }
        } catch (Exception e) {
            // Error reading file
        }
        return tmpFileBytes;
    }

    /**
     * Returns true once the full image is written, whether or not the thumbnail's flush and close
     * succeed; a null array throws inside the try and gives false.
     */
    public final boolean saveImage(long internalId, byte[] fileBytes) {
        FileOutputStream fos = null, fos_t = null;
        // Save Photo to internal storage
        try {
            // Decode Bitmap
            Bitmap bitmap;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode only fills in the image dimensions on options; the second pass,
            // with sample size 1, decodes at full resolution.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);
            options.inSampleSize = 1;
            options.inJustDecodeBounds = false;
            bitmap = BitmapFactory.decodeByteArray(fileBytes, 0, fileBytes.length, options);
            // Bytes that are no image leave the stored files as they are.
            if (bitmap == null) return false;
            // Open files
            fos = new FileOutputStream(new File(context.getFilesDir(), internalId + ".jpg"));
            // Both files are opened, and so emptied if they already exist, before anything is
            // written to them.
            fos_t = new FileOutputStream(new File(context.getFilesDir(), internalId + "-t.jpg"));
            // Write large bitmap
            try {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                fos.flush();
                fos.close();
            } catch (IOException e) {
                // Returning here still runs the finally block, which closes the thumbnail stream.
                return false;
            }
            // Create and write thumbnail bitmap
            if (bitmap.getWidth() > 200) {
                // Integer division keeps the aspect ratio and rounds down, e.g. a 4000×3000 image
                // gives a 200×150 thumbnail.
                Bitmap bitmap_t = Bitmap.createScaledBitmap(bitmap, 200, bitmap.getHeight() * 200 / bitmap.getWidth(), false);
                bitmap_t.compress(Bitmap.CompressFormat.JPEG, 50, fos_t);
                bitmap_t.recycle();
            } else {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 50, fos_t);
            }
            // Close streams
            try {
                fos_t.flush();
                fos_t.close();
            } catch (IOException ignored) {
            }
            // photoId moves to the new id only after both files are written.
            this.photoId = internalId;
            return true;
        } catch (Exception ignored) {
        } finally {
            // Closing a stream a second time does nothing.
            try {
                if (fos != null) fos.close();
                if (fos_t != null) fos_t.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    public final void saveBase64Image(long internalId, String base64) {
        // Base64.DEFAULT accepts line breaks in the input; the boolean from saveImage is not
        // passed on to the caller.
        byte[] decodedString = Base64.decode(base64, Base64.DEFAULT);
        saveImage(internalId, decodedString);
    }

    /**
     * Adds one copy of baseIntent per resolving activity, each pinned to that activity's package,
     * and appends to intentList without clearing it, so a package with two matching activities is
     * added twice.
     */
    public static void addChooserIntents(Context context, ArrayList<Intent> intentList, Intent baseIntent) {
        PackageManager packageManager = context.getPackageManager();
        List<ResolveInfo> resInfoList = packageManager.queryIntentActivities(baseIntent, 0);
        for (ResolveInfo resInfo : resInfoList) {
            String packageName = resInfo.activityInfo.packageName;
            Intent newIntent = new Intent(baseIntent);
            newIntent.setPackage(packageName);
            intentList.add(newIntent);
        }
    }

    public final boolean importPhoto(Intent data) {
        // Import photo from camera or gallery
        boolean importSuccessful = false;
        // A null result or an ACTION_IMAGE_CAPTURE action is treated as a camera shot, which is
        // read from tmpphoto.jpg in the files directory.
        boolean isTmpInput = data == null || (data.getAction() == null ? false : data.getAction().equals(MediaStore.ACTION_IMAGE_CAPTURE));

        try {
            Bitmap bitmap_in = null, bitmap_out = null;
            String fileUrl = null;
            Uri imageUri = null;
            if (isTmpInput) {
                // Get temporary file URL
                File tmpFile = new File(context.getFilesDir(), "tmpphoto.jpg");
                if (tmpFile.exists()) {
                    fileUrl = tmpFile.getPath();
                } else {
                    return false;
                }
            } else {
                // Get image URL
                if (data == null) {
                    return false;
                }
                imageUri = data.getData();
                if (imageUri == null) {
                    return false;
                }
                fileUrl = imageUri.getPath();
                // Ask for permission
                if (PermissionChecker.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                    // Without read permission, the context is cast to Activity to ask for it with
                    // request code 10000, and the import returns false so the caller can retry
                    // once it is granted; a non-Activity context throws here and is caught, which
                    // also gives false.
                    ActivityCompat.requestPermissions((Activity) context, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, 10000);
                    return false;
                }
            }
            // Get bitmap
            if (isTmpInput) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(fileUrl, options);
                options.inSampleSize = 1;
                options.inJustDecodeBounds = false;
                bitmap_in = BitmapFactory.decodeFile(fileUrl, options);
            } else {
                ContentResolver cr = context.getContentResolver();
                // Gallery images are decoded straight from the content resolver stream, not from
                // the URI path.
                InputStream istream = cr.openInputStream(imageUri);
                bitmap_in = BitmapFactory.decodeStream(istream);
                istream.close();
            }
            // Resample bitmap
            if (bitmap_in != null) {
                ByteArrayOutputStream ab = new ByteArrayOutputStream();
                // Read raw bytes, scale down if necessary
                if (bitmap_in.getWidth() > 1920) {
                    // For example, 4032×3024 is scaled to 1920 by 3024*1920/4032 = 1440 pixels
                    // before the quality-50 encode.
                    bitmap_out = Bitmap.createScaledBitmap(bitmap_in, 1920, bitmap_in.getHeight() * 1920 / bitmap_in.getWidth(), false);
                    bitmap_out.compress(Bitmap.CompressFormat.JPEG, 50, ab);
                } else {
                    bitmap_in.compress(Bitmap.CompressFormat.JPEG, 50, ab);
                }
                // Get byte array
                byte[] fileBytes_out = ab.toByteArray();
                // Save Image
                importSuccessful = saveImage(0L, fileBytes_out);
                // Clean up
                if (bitmap_out != null) {
                    bitmap_out.recycle();
                }
                bitmap_in.recycle();
            }
        } catch (Exception ignored) {
        }
        return importSuccessful;
    }

    /**
     * Decodes the full image without any sampling; if the file is missing the alternative drawable
     * is shown instead, and if an exception occurs the view is left as it was.
     */
    public final void setFullImage(ImageView imageView, Drawable alternativeImage) {
        // Set full image
        try {
            // Open file
            String internalFileName = photoId + ".jpg";
            File file = new File(context.getFilesDir(), internalFileName);
            if (file.exists()) {
                // Load full image
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                imageView.setImageBitmap(bitmap);
            } else {
                // Load alternative
                imageView.setImageDrawable(alternativeImage);
            }
        } catch (Exception e) {
            // Couldn't read file
        }
    }

    /**
     * Works the same way as setFullImage but reads the thumbnail file, so a photo saved through
     * saveImage shows at no more than 200 pixels wide.
     */
    public final void setThumbnailImage(ImageView imageView, Drawable alternativeImage) {
        // Set thumbnail image
        try {
            // Open thumbnail file
            String internalFileName = photoId + "-t.jpg";
            File file = new File(context.getFilesDir(), internalFileName);
            if (file.exists()) {
                // Load thumbnail
                BitmapFactory.Options options = new BitmapFactory.Options();
                Bitmap bitmap = BitmapFactory.decodeFile(file.getPath(), options);
                imageView.setImageBitmap(bitmap);
            } else {
                // Load alternative
                imageView.setImageDrawable(alternativeImage);
            }
        } catch (Exception e) {
            // Couldn't read file
        }
    }

}
