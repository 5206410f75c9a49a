/*
 * Static helpers shared by the SDK. They read streams into bytes or UTF-8 text, find or create a
 * "ws-sdk" folder on external storage and name cached files by a hash of their URL, convert
 * between density-independent units and device pixels, parse hex and pixel strings, and check
 * storage access and whether an ad's speech or calendar features are allowed. The class holds no
 * state. getCachedFile builds on getMediaCacheDir and getHashedUrl, and isLocalStorageAccessible
 * joins the mount check with the permission check.
 */
package com.bellemex.internal.util;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Environment;
import android.util.TypedValue;

import com.bellemex.AdInfo;
import com.bellemex.internal.capability.CapabilityManager;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * Utility class for working with streams and URI's.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * Chunk size of 16 KiB used when copying a stream into memory.
     */
    private static final int DEFULT_BUFFER_SIZE = 16 * 1024;

    /**
     * Converts an Input Stream to a byte array.
     *
     * @param inputStream Input Stream.
     * @return Byte array representing the input stream. If the stream is empty an empty byte array will be returned.
     * @throws IOException If an error occurs.
     */
    public static byte[] convertInputStreamToByteArray(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new java.io.ByteArrayOutputStream();

        byte[] buffer = new byte[DEFULT_BUFFER_SIZE];
        int read;
        // read returns -1 only at end of stream. Only the count actually read is written, so a
        // short final read copies no stale buffer bytes. The input stream is left open for the
        // caller to close.
        while ((read = inputStream.read(buffer, 0, buffer.length)) != -1) {
            byteArrayOutputStream.write(buffer, 0, read);
        }

        // Closing a ByteArrayOutputStream has no effect, so toByteArray afterwards still returns
        // all the collected bytes.
        byteArrayOutputStream.flush();
        byteArrayOutputStream.close();
        return byteArrayOutputStream.toByteArray();

    }

    public static String convertByteArraytoString(byte[] inputByteArray) throws UnsupportedEncodingException {
        // Always decodes as UTF-8, whatever the platform default is; a null array makes the String
        // constructor throw.
        return new String((inputByteArray), "utf-8");
    }

    public static File getMediaCacheDir(Context context) {
        File dir = null;
        try {
            // Context.getExternalCacheDir exists from FROYO (API 8) on. Older devices instead use
            // a folder at the root of external storage.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.FROYO) {
                // getExternalCacheDir can return null when storage is unavailable. The exception
                // that follows is caught below, and the method then returns null.
                dir = new File(context.getExternalCacheDir().getAbsolutePath() + "//ws-sdk");
                if (!dir.exists()) {
                    // The result of mkdir is not checked, so callers cannot assume the returned
                    // folder exists.
                    dir.mkdir();
                }
            } else {
                File tempCacheDir = Environment.getExternalStorageDirectory();
                dir = new File(tempCacheDir.getAbsolutePath() + "//ws-sdk");
                if (!dir.exists()) {
                    dir.mkdir();
                }
            }
        } catch (Exception ignored) {
        }
        // Null only when an exception was thrown before dir was assigned.
        return dir;
    }

    @TargetApi(Build.VERSION_CODES.FROYO)
    public static File getExternalStoragePublicCacheDir() {
        File dir = null;
        try {
            // Uses the shared public Pictures directory, so files placed here are visible outside
            // the app, unlike those in getMediaCacheDir.
            File tempCacheDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            dir = new File(tempCacheDir.getAbsolutePath() + "//ws-sdk");
            if (!dir.exists()) {
                dir.mkdir();
            }
        } catch (Exception ignored) {
        }
        return dir;
    }

    public static String getHashedUrl(String url) {
        // Returns the String hash code in lowercase hex. A hash of 255 gives "ff", and a negative
        // hash such as -1 gives eight digits, "ffffffff".
        return Integer.toHexString(url.hashCode());
    }

    public static File getCachedFile(Context context, String fileName) {
        File cacheDir = IOUtils.getMediaCacheDir(context);
        // The same fileName always maps to the same cache entry. If the cache folder is null, new
        // File treats the name as a relative path.
        return new File(cacheDir, IOUtils.getHashedUrl(fileName));
    }

    public static int getDpToPix(Context context, int densityIndependentPixel) {
        Resources resource = context.getResources();
        // applyDimension multiplies by the display density and the cast truncates. At density 1.5,
        // 10 dp gives 15 px, and 3 dp gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, densityIndependentPixel, resource
                .getDisplayMetrics());
    }

    public static byte[] getBytesFromString(String srtData) {
        byte[] byteData = null;
        // Null or blank input yields null, not an empty array.
        if (!StringUtils.isBlank(srtData)) {
            try {
                byteData = srtData.getBytes("UTF-8");
            } catch (UnsupportedEncodingException ignored) {
            }
        }
        return byteData;
    }

    public static byte[] getBytesFromHexString(String hexString) {
        byte[] byteData = null;
        try {
            if (!StringUtils.isBlank(hexString)) {
                int strLength = hexString.length();
                // Each byte needs two hex digits, so text of odd length is rejected with null.
                if (strLength % 2 != 0) {
                    return null;
                }
                byteData = new byte[strLength / 2];
                for (int intLoop = 0; intLoop < strLength; intLoop += 2) {
                    // The first character supplies the high nibble and the second the low one. For
                    // "3F" this gives (3 << 4) + 15 = 63.
                    byteData[intLoop / 2] = (byte) ((Character.digit(hexString.charAt(intLoop), 16) << 4) + Character
                            .digit(hexString.charAt(intLoop + 1), 16));
                }
            }

        } catch (Exception e) {

        }
        return byteData;
    }

    public static int convertDevicePixelToMraidPoint(int pixel, Context context) {
        // Divides by the display density and rounds to the nearest integer, so 300 px at density
        // 2.0 gives 150 points.
        int points = Math.round(pixel
                / context.getResources().getDisplayMetrics().density);
        return points;
    }

    public static int convertMraidPointToDevicePixel(int point, Context context) {
        // The inverse of the conversion above: 150 points at density 2.0 gives 300 px, with
        // fractions rounded to the nearest pixel.
        int pixels = Math.round(point
                * context.getResources().getDisplayMetrics().density);
        return pixels;
    }

    public static boolean isReservedUrlParameter(String urlParameter) {
        // The list is rebuilt on every call, and matching uses equals, so it is exact and
        // case-sensitive.
        ArrayList<String> reservedKeys = new ArrayList<String>();
        reservedKeys.add("ssid");
        reservedKeys.add("ver");
        reservedKeys.add("openUdid");
        reservedKeys.add("openUdid.sha1");
        reservedKeys.add("deviceManufacturer");
        reservedKeys.add("deviceModel");
        reservedKeys.add("deviceVersion");
        reservedKeys.add("deviceOsPlatform");
        reservedKeys.add("deviceLocale");
        reservedKeys.add("operator");
        reservedKeys.add("countryCode");
        reservedKeys.add("screenWidthPx");
        reservedKeys.add("screenHeightPx");
        reservedKeys.add("connectionType");
        reservedKeys.add("coordinates");
        reservedKeys.add("bssid");
        reservedKeys.add("ssid");
        reservedKeys.add("cellid");
        reservedKeys.add("celllac");
        reservedKeys.add("cellpsc");
        reservedKeys.add("androidId");
        reservedKeys.add("androidId.sha1");
        reservedKeys.add("perf_ms");
        reservedKeys.add("perf_reqid");
        reservedKeys.add("perf_status");
        reservedKeys.add("format");
        reservedKeys.add("callback");
        reservedKeys.add("mode");
        reservedKeys.add("expandDirection");
        return reservedKeys.contains(urlParameter);
    }

    /**
     * @return true if external storage is writable and writing permission is granted
     */
    public static boolean isLocalStorageAccessible(Context context) {
        // Short-circuits, so the permission is not checked when storage is not mounted.
        return IOUtils.isLocalStorageWritable() && IOUtils.isWritePermissionGranted(context);
    }

    /**
     * check if external storage is mounted properly.
     *
     * @return true if storage is mounted else false.
     */
    public static boolean isLocalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only MEDIA_MOUNTED counts as writable; a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * @return true if write external storage permission is granted else false.
     */
    public static boolean isWritePermissionGranted(final Context context) {
        return CapabilityManager.isStorageCapabilityPermitted(context);
    }

    public static int parsePixelString(String valueInPixels) {

        int result = 0;

        // Null, blank or "auto" (in any letter case) all yield 0.
        if (valueInPixels != null && valueInPixels.trim().length() > 0 && !valueInPixels.equalsIgnoreCase("auto")) {

            try {
                // Removes every "px", so "120px" gives 120. Leading spaces or another unit such as
                // "12dp" make parseInt fail, and the result stays 0.
                result = Integer.parseInt(valueInPixels.replace("px", ""));
            } catch (NumberFormatException ignored) {
            }
        }
        return result;
    }

    /**
     * @return false if the ad uses speech or calendar features whose capability is not permitted, else true.
     */
    public static boolean isValidAdInfo(final AdInfo adInfo, final Context context) {
        // Starts as valid. Each feature the ad uses can only turn it false, because isValid is
        // part of each later condition and so can never be restored to true.
        boolean isValid = true;
        // An ad carrying speech info needs the record-audio capability.
        if (adInfo.getSpeechKitInfo() != null) {
            if (isValid && CapabilityManager.isRecordAudioCapabilityPermitted(context)) {
                isValid = true;
            } else {
                isValid = false;
            }
        }
        // Calendar use is detected by a marker comment in the ad code, which must be non-null
        // because contains is called on it.
        if (adInfo.getCode().contains("/*SDK Calendar ")) {
            if (isValid && CapabilityManager.isCalendarCapabilityPermitted(context)) {
                isValid = true;
            } else {
                isValid = false;
            }
        }
        return isValid;
    }

    public static String convertInputStreamToString(InputStream in) throws IOException {
        StringBuilder textBuilder = new StringBuilder();
        // Decodes as UTF-8 regardless of the platform default, appending one character per read;
        // the stream is not closed here.
        Reader reader = new BufferedReader(new InputStreamReader(in, Charset.forName("UTF-8")));
        int c;
        while ((c = reader.read()) != -1) {
            textBuilder.append((char) c);
        }
        return textBuilder.toString();
    }
}
