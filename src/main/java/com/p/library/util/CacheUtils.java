/*
 * Chooses cache locations and measures or clears cache storage for the app. File paths favour the
 * external cache directory when external storage is mounted and fall back to the internal cache
 * directory otherwise. getPathFromUri resolves a content Uri through the media DATA column, or
 * treats the Uri path as a file when the query gives no cursor. Clearing and sizing both walk the
 * two cache directories recursively, and getCacheSize turns the byte total into a two-decimal
 * text.
 */
package com.p.library.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import com.p.library.BaseApplication;

import java.io.File;
import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class CacheUtils {
    private static final String APK = "apk";
    private static final String IMAGE = "images";

    /**
     * External files go into an "apk" subfolder that is created when missing, while internal files
     * sit directly in the cache root.
     */
    public static File getCacheFile(String name) {
        File cacheDir;
        File cacheFile;
        if (isExternalStorageMounted()) {
            cacheDir = new File(BaseApplication.getInstance().getExternalCacheDir(), APK);
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                cacheDir.mkdirs();
            }
            cacheFile = new File(cacheDir, name);
        } else {
            cacheDir = BaseApplication.getInstance().getCacheDir();
            cacheFile = new File(cacheDir, name);
        }
        return cacheFile;
    }

    /**
     * Builds an "image_" prefixed .jpg name from a date formatted at call time, under an "images"
     * subfolder externally or in the internal cache root.
     */
    public static File getImageFile() {
        File cacheDir;
        File cacheFile;
        if (isExternalStorageMounted()) {
            cacheDir = new File(BaseApplication.getInstance().getExternalCacheDir(), IMAGE);
            if (!cacheDir.exists() || !cacheDir.isDirectory()) {
                cacheDir.mkdirs();
            }
            String name = "image_" + new SimpleDateFormat("", Locale.CHINA).format(new Date());
            cacheFile = new File(cacheDir, name + ".jpg");
        } else {
            cacheDir = BaseApplication.getInstance().getCacheDir();
            String name = "image_" + new SimpleDateFormat("", Locale.CHINA).format(new Date());
            cacheFile = new File(cacheDir, name + ".jpg");
        }
        return cacheFile;
    }

    /**
     * Returns a boxed Boolean, so callers that unbox it in a condition get a plain true or false.
     */
    public static Boolean isExternalStorageMounted() {
        String extStorageState = Environment.getExternalStorageState();
        return extStorageState.equals(Environment.MEDIA_MOUNTED);

    }


    /**
     * 由Uri得到文件在存储设备上的真实路径
     */
    public static String getPathFromUri(Uri uri) {
        // A null Uri gives an empty string, while every lookup failure below shows a toast and
        // returns null.
        if (uri == null) return "";
        ContentResolver contentResolver = BaseApplication.getInstance().getContentResolver();
        String[] projection = new String[]{MediaStore.Images.Media.DATA};
        Cursor cursor = contentResolver.query(uri, projection, null, null, null);
        if (cursor != null) {
            int index = cursor.getColumnIndex(projection[0]);
            // An empty cursor or a missing DATA column leaves the path null, and the literal text
            // "null" is treated the same way.
            String imagePath = cursor.moveToFirst() && index >= 0 ? cursor.getString(index) : null;
            cursor.close();
            if (imagePath != null && !imagePath.equals("null")) {
                File file = new File(imagePath);
                if (!file.exists()) {
                    MessageUtils.showShortToast("");
                } else {
                    return imagePath;
                }
            } else {
                MessageUtils.showShortToast("");
            }

        } else {
            // Without a cursor, for example for some file-scheme Uris, the Uri's path is checked
            // directly on disk.
            File file = new File(uri.getPath());
            if (!file.exists()) {
                MessageUtils.showShortToast("");
            } else {
                return file.getAbsolutePath();
            }
        }
        return null;
    }


    /**
     * 删除缓存
     */
    public static void clearCache(Context context) {
        // Removes both cache directories themselves, not only their contents; deleteRecursively
        // skips a null external directory.
        File file = context.getExternalCacheDir();
        deleteRecursively(file);
        file = context.getCacheDir();
        deleteRecursively(file);
    }

    /**
     * Depth-first: children are deleted before their directory, because a directory that still has
     * entries cannot be deleted.
     */
    private static void deleteRecursively(File directory) {
        if (directory == null) return;
        if (directory.exists() && directory.isFile()) {
            directory.delete();
        } else if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files == null || files.length == 0) {
                directory.delete();
            } else {
                for (File file : files) {
                    deleteRecursively(file);
                }
                directory.delete();
            }
        }
    }

    public static String getCacheSize(Context context) {
        long size = getFolderSize(context.getCacheDir());

        // Internal cache is always counted, external cache only while storage is mounted.
        if (isExternalStorageMounted()) {
            size += getFolderSize(context.getExternalCacheDir());
        }
        return formatSize(size);
    }

    private static long getFolderSize(File file) {
        long size = 0;
        // Any exception while walking the tree is logged, and the size gathered so far at that
        // level is returned.
        if (file != null && file.exists()) {
            try {
                if (file.isFile() && file.exists()) {
                    size = file.length();
                } else {
                    File[] files = file.listFiles();
                    for (File f : files) {
                        if (f != null && f.exists()) {
                            if (f.isDirectory()) {
                                size += getFolderSize(f);
                            } else {
                                size += f.length();
                            }
                        }
                    }
                }

            } catch (Exception e) {
                Logger.warn("getFolderSize:", e);
            }
        }
        return size;
    }

    /**
     * Divides by 1024 at each step and reports the first unit under 1024 with two decimals,
     * HALF_UP; 1536 bytes is 1.5 KB, shown as "1.50". Under 1024 bytes it returns early without a
     * number.
     */
    private static String formatSize(double size) {
        double kiloByte = size / 1024;
        if (kiloByte < 1) {
            return "";
        }

        double megaByte = kiloByte / 1024;
        if (megaByte < 1) {
            // Going through Double.toString makes BigDecimal start from the short decimal form of
            // the double.
            BigDecimal result1 = new BigDecimal(Double.toString(kiloByte));
            return result1.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "";
        }

        double gigaByte = megaByte / 1024;
        if (gigaByte < 1) {
            BigDecimal result2 = new BigDecimal(Double.toString(megaByte));
            return result2.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "";
        }

        double teraBytes = gigaByte / 1024;
        if (teraBytes < 1) {
            BigDecimal result3 = new BigDecimal(Double.toString(gigaByte));
            return result3.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "";
        }
        BigDecimal result4 = new BigDecimal(teraBytes);
        return result4.setScale(2, BigDecimal.ROUND_HALF_UP).toPlainString() + "";

    }
}
