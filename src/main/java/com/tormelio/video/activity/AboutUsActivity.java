/*
 * Shows an about screen. After the layout is inflated, initView sets up the title bar, draws a QR
 * code for a fixed download page into the image view and fills in a hard-coded version label.
 */
package com.tormelio.video.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.WriterException;
import com.tormelio.video.R;
import com.tormelio.video.util.QrCodeHelper;

public class AboutUsActivity extends BaseActivity {
    private ImageView qrCodeImage;
    private TextView versionText;
    private View divider;

    public static void start(Context context) {
        Intent intent = new Intent(context, AboutUsActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);
        initView();
    }

    private void initView() {
        initTitleBar();
        setTitle("关于");
        showStartImg();
        versionText = (TextView) findViewById(R.id.about_version);
        qrCodeImage = (ImageView) findViewById(R.id.about_qr_code);
        divider = findViewById(R.id.view);

        // If QR encoding throws, the stack trace is printed and the image view is left without a
        // bitmap. The version text below is still set.
        try {
            qrCodeImage.setImageBitmap(QrCodeHelper.createQrCode("http://api.download.example/view/downLoadView.html", null));
        } catch (WriterException e) {
            e.printStackTrace();
        }
        versionText.setText("V 1.0.2");
    }
}
