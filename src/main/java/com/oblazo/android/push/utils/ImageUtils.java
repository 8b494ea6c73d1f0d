package com.oblazo.android.push.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;

import androidx.core.content.res.ResourcesCompat;

/**
 * Acciones utilizadas para procesar una imagen
 *
 */
public class ImageUtils {

    private static final String TAG = "[IND]ImageUtils";

    /**
     * Transformar un resource en Bitmap
     *
     * @param ctx           - contexto
     * @param resid         - Id del resource a transformar
     * @param primaryColors - Color con el que se tintara el resource
     * @return - Bitmap del resource
     */
    public static Bitmap getBitmap(Context ctx, int resid, String primaryColors) {
        Resources resources = ctx.getResources();
        Drawable drawable;
        Bitmap bitmap = null;
        // When the resource has no drawable, null is returned and no tint is applied.
        drawable = ResourcesCompat.getDrawable(resources, resid, null);
        if (drawable != null) {
            Canvas canvas = new Canvas();
            // A drawable with no intrinsic size reports -1, which createBitmap rejects with an
            // exception.
            bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(),
                    drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);

            canvas.setBitmap(bitmap);
            drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
            drawable.draw(canvas);
        }
        if (bitmap != null) {
            bitmap = tintBitmap(bitmap, primaryColors);
        }
        return bitmap;
    }

    /**
     * Aplicar tinte a un bitmap
     *
     * @param b                - Bitmap al que se le desea aplicar el tinte
     * @param applicationColor - Color con el que se tintara el bitmap
     * @return - El bitmap con el nuevo tinte
     */
    public static Bitmap tintBitmap(Bitmap b, String applicationColor) {
        Paint paintColor = new Paint();
        // SRC_IN keeps the source alpha and replaces every visible pixel with the given colour,
        // giving a single-colour silhouette. parseColor throws for strings it cannot read, such as
        // ones missing the leading "#".
        paintColor.setColorFilter(new PorterDuffColorFilter(Color.parseColor(applicationColor), PorterDuff.Mode.SRC_IN));
        // The tint is drawn into a new bitmap; the input bitmap is not changed.
        Bitmap bmpResult = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvasResult = new Canvas(bmpResult);
        canvasResult.drawBitmap(b, 0, 0, paintColor);
        return bmpResult;
    }
}
