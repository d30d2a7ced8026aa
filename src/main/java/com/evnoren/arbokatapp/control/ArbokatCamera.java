/*
 * Builds camera capture intents that write into a timestamped file named after the selected tree's
 * guid, and loads stored photos back as thumbnail or full-size bitmaps. createImageFile fills the
 * static fields mCurrentPhotoPath, mCurrentFotoName, date and guid as side effects, so other code
 * can read them after dispatchTakePictureIntent returns. From Android Q on, images are reached
 * through MediaStore content URIs; below Q through plain files, with the EXIF orientation applied
 * by rotating the bitmap. Failures are logged and surface as a null result.
 */
package com.evnoren.arbokatapp.control;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageDecoder;
import android.graphics.Matrix;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Size;

import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.evnoren.arbokatapp.model.Drawable;
import com.evnoren.arbokatapp.model.MediaStoreItem;
import com.evnoren.arbokatapp.model.item.FotoItem;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class ArbokatCamera {

    public static final int REQUEST_TAKE_PHOTO = 21;
    private static final DateFormat formatter_yyyyMMdd_HHmmss = new SimpleDateFormat("yyyyMMdd_HHmmss");
    /**
     * Written by createImageFile on every new capture, so they always describe the most recently
     * prepared photo.
     */
    public static String mCurrentPhotoPath, mCurrentFotoName, chosenFotoPath, date, guid;
    public static final int REQUEST_USE_CAM = 22;
    /**
     * Width of the pre-Q thumbnails cut in getRotatedBitmap; the height there is fixed at 100,
     * giving 200x100 by default.
     */
    public static int width = 200;

    private static File createImageFile(Context ctx) throws IOException {
        // Create an image file name
        Calendar c = Calendar.getInstance();
        String timeStamp = formatter_yyyyMMdd_HHmmss.format(c.getTime());
        date = CUtil.getDateString(c.getTime());
        guid = CSelectedBaum.getInstance().getGuid_Baum();
        // The name has the form "<guid>_yyyyMMdd_HHmmss" before the ".jpg" extension.
        String imageFileName = guid + "_" + timeStamp;
        File storageDir = FileController.getDirectoryFotos(ctx);
        File image;
        // From Q on, the File is only used for its name and path and is not created on disk; the
        // camera writes through the MediaStore insert URI built in dispatchTakePictureIntent.
        // Below Q, createTempFile creates an empty file and inserts a random number between prefix
        // and suffix, so the stored name differs from imageFileName.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            image = new File(FileController.getExternalStorageDirectory(ctx), imageFileName + ".jpg");
        } else {
            image = File.createTempFile(imageFileName, ".jpg", storageDir);
        }
        mCurrentFotoName = image.getName();
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Returns null when no camera activity can handle the intent or when the target file could not
     * be created, so callers must check before starting it.
     */
    public static Intent dispatchTakePictureIntent(Context ctx) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(ctx.getPackageManager()) != null) {
            // Create the File where the photo should go
            File foto = null;
            try {
                foto = createImageFile(ctx);
            } catch (IOException ex) {
                ExceptionController.logException(ex);
            }
            // Continue only if the File was successfully created
            if (foto != null) {
                Uri fotoURI;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    // The camera app writes into the MediaStore entry registered under the photo's
                    // name, not into the File object.
                    fotoURI = FileController.getInsertUri(ctx, FileController.getPathFoto(ctx), foto.getName(), true);
                } else {
                    // Below Q, a FileProvider content URI lets the camera app write into the app's
                    // photo file; the authority has to match the provider declared in the
                    // manifest.
                    fotoURI = FileProvider.getUriForFile(ctx, "com.example.arbokatapp.fileprovider", foto);
                }
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fotoURI);

                return takePictureIntent;
            }
        }
        return null;
    }

    /**
     * Produces a Drawable from a thumbnail plus the item's file name, comment, timestamp and
     * mobile flag. From Q on, the file is looked up in the MediaStore by name and a 200x100
     * thumbnail is loaded; below Q, the file is read from the photo directory through
     * getRotatedBitmap. A missing file, a missing MediaStore entry or any exception returns null.
     */
    public static Drawable loadFotoFromLocale(Context appContext, FotoItem fotoItem) {
        try {
            Bitmap b = null;
            // ab Android Q über den MediaStore
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                MediaStoreItem mediaStoreItem = FileController.getMediaStoreItemByFileName(appContext, fotoItem.getDatei(), true);
                if (mediaStoreItem != null) {
                    Uri uri = mediaStoreItem.getContentUri();
                    b = appContext.getApplicationContext().getContentResolver().loadThumbnail(uri, new Size(200, 100), null);
                }
            }
            else
            {
                File foto = new File(FileController.getPathFoto(appContext), fotoItem.getDatei());
                if (foto.exists()) {
                    b = getRotatedBitmap(appContext, foto, true, 0, 0);
                }
            }
            if (b != null)
                return new Drawable(b, fotoItem.getDatei(), fotoItem.getKommentar(), fotoItem.getZeitstempel(), fotoItem.isFromMobile());
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return null;
    }

    public static Bitmap getRotatedBitmap(Context appContext, File imgFile, boolean small, int width, int height) {
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // From Q on, only the file name of imgFile is used for the MediaStore lookup; its
                // directory plays no part.
                MediaStoreItem item = FileController.getMediaStoreItemByFileName(CContext.getContext(), imgFile.getName(), true);
                Uri u = item.getContentUri();
                if (small) {
                    return appContext.getApplicationContext().getContentResolver().loadThumbnail(u, new Size(200, 100), null);
                } else {
                    ContentResolver cr = CContext.getContext().getContentResolver();
                    // A sample size of 2 halves each dimension while decoding, e.g. a 4000x3000
                    // photo comes back as 2000x1500.
                    ImageDecoder.Source s = ImageDecoder.createSource(cr, u);
                    // append listener to downscale the dimensions
                    return ImageDecoder.decodeBitmap(s,
                            (decoder, info, source) -> decoder.setTargetSampleSize(2));
                }
            }
            // Below Q, the orientation is read from the file's EXIF data; a missing tag counts as
            // normal orientation.
            ExifInterface imageExif = new ExifInterface(imgFile.getAbsolutePath());
            int orientation = imageExif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            int rotationInDegrees = 0;

            // Only the three pure rotations map to an angle; mirrored, transposed or undefined
            // orientations keep 0 degrees.
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotationInDegrees = 90;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotationInDegrees = 180;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotationInDegrees = 270;
                    break;
            }
            // Bitmap aus Datei
            Bitmap foto;
            if (small) {
                // The class name is written out because the width parameter hides the static
                // field. extractThumbnail scales and center-crops to width x 100 before the
                // rotation, so a 90-degree photo ends up 100 wide and 200 high.
                foto = ThumbnailUtils.extractThumbnail(BitmapFactory.decodeFile(imgFile.getAbsolutePath()), ArbokatCamera.width, 100);
            } else {
                foto = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            }
            // Bitmap wird entsprechend der EXIF-Ausrichtung gedreht
            Matrix m = new Matrix();
            m.postRotate(rotationInDegrees);
            // The whole bitmap is redrawn through the rotation matrix, so width and height swap
            // for 90 and 270 degrees.
            foto = Bitmap.createBitmap(foto, 0, 0, foto.getWidth(), foto.getHeight(),
                    m, true);
            return foto;
        } catch (Exception e) {
            ExceptionController.logException(e);
        }
        return null;
    }
}
