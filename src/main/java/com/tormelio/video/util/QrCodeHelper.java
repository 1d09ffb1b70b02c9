/*
 * Renders a string as a square QR code bitmap of about 240 dp, with UTF-8 encoding and error
 * correction level H.
 */
package com.tormelio.video.util;

import android.graphics.Bitmap;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.p.library.util.ScreenUtils;

import java.util.Hashtable;

public class QrCodeHelper {
  /**
   * Throws WriterException when zxing cannot encode the string, for example when it is too long
   * for a QR code at level H.
   */
  public static Bitmap createQrCode(String string, Bitmap bitmap) throws WriterException {
    Hashtable<EncodeHintType, Object> hashtable = new Hashtable<EncodeHintType, Object>();
    //指定字符编码为“utf-8”
    // 指定二维码 纠错等级为高级
    hashtable.put(EncodeHintType.CHARACTER_SET, "UTF-8");
    hashtable.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.H);

    int size = ScreenUtils.dpToPx(240.0F);
    BitMatrix byteMatrix = new MultiFormatWriter().encode(string,
            BarcodeFormat.QR_CODE, size,
            size, hashtable);

    // Width and height are read back from the matrix instead of reusing size.
    int width = byteMatrix.getWidth();// 位矩阵宽度
    int height = byteMatrix.getHeight();// 位矩阵高度
    // Entries that are never set stay 0, which in ARGB_8888 is fully transparent, so only the dark
    // modules are drawn in opaque black.
    int[] pixels = new int[width * height];
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        // Row-major index: pixel (x, y) goes to y*width + x, which matches the stride passed to
        // setPixels.
        if (byteMatrix.get(x, y))
          pixels[y * width + x] = 0xff000000;
      }
    } // end 第1个for语句（y循环）
    // 创建二维码图片
    Bitmap qrBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
    // 设置图像的像素数据
    qrBitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    return qrBitmap;
  }
}
