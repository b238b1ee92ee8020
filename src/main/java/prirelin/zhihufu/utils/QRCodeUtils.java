/*
 * Turns text into a square black-and-white QR bitmap. ZXing encodes the text with a UTF-8
 * character set into a bit matrix, which is copied pixel by pixel into an ARGB bitmap.
 */
package prirelin.zhihufu.utils;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

/**
 * 二维码生成(ZXing)
 */
public class QRCodeUtils {

    private QRCodeUtils() {
        throw new UnsupportedOperationException("cannot be instantiated");
    }

    /**
     * 生成 widthPx x widthPx 的黑白二维码
     */
    public static Bitmap createQRCode(String content, int widthPx) throws WriterException {
        Map<EncodeHintType, Object> hints = new HashMap<EncodeHintType, Object>();
        // Without this hint ZXing falls back to its default character set, and text outside it,
        // such as Chinese, would not encode correctly.
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, widthPx, widthPx, hints);
        // The size is read back from the matrix because it can exceed widthPx when the code needs
        // more modules than fit.
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                // Row-major index y * width + x; set modules become opaque black and the rest
                // opaque white.
                pixels[y * width + x] = matrix.get(x, y) ? 0xff000000 : 0xffffffff;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
