/*
 * Takes caller requests as JSON strings, starts camera or gallery activities, and reports results
 * as JSONObject messages posted to the Handler. takePicture and pickImage store a callback id and
 * preview box in fields, then start an activity. resultCallback later turns the returned image
 * into a file, copies it into the app cache through addFileToCache, builds a bounded preview with
 * createPreview and posts a message whose what code matches the request code. clipImage crops a
 * cached image according to its EXIF rotation, and getBase64Data returns a cached file as Base64.
 * The fields are shared, so each new request overwrites the previous callback id and preview size.
 */
package com.allatra.platformapi;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;

import com.allatra.AllatraTalkCore;
import com.allatra.activityhelper.DrawingActivityHelper;
import com.allatra.commons.utils.FileUtils;
import com.allatra.commons.utils.StrUtils;
import com.allatra.commons.utils.cache.CacheUtils;
import com.allatra.commons.utils.cache.CachedFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class ImagePickerAPI {
    private static final String TAG = "ImagePicker";
    /**
     * Callback ids echo back in result messages so the caller can match them; -1 is only the
     * initial value, since optInt yields 0 when "callback" is absent.
     */
    private int takePictureCallback = -1;
    private int pickImageCallback = -1;
    private int clipImageCallback = -1;
    /**
     * Preview box read by createPreview; takePicture, pickImage and clipImage each overwrite it,
     * so the most recent request decides the preview size.
     */
    private int previewWidth = 0;
    private int previewHeight = 0;
    /**
     * Set by showCameraChooser and read by resultCallback for a take-picture result, so a camera
     * launch must precede that result.
     */
    private File photoFile;

    private Handler mHandler;
    /**
     * Cast to Activity whenever an activity is started, so it must be an Activity for the chooser
     * methods to work.
     */
    private Context mContext;

    public ImagePickerAPI(Context mContext,Handler mHandler) {
        this.mHandler = mHandler;
        this.mContext = mContext;
    }

    /**
     * "Camera" is available if the device has a back or front camera; "PhotoLibrary" is available
     * if some activity handles ACTION_PICK on external images; any other string gives false, and a
     * null string throws NullPointerException.
     */
    public boolean isSourceTypeAvailable(String sourceType) {
        if (sourceType.equals("Camera")) {
            PackageManager pm = mContext.getPackageManager();
            return pm.hasSystemFeature(PackageManager.FEATURE_CAMERA) || pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT);
        } else if (sourceType.equals("PhotoLibrary")) {
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            return intent.resolveActivity(mContext.getPackageManager()) != null;
        } else {
            return false;
        }
    }

    public void takePicture(String serializedValue) {
        try {
            // A malformed JSON string is caught below, so no activity starts and no callback
            // message is ever sent for it.
            JSONObject data = new JSONObject(serializedValue);
            takePictureCallback = data.optInt("callback");
            previewWidth = data.optInt("width");
            previewHeight = data.optInt("height");
            // This request code is what resultCallback uses to route the result back to
            // takePictureCallback.
            int requestCode = DrawingActivityHelper.REQUEST_CODE_TAKE_PICTURE;
            showCameraChooser(requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same flow as takePicture, but the result comes from the gallery and is routed to
     * pickImageCallback.
     */
    public void pickImage(String serializedValue) {
        try {
            JSONObject data = new JSONObject(serializedValue);
            pickImageCallback = data.optInt("callback");
            previewWidth = data.optInt("width");
            previewHeight = data.optInt("height");
            int requestCode = DrawingActivityHelper.REQUEST_CODE_PICK_IMAGE;
            showImageChooser(requestCode);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * If no camera app can handle the intent, nothing is started and photoFile keeps its previous
     * value.
     */
    public void showCameraChooser(int requestCode) {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
            // Create the File where the photo should go
            // Create an image file name
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
            // The name has one-second resolution, so two captures within the same second target
            // the same file.
            String imageFileName = "camera_" + timeStamp + ".jpg";
            File storageDir = mContext.getExternalFilesDir(Environment.DIRECTORY_PICTURES);
            photoFile = new File(storageDir, imageFileName);

            Uri photoURI = FileUtils.getUriForFile(mContext, photoFile);
            // With EXTRA_OUTPUT set, the camera app writes the full-size image to this URI, and
            // resultCallback then reads it from photoFile.
            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
            takePictureIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

            Log.d("PlatformAPI", photoFile.getAbsolutePath());
            ((Activity) mContext).startActivityForResult(takePictureIntent, requestCode);
        }
    }

    /**
     * Starts nothing when no activity handles ACTION_PICK, so the caller gets no result in that
     * case.
     */
    public void showImageChooser(int requestCode) {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        // Ensure that there's an activity to handle the intent
        if(intent.resolveActivity(mContext.getPackageManager()) != null) {
            ((Activity) mContext).startActivityForResult(intent, requestCode);
        }
    }

    public void showFileChooser(int requestCode, String type) {
        Intent pickFile = new Intent(Intent.ACTION_GET_CONTENT);
        if (type == null || type.isEmpty()) {
            type = "*/*";
        }
        pickFile.setType(type);
        // CATEGORY_OPENABLE limits results to URIs that can be opened as streams.
        pickFile.addCategory(Intent.CATEGORY_OPENABLE);
        // Ensure that there's an activity to handle the intent
        if (pickFile.resolveActivity(mContext.getPackageManager()) != null) {
            ((Activity) mContext).startActivityForResult(pickFile, requestCode);
        }
    }

    /**
     * A value ending in "%" is a share of pageValue, truncated toward zero; for example "12.5%" of
     * 1000 gives 125. Anything else must be a plain integer. An empty string, which optString
     * returns for a missing key, throws NumberFormatException.
     */
    private int parseBitmapValue(String value, int pageValue) {
        if (value.contains("%")) {
            return (int)(Float.parseFloat(value.replace("%", "")) * pageValue / 100);
        } else {
            return Integer.parseInt(value);
        }
    }

    /**
     * Reads only the header, so outWidth and outHeight are filled without allocating pixels; they
     * are -1 if the file cannot be decoded.
     */
    private BitmapFactory.Options getBitmapOptions(String path)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        return options;
    }

    /**
     * Crops a region given in displayed coordinates out of the stored, unrotated pixels, saves the
     * crop with the same EXIF rotation, and posts cached URIs for the crop and its preview. Any
     * failure is caught, so no message reaches the handler.
     */
    public void clipImage(String serializedValue) {
        BitmapRegionDecoder decoder = null;
        try {
            JSONObject data = new JSONObject(serializedValue);
            clipImageCallback = data.optInt("callback");
            String imageUriFromJs = data.getString("imageUri");
            previewWidth = data.optInt("previewWidth");
            previewHeight = data.optInt("previewHeight");
            Log.d("PlatformAPI", "clipImage:" + data.toString());
            // The text after the last '/' in imageUri is used as the cache key.
            String imageUriHash = imageUriFromJs.substring(imageUriFromJs.lastIndexOf("/") + 1);
            CachedFile cache = CacheUtils.getFileFromCache(mContext, imageUriHash);
            String srcFile = cache.file.getAbsolutePath();
            Log.d("PlatformAPI", "source file: " + srcFile);

            BitmapFactory.Options op = getBitmapOptions(srcFile);
            decoder = BitmapRegionDecoder.newInstance(cache.file.getAbsolutePath(), false);
            int width = op.outWidth;
            int height = op.outHeight;
            float rotation = getImageRotation(cache.file);
            Log.d("ImagePickerAPI", "rotation: " + rotation);
            // Stored dimensions are swapped for quarter turns so that width and height describe
            // the image as displayed, which is the frame the crop values use.
            if (rotation == 90 || rotation == 270) {
                int tmp = width;
                width = height;
                height = tmp;
            }
            // Percentages are resolved against displayed dimensions; for example, with a displayed
            // width of 3000, x "10%" becomes 300.
            int x = parseBitmapValue(data.optString("x"), width);
            int y = parseBitmapValue(data.optString("y"), height);
            int cropWidth = parseBitmapValue(data.optString("width"), width);
            int cropHeight = parseBitmapValue(data.optString("height"), height);
            Log.d(TAG, "clipImage, x: " + x + ", y: " + y + ", width: " + cropWidth + ", height: " + cropHeight);
            // The displayed rectangle is mapped back onto stored pixels. Example for rotation 90
            // with stored 4000x3000 (displayed 3000x4000) and x 100, y 200, width 1000, height
            // 500: top = 3000-100-1000 = 1900, bottom 2900, left 200, right 700. getImageRotation
            // returns only 0, 90, 180 or 270, so one branch always replaces the -1 defaults.
            int top = -1, bottom = -1, left = -1, right = -1;
            BitmapFactory.Options options = new BitmapFactory.Options();
            if (rotation == 90) {
                top = width - x - cropWidth;
                bottom = top + cropWidth;
                left = y;
                right = left + cropHeight;
            } else if (rotation == 180) {
                right = width - x;
                left = right - cropWidth;
                bottom = height - y;
                top = bottom - cropHeight;
            } else if (rotation == 270) {
                right = height - y;
                left = right - cropHeight;
                top = x;
                bottom = top + cropWidth;
            } else if (rotation == 0) {
                top = y;
                bottom = top + cropHeight;
                left = x;
                right = left + cropWidth;
            }

            Log.d(TAG, "clipImage, left: " + left + ", top: " + top + ", right: " + right + ", bottom: " + bottom);

            // The region is decoded in stored orientation without any rotation; the EXIF tag
            // written below makes it display like the source.
            Bitmap bitmap = decoder.decodeRegion(new Rect(left, top ,right, bottom), options);
            String croppedImageFile = saveBitmap(bitmap, "cropped" + new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date()) + ".jpg");
            // The crop keeps the stored pixel orientation, so the source's rotation is written
            // back as the matching EXIF orientation.
            if (rotation != 0) { //need add exif orientation
                int orientation = -1;
                if (rotation == 270) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_270;
                } else if (rotation == 180) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_180;
                } else if (rotation == 90) {
                    orientation = ExifInterface.ORIENTATION_ROTATE_90;
                }
                ExifInterface exif = new ExifInterface(croppedImageFile);
                // ExifInterface takes the orientation as a string, hence the concatenation.
                exif.setAttribute(ExifInterface.TAG_ORIENTATION, "" + orientation);
                exif.saveAttributes();
            }
            File croppedFile = new File(croppedImageFile);
            Uri sourceUri = Uri.fromFile(croppedFile);
            String uri = addFileToCache(sourceUri, croppedFile);
            bitmap.recycle();
            String previewUri = "";
            // When the crop already fits the preview box, createPreview returns the cropped path
            // itself. That source URI hashes to the same cache key, so previewUri equals uri.
            String previewImg = createPreview(croppedFile);
            if (!previewImg.isEmpty()) {
                Log.d("PlatformAPI", "preview file: " + previewImg);
                File previewFile = new File(previewImg);
                sourceUri = Uri.fromFile(previewFile);
                previewUri = addFileToCache(sourceUri, previewFile);
            }
            JSONObject obj = new JSONObject();
            obj.put("callback", clipImageCallback);
            obj.put("uri", uri);
            obj.put("previewUri", previewUri);
            // The message carries callback, uri and previewUri; uri is empty if copying into the
            // cache failed.
            Message msg = mHandler.obtainMessage(JavaBridge.IMAGE_PICKER_CLIP_IMAGE_CALLBACK, obj);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs on success and failure alike, so the native decoder is always released.
            if (decoder != null) {
                decoder.recycle();
            }
        }
    }

    public void getBase64Data(String serializedValue) {
        try {
            JSONObject data = new JSONObject(serializedValue);
            // This only checks that "callback" is present, since getString throws if it is
            // missing. The whole request object, callback included, is forwarded with "data"
            // added.
            data.getString("callback");
            String imageUriFromJs = data.getString("imageUri");
            String imageUriHash = imageUriFromJs.substring(imageUriFromJs.lastIndexOf("/") + 1);
            CachedFile cache = CacheUtils.getFileFromCache(mContext, imageUriHash);
            FileInputStream fis = null;
            byte[] buf;
            try{
                fis = new FileInputStream(cache.file);
                // The whole file is read into one array sized from its length.
                buf = new byte[(int)cache.file.length()];
                fis.read(buf);
            }catch(Exception e){
                // A read failure returns without posting anything, so the caller's callback never
                // fires.
                return;
            }finally{
                if(fis != null){
                    try{ fis.close(); }catch(Exception e2){ }
                }
            }
            // NO_WRAP produces a single line of Base64 with no line breaks.
            data.put("data", Base64.encodeToString(buf, Base64.NO_WRAP));
            Message msg = mHandler.obtainMessage(JavaBridge.IMAGE_PICKER_GET_BASE64_DATA_CALLBACK, data);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Looks up the file path in the MediaStore DATA column. It returns null for a null URI, a
     * missing column or an empty cursor, and falls back to uri.getPath() only when the query
     * returns no cursor. Exceptions from the query propagate to the caller.
     */
    public String getPath(Uri uri) {
        if (uri == null) {
            return null;
        }
        String path = null;
        String[] filePathColumn = { MediaStore.Images.Media.DATA };
        Cursor cursor = mContext.getContentResolver().query(uri, filePathColumn, null, null, null);
        if(cursor != null){
            try {
                int columnIndex = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
                if (columnIndex >= 0 && cursor.moveToFirst()) {
                    path = cursor.getString(columnIndex);
                }
            } finally {
                cursor.close();
            }
        }else{
            path = uri.getPath();
        }
        return path;
    }

    /**
     * Returns false if the copy failed; a partial dst is deleted.
     */
    public boolean copyFile(File src, File dst) {
        boolean copied = false;
        InputStream in = null;
        OutputStream out = null;
        try {
            in = new FileInputStream(src);
            out = new FileOutputStream(dst);

            // The loop ends when read returns -1; an empty source produces an empty dst and still
            // counts as copied.
            byte[] buffer = new byte[1024];
            int length;
            while ((length = in.read(buffer)) > 0) {
                out.write(buffer, 0, length);
            }

            // Closing inside the try means a failure while flushing the output marks the copy as
            // failed; the repeat close in finally then has its errors ignored.
            in.close();
            out.close();
            copied = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (in != null) {
                try { in.close(); } catch (Exception e2) { }
            }
            if (out != null) {
                try { out.close(); } catch (Exception e2) { }
            }
        }
        if (!copied) {
            dst.delete();
        }
        return copied;
    }

    /**
     * Converts the EXIF orientation tag to degrees. A missing tag, normal or mirrored
     * orientations, and read errors all give 0, so the result is always 0, 90, 180 or 270.
     */
    private float getImageRotation(File srcFile) {
        float rotation = 0.0f;
        try {
            ExifInterface oldExif = new ExifInterface(srcFile.getAbsolutePath());
            int orientation = oldExif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                                                        ExifInterface.ORIENTATION_NORMAL);
            Log.d("PlatformAPI", "orientation: " + orientation);
            switch (orientation) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    rotation = 90f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    rotation = 180f;
                    break;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    rotation = 270f;
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * Handles the activity result for a pick or take-picture request. A cancelled or failed result
     * still posts a message, with empty uri and previewUri, so the caller always hears back. A
     * request code that matches neither branch posts with callback -1 and what 0.
     */
    public void resultCallback(int requestCode, int resultCode, Intent intent) {
        try {
            String uri = "", previewUri = "";
            if (resultCode == Activity.RESULT_OK) {
                Uri sourceUri = null;
                File srcFile = null;
                if (requestCode == DrawingActivityHelper.REQUEST_CODE_PICK_IMAGE) {
                    sourceUri = intent.getData();
                    Log.d("PlatformAPI", "uri: " + sourceUri);
                    String path = getPath(sourceUri);
                    Log.d("PlatformAPI", "path: " + path);
                    // A provider with no usable file path is handled by decoding the stream and
                    // re-saving it as a JPEG. A URI ending in "/42" becomes image_42.jpg; if the
                    // URI has no '/' after its first character, the whole URI string is used in
                    // the name.
                    if (path == null) {
                        try {
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            InputStream is = mContext.getContentResolver().openInputStream(sourceUri);
                            Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                            String lastSegment = sourceUri.toString();
                            int startIndex = lastSegment.lastIndexOf("/");
                            if (startIndex > 0) {
                                lastSegment = lastSegment.substring(startIndex + 1);
                            }
                            String localPath = saveBitmap(bitmap, "image_" + lastSegment + ".jpg");
                            Log.d("PlatformAPI", "localPath: " + localPath);
                            // An empty path from saveBitmap means saving failed; it becomes null,
                            // so srcFile stays null and nothing is cached.
                            path = localPath.isEmpty() ? null : localPath;
                            is.close();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    srcFile = path != null? new File(path) : null;
                } else if (requestCode == DrawingActivityHelper.REQUEST_CODE_TAKE_PICTURE) {
                    // The camera wrote into photoFile, which showCameraChooser set before
                    // launching it.
                    sourceUri = Uri.fromFile(photoFile);
                    srcFile = new File(photoFile.getAbsolutePath());
                    Log.d("PlatformAPI", "uri: " + sourceUri);
                }
                // Both are needed to cache the file; a pick that produced no file leaves uri and
                // previewUri empty.
                if (srcFile != null && sourceUri != null) {
                    uri = addFileToCache(sourceUri, srcFile);
                    String previewImg = createPreview(srcFile);
                    if (!previewImg.isEmpty()) {
                        Log.d("PlatformAPI", "preview file: " + previewImg);
                        File previewFile = new File(previewImg);
                        sourceUri = Uri.fromFile(previewFile);
                        previewUri = addFileToCache(sourceUri, previewFile);
                    }
                }
            }
            // Routes the result to the callback id and message code that belong to the original
            // request.
            int callback = -1, what = 0;
            if (requestCode == DrawingActivityHelper.REQUEST_CODE_PICK_IMAGE) {
                callback = pickImageCallback;
                what = JavaBridge.IMAGE_PICKER_PICK_IMAGE_CALLBACK;
            } else if (requestCode == DrawingActivityHelper.REQUEST_CODE_TAKE_PICTURE) {
                callback = takePictureCallback;
                what = JavaBridge.IMAGE_PICKER_TAKE_PICTURE_CALLBACK;
            }

            JSONObject obj = new JSONObject();
            obj.put("callback", callback);
            obj.put("uri", uri);
            obj.put("previewUri", previewUri);
            Message msg = mHandler.obtainMessage(what, obj);
            mHandler.sendMessage(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The key is a hash of the source URI string, so the same source overwrites the same cache
     * entry. Returns the prefix from AllatraTalkCore.getAuthorityUri() followed by the cached file's
     * absolute path.
     */
    private String addFileToCache(Uri sourceUri, File srcFile) {
        // The cache key is derived from the full URI string, so a different URI for the same file
        // produces a separate cache entry.
        String uri = sourceUri.toString();
        String imageHash = StrUtils.getHash(uri);
        CachedFile localCache = CacheUtils.getFileFromCache(mContext, imageHash);
        File localFile = localCache.file;
        if (!copyFile(srcFile, localFile)) {
            // An empty string tells callers that copying into the cache failed.
            return "";
        }
        uri = AllatraTalkCore.getAuthorityUri() + localCache.file.getAbsolutePath();
        return uri;
    }

    /**
     * Picks a power-of-two inSampleSize that keeps both halved dimensions above the request, then
     * overwrites outHeight and outWidth with the expected decoded size. Example: 4000x3000 with a
     * 500x500 request gives halves 1500 and 2000. Sample 2 passes (750>500 and 1000>500), sample 4
     * fails (375), so the result is 4 with an expected size of 1000x750.
     */
    public static void calculateInSampleSize(BitmapFactory.Options options, int reqWidth, int reqHeight) {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // An image that already fits in both dimensions keeps a sample size of 1.
        if (height > reqHeight || width > reqWidth) {
            final int halfHeight = height / 2;
            final int halfWidth = width / 2;

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both
            // height and width larger than the requested height and width.
            while ((halfHeight / inSampleSize) > reqHeight
                    && (halfWidth / inSampleSize) > reqWidth) {
                inSampleSize *= 2;
            }
        }

        options.inSampleSize = inSampleSize;
        options.outHeight = height / inSampleSize;
        options.outWidth = width / inSampleSize;
    }

    /**
     * Builds a preview no larger than the preview box. Large images are subsampled, rotated
     * upright, scaled to fit and saved as a new JPEG. An image that already fits returns its own
     * path unchanged, still unrotated. The fit test uses stored, unrotated dimensions. The result
     * is empty if saving fails.
     */
    private String createPreview(File srcFile) {
        String imgFile;
        BitmapFactory.Options op = getBitmapOptions(srcFile.getAbsolutePath());
        int height = op.outHeight;
        int width = op.outWidth;
        Log.d("PlatformAPI", "width: " + width);
        Log.d("PlatformAPI", "height: " + height);
        Log.d("PlatformAPI", "preview width: " + previewWidth);
        Log.d("PlatformAPI", "preivew height: " + previewHeight);
        if (width > previewWidth || height > previewHeight) {
            calculateInSampleSize(op, previewWidth, previewHeight);
            op.inJustDecodeBounds = false;
            Log.d("PlatformAPI", "inSampleSize: " + op.inSampleSize);
            Bitmap bitmap = BitmapFactory.decodeFile(srcFile.getAbsolutePath(), op);
            height = op.outHeight;
            width = op.outWidth;
            int bitmapWidth = bitmap.getWidth();
            int bitmapHeight = bitmap.getHeight();
            float rotation = getImageRotation(srcFile);
            Log.d("ImagePickerAPI", "rotation: " + rotation);

            // The EXIF rotation is baked into the preview's pixels, so the preview shows upright
            // without relying on the tag.
            if (rotation != 0) {
                Matrix matrix = new Matrix();
                matrix.postRotate(rotation);
                Bitmap rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmapWidth, bitmapHeight, matrix, true);
                bitmap.recycle();
                bitmap = rotatedBitmap;
            }
            Matrix matrix = new Matrix();
            // ScaleToFit.CENTER scales uniformly so the whole bitmap fits in the box. For example,
            // 750x1000 into 500x500 scales by 0.5, giving 375x500.
            matrix.setRectToRect(new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight()), new RectF(0, 0, previewWidth, previewHeight), Matrix.ScaleToFit.CENTER);
            Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
            bitmap.recycle();
            String fileName = srcFile.getName();
            int startIndex = fileName.lastIndexOf(".");
            // Only an extension after a dot that is not the first character is removed;
            // "photo.jpg" with an 800x600 box becomes "photo_preview_800_600.jpg".
            if (startIndex > 0) {
                fileName = fileName.substring(0, startIndex);
            }
            fileName += "_" + "preview" + "_" + previewWidth + "_" + previewHeight + ".jpg";
            Log.d("PlatformAPI", "preview file: " + fileName);
            imgFile = saveBitmap(scaledBitmap, fileName);
            scaledBitmap.recycle();
        } else {
            imgFile = srcFile.getAbsolutePath();
        }
        return imgFile;
    }

    /**
     * Writes a quality-100 JPEG to the external storage root. Errors are logged, and an empty
     * string is returned if writing failed.
     */
    private String saveBitmap(Bitmap bitmap, String fileName){
        String img = "";
        FileOutputStream out = null;
        try{
            // A file with the same name at this location is overwritten.
            img = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + fileName;
            out = new FileOutputStream(img);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
            // Closing inside the try means a failed flush also returns an empty string.
            out.close();
        } catch(Exception e) {
            e.printStackTrace();
            img = "";
        } finally {
            if (out != null) {
                try { out.close(); } catch (Exception e2) { }
            }
        }
        return img;
    }
}
