package com.obvizo.v2.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.WindowManager;

import com.obvizo.v2.data.SettingsConstants;

import java.util.Locale;

public class UiUtils {

	/**
	 * Paints the shape of mask (its opaque pixels) with the texture, tiled, or with the colour
	 * when there is no texture.
	 */
	public static Bitmap createTexturedOrColoredBitmap(Bitmap mask, Bitmap texture, int color) {
		Bitmap result = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(result);
		canvas.drawBitmap(mask, 0, 0, null);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		if (texture != null)
			paint.setShader(new BitmapShader(texture, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT));
		else
			paint.setColor(color);
		canvas.drawRect(0, 0, result.getWidth(), result.getHeight(), paint);
		return result;
	}

	public static int convertDpToPixel(float dp, Context context) {
		return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
	}

	/**
	 * @return the screen's width (x) and height (y) in pixels
	 */
	public static Point getScreenDimensions(Context context) {
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		wm.getDefaultDisplay().getMetrics(metrics);
		return new Point(metrics.widthPixels, metrics.heightPixels);
	}

	/**
	 * An ARGB colour as CSS: rgba(r,g,b,alpha) with alpha from 0 to 1.
	 */
	public static String colorForCss(int color) {
		return String.format(Locale.US, "rgba(%d,%d,%d,%.3f)", Color.red(color), Color.green(color), Color.blue(color), Color.alpha(color) / 255f);
	}

	/**
	 * The CSS border-style of a separator type (none, solid, dotted, dashed).
	 */
	public static String borderTypeForCss(SettingsConstants.SeparatorType type) {
		return type == null ? "none" : type.name().toLowerCase(Locale.US);
	}
}
