package info.it.dgo.ui.view;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

/**
 * Picasso transformation that crops the centre square of the image to a circle. A size above 0
 * is the diameter of the result in pixels; 0 or less keeps the size of the square.
 */
public class CircleTransform implements Transformation {

    private final int size;

    public CircleTransform(int size) {
        this.size = size;
    }

    @Override
    public Bitmap transform(Bitmap source) {
        int min = Math.min(source.getWidth(), source.getHeight());
        int x = (source.getWidth() - min) / 2;
        int y = (source.getHeight() - min) / 2;
        int out = size > 0 ? size : min;

        // ARGB_8888 keeps the corners transparent even when the source has no alpha.
        Bitmap result = Bitmap.createBitmap(out, out, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        float scale = out / (float) min;
        matrix.setScale(scale, scale);
        matrix.preTranslate(-x, -y);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
        paint.setShader(shader);
        float r = out / 2f;
        canvas.drawCircle(r, r, r, paint);

        // Picasso requires the input to be recycled when a new bitmap is returned.
        if (result != source) {
            source.recycle();
        }
        return result;
    }

    @Override
    public String key() {
        return "circle(size=" + size + ")";
    }
}
