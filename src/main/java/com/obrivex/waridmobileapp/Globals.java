/*
 * Stateless static helpers that screens call directly: analytics name constants, bitmap corner
 * rounding, JSON text validation with the platform org.json parser, density conversion, clamping,
 * array joining, word capitalization and package-manager queries. No state is kept between calls.
 */
package com.obrivex.waridmobileapp;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.DisplayMetrics;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shared helpers: unit conversion, clamping, JSON check, package info, and analytics names.
 */
public class Globals
{
    /**
     * Analytics parameter names.
     */
    public static class Param
    {
        public static final String Screen_Name = "Screen_Name";
        public static final String FnF_Count = "FnF_Count";
        public static final String Err_Msg = "Err_Msg";
    }

    /**
     * Analytics event names.
     */
    public static class Event
    {
        public static final String Screen_View = "Screen_View";
        public static final String View_FnF_List = "View_FnF_List";
        public static final String FnF_Add_Requested = "FnF_Add_Requested";
        public static final String FnF_Added = "FnF_Added";
        public static final String FnF_Add_Failed = "FnF_Add_Failed";
        public static final String FnF_Delete_Requested = "FnF_Delete_Requested";
        public static final String FnF_Deleted = "FnF_Deleted";
        public static final String FnF_Delete_Failed = "FnF_Delete_Failed";
    }

    public static class ImageHelper
    {
        public static Bitmap getRoundedCornerBitmap(Bitmap bitmap, int pixels)
        {
            // ARGB_8888 gives the copy an alpha channel, so the cut-off corners can stay
            // transparent.
            Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Starts from a fully transparent canvas.
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(0xff424242);
            // Draws an opaque rounded rectangle that serves as the mask, with the given radius in
            // pixels for both corner axes.
            canvas.drawRoundRect(rectF, pixels, pixels, paint);

            // SRC_IN keeps source pixels only where the mask is already drawn, so the bitmap
            // appears inside the rounded shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);

            return output;
        }
    }

    /**
     * True when the text parses as a JSON object; null gives false.
     */
    public static boolean isJSONValid(String text)
    {
        if (text == null)
            return false;
        try {
            // The org.json object constructor rejects array text, so "[1,2]" gives false.
            new JSONObject(text);
        } catch (JSONException e) {
            return false;
        }
        return true;
    }

    public static int dptoPx(Context context, float dp)
    {
        // Rounds to whole pixels. For example, 16dp at density 1.5 gives 24px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static float pxToDp(Context context, float px)
    {
        // No rounding is applied. For example, 24px at density 1.5 gives 16.0.
        return px / context.getResources().getDisplayMetrics().density;
    }

    /**
     * Holds value within min..max.
     */
    public static float CLAMP(float min, float max, float value)
    {
        // If min is greater than max, the result is always min.
        return Math.max(min, Math.min(max, value));
    }

    public static int CLAMP(int min, int max, int value)
    {
        return Math.max(min, Math.min(max, value));
    }

    public static String[] concat(String[] first, String[] second)
    {
        // Elements of first come before those of second. The result length is the sum of the two
        // lengths.
        String[] result = new String[first.length + second.length];
        System.arraycopy(first, 0, result, 0, first.length);
        System.arraycopy(second, 0, result, first.length, second.length);
        return result;
    }

    /**
     * Upper-cases the first letter of each word, e.g. "ali khan" gives "Ali Khan".
     */
    public static String capitalize(String text)
    {
        if (text == null)
            return null;
        StringBuilder sb = new StringBuilder(text.length());
        boolean startOfWord = true;
        for (char c : text.toCharArray()) {
            sb.append(startOfWord ? Character.toUpperCase(c) : c);
            // A word starts at the beginning of the text or after any whitespace character. Only
            // its first character changes, so "aLI  khan" gives "ALI  Khan".
            startOfWord = Character.isWhitespace(c);
        }
        return sb.toString();
    }

    public static int getScreenWidth(Activity activity)
    {
        DisplayMetrics metrics = new DisplayMetrics();
        // Fills metrics from the default display and returns its width in pixels.
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.widthPixels;
    }

    /**
     * versionCode of the installed app.
     */
    public static int getAppVersion(Context context)
    {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Turns the checked NameNotFoundException into an unchecked exception.
            throw new RuntimeException("Could not get package name: " + e);
        }
    }

    public static boolean isFeatureAvailable(Context context, String feature)
    {
        return context.getPackageManager().hasSystemFeature(feature);
    }
}
