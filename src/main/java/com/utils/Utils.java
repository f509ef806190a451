package com.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.privimex.pbibi.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class Utils {

    /**
     * MD5 of the UTF-8 bytes as 32 lower-case hex digits, e.g. "123456" gives
     * "e10adc3949ba59abbe56e057f20f883e".
     */
    public static String toMD5(String str) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(str.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }

    public static int dip2px(Context context, float dpValue) {
        return (int) (dpValue * context.getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Shows the image at url in iv, with the placeholder while it loads or if it fails. No
     * cross-fade, so once loaded iv holds the GlideBitmapDrawable itself (callers take its bitmap).
     */
    public static void loadImage(Context context, int placeholderResId, String url, ImageView iv) {
        Glide.with(context).load(url).placeholder(placeholderResId).dontAnimate().into(iv);
    }

    public static void loadImage(Context context, int placeholderResId, Uri uri, ImageView iv) {
        Glide.with(context).load(uri).placeholder(placeholderResId).dontAnimate().into(iv);
    }

    public static boolean isListNullOrEmpty(List<?> list) {
        return list == null || list.isEmpty();
    }

    /**
     * How long ago timeMillis was: "Just now" under a minute, then minutes, then hours, and the
     * date (as getYMD) from a day on.
     */
    public static String getTimeStr(Context context, long timeMillis) {
        long minutes = (System.currentTimeMillis() - timeMillis) / 60000L;
        if (minutes < 1) {
            return context.getString(R.string.time_just_now);
        } else if (minutes < 60) {
            return context.getString(R.string.time_minutes_ago, minutes);
        } else if (minutes < 24 * 60) {
            return context.getString(R.string.time_hours_ago, minutes / 60);
        }
        return getYMD(timeMillis);
    }

    /**
     * The date of timeMillis as yyyy-MM-dd in the device's time zone.
     */
    public static String getYMD(long timeMillis) {
        return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date(timeMillis));
    }

    /**
     * Writes bmp as a JPEG into the app's cache and returns its path, or null if it could not be
     * written. Each call makes a new file.
     */
    public static String saveJpeg(Bitmap bmp, Context context) {
        File dir = new File(FileUtil.getCacheDirFile(context), "photo");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        return writeJpeg(bmp, file) ? file.getAbsolutePath() : null;
    }

    /**
     * Saves bmp as a JPEG into Pictures/<app name> and tells the media scanner, so the gallery
     * shows it.
     */
    public static void savePhotoToAppAlbum(Bitmap bmp, Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                context.getString(R.string.app_name));
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + ".jpg");
        if (writeJpeg(bmp, file)) {
            context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
        }
    }

    private static boolean writeJpeg(Bitmap bmp, File file) {
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
            out.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * True when WeChat is installed.
     */
    public static boolean isWeixinAvilible(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
