/*
 * Shrinks a bitmap by a scale factor, blurs the smaller copy with the RenderScript blur intrinsic
 * and returns the blurred bitmap at the scaled size. Each call creates its own RenderScript
 * context, script and two allocations and destroys them all before returning.
 */
package info.it.dgo.ui.view.sm.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public class BlurUtil {

	public static Bitmap fastblur(Context context, Bitmap sentBitmap, float scale, float radius) {

		// Scale 0.25 turns a 400x200 input into 100x50, and both the blur and the returned bitmap
		// keep that size.
		Bitmap bitmap = Bitmap.createScaledBitmap(sentBitmap,
				Math.round(sentBitmap.getWidth() * scale),
				Math.round(sentBitmap.getHeight() * scale), false);
		Bitmap outBitmap = Bitmap.createBitmap(bitmap);

		RenderScript rs = RenderScript.create(context);//用于处理数据的类
		ScriptIntrinsicBlur theIntrinsic = ScriptIntrinsicBlur.create(rs,
		Element.U8_4(rs));
		Allocation tmpIn = Allocation.createFromBitmap(rs, bitmap);
		Allocation tmpOut = Allocation.createFromBitmap(rs, outBitmap);
		theIntrinsic.setRadius(radius);
		theIntrinsic.setInput(tmpIn);
		theIntrinsic.forEach(tmpOut);
		// outBitmap has the scaled size the output allocation was built from, so the copy fits.
		tmpOut.copyTo(outBitmap);//将输出内存编码为Bitmap，图片大小必须注意
		tmpIn.destroy();
		tmpOut.destroy();
		theIntrinsic.destroy();
		rs.destroy();

		return outBitmap;
	}
}
