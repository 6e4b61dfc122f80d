/*
 * Writes a bitmap as a PNG, or a string as a text file, to shared storage and reports success as a
 * boolean, printing exceptions rather than throwing them. saveImage names the file after the
 * current time and uses direct file writing below API 29 and MediaStore from API 29 on. The
 * MediaStore paths insert a row with name, MIME type and folder, then write through the returned
 * URI.
 */
package app.util;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

public class MediaSaver {

  /**
   * Both storage permissions are requested together; request code 2 identifies the result in the
   * activity's permission callback.
   */
  private static String[] mPermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

  private static String PICTURE_DIR = "Pictures/Bluefinch/";
  private static String DOCUMENT_DIR = "Documents/Bluefinch/";

  public static boolean saveImage(Context context, Bitmap bitmap) {
    long currentTime = System.currentTimeMillis();
    // Gives year-month-day, then hour, minute and second separated by underscores, in the device's
    // default locale and time zone.
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
    String filename = format.format(new Date(currentTime)) + ".png";

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
      return saveImageLegacy(context, bitmap, filename);
    } else {
      return saveImageToMediaStore(context, bitmap, filename);
    }

  }

  static boolean saveImageLegacy(Context context, Bitmap bitmap, String filename) {
    // 检查储存权限
    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP) {
      // The request is asynchronous and the method goes on to write at once; context must be an
      // Activity, or the cast throws ClassCastException.
      if (ContextCompat.checkSelfPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
        ActivityCompat.requestPermissions((Activity) context, mPermissions, 2);
      }
    }

    // The file goes to Pictures/Bluefinch under the external storage root, and missing folders are
    // created first.
    File path = Environment.getExternalStorageDirectory();
    String storagePath = path + "/" + PICTURE_DIR;
    File appDir = new File(storagePath);
    if (!appDir.exists()) {
      appDir.mkdirs();
    }

    File file = new File(storagePath, filename);
    FileOutputStream fos = null;
    boolean saved = false;
    try {
      fos = new FileOutputStream(file);
      saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
      fos.flush();
      // Asks the media scanner to index the new file so gallery apps can list it.
      MediaScannerConnection.scanFile(context, new String[]{file.toString()}, null, null);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // Returning from finally makes the result equal saved only when the stream was opened and
      // closed; a failed open or close falls through to false.
      if (fos != null) {
        try {
          fos.close();
          return saved;
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
    return false;
  }

  public static boolean saveImageToMediaStore(Context context, Bitmap bitmap, String filename) {
    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.Images.ImageColumns.DESCRIPTION, "This is an image");
    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
    // DISPLAY_NAME holds the timestamped name, while TITLE uses the raw millisecond count.
    contentValues.put(MediaStore.Images.Media.TITLE, System.currentTimeMillis() + ".png");

    // Below API 29, reachable only when this public method is called directly, the absolute DATA
    // path under the standard Pictures folder replaces RELATIVE_PATH.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, PICTURE_DIR);
    } else {
      contentValues.put(MediaStore.Images.Media.DATA, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_PICTURES + "/" + filename);
    }

    Uri insertUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

    ContentResolver resolver = context.getContentResolver();
    // insert returns null when the provider refuses the row, and the method then returns false
    // without writing.
    Uri uri = resolver.insert(insertUri, contentValues);
    OutputStream os = null;
    boolean saved = false;

    if (uri != null) {
      try {
        os = resolver.openOutputStream(uri);
        saved = bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (os != null) {
          try {
            os.close();
            return saved;
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return false;
  }

  public static boolean saveTextToDocuments(Context context, String text, String method) {
    long currentTime = System.currentTimeMillis();
    SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH_mm_ss");
    // e.g. a method of "scan" produces "scan-<timestamp>.txt".
    String filename = method + "-" + format.format(new Date(currentTime)) + ".txt";

    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, filename);
    contentValues.put(MediaStore.Images.Media.MIME_TYPE, "text/plain");

    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, DOCUMENT_DIR);
    } else {
      contentValues.put(MediaStore.Images.Media.DATA, Environment.getExternalStorageDirectory() + "/" + Environment.DIRECTORY_DOCUMENTS + "/" + filename);
    }

    // Text goes into the generic Files collection of external storage rather than the Images one,
    // though the column constants are taken from Images.Media.
    Uri insertUri = MediaStore.Files.getContentUri("external");

    ContentResolver resolver = context.getContentResolver();
    Uri uri = resolver.insert(insertUri, contentValues);
    OutputStream os = null;
    boolean saved = false;

    if (uri != null) {
      try {
        os = resolver.openOutputStream(uri);
        // getBytes uses the platform default charset, and saved becomes true only after the whole
        // write returns without an exception.
        os.write(text.getBytes());
        saved = true;
        Log.d("FU", "saveTxtToDocuments: saved!");
      } catch (IOException e) {
        e.printStackTrace();
      } finally {
        if (os != null) {
          try {
            os.close();
            return saved;
          } catch (IOException e) {
            e.printStackTrace();
          }
        }
      }
    }
    return false;
  }

}
