/*
 * Shows a QR code that encodes the "Name" extra, under a caption with the name in accent color.
 * The code image is generated once per name, written as a JPEG under a file name made from the
 * name's MD5, then always loaded from that file through GlideUtils; if generation or writing fails
 * the screen closes. A bitmap created here is recycled in onDestroy.
 */
package prirelin.zhihufu.activity;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;

import java.io.ByteArrayOutputStream;

import prirelin.zhihufu.R;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.QRCodeUtils;
import prirelin.zhihufu.utils.SDCardUtils;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;

public class ActivityUserCode extends BaseActivity {
    TextView tvName;
    ImageView ivCode;
    Bitmap bitmap = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Clears Glide's memory cache before this screen loads its image.
        Glide.get(this).clearMemory();
        setContentView(R.layout.activity_user_code);
        this.TitleBarText(IdToString(R.string.二维码));
        this.TitleBarBack(-1);
        findView();
    }

    /**
     * 生成二维码并缓存到本地文件,已存在则直接加载
     */
    private void findView() {
        tvName = (TextView) findViewById(R.id.tv_user_code_name);
        String name = getIntent().getStringExtra("Name");
        SpannableString spanText = new SpannableString(String.format(IdToString(R.string.获取的测验报告), name));
        ForegroundColorSpan span = new ForegroundColorSpan(getResources().getColor(R.color.c_0954ff));
        // The span covers from index 2 for the name's length, so the formatted caption must place
        // the name at offset 2; a missing Name extra throws here.
        spanText.setSpan(span, 2, name.length() + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        tvName.setText(spanText);

        ivCode = (ImageView) findViewById(R.id.iv_user_code);
        // Screen width minus 195dp sets both the square view size and the QR pixel size.
        int width = ScreenUtils.getWidth(this) - ScreenUtils.dip2px(this, 195);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) ivCode.getLayoutParams();
        params.width = width;
        params.height = width;
        ivCode.setLayoutParams(params);
        // Same name, same path, so a saved file is reused and no new QR code is made.
        String path = SDCardUtils.XFPhoto() + StringUtils.getMD5String(name);
        if (!FileUtils.exist(path)) {
            byte[] bytes = null;
            boolean isSave = false;
            try {
                bitmap = QRCodeUtils.createQRCode(name, width);
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
                bytes = baos.toByteArray();
                isSave = FileUtils.saveData(path, bytes);
            } catch (OutOfMemoryError | Exception e) {
            }
            if (bytes == null || !isSave) {
                ActivityUserCode.this.onBackPressed();
                return;
            }
        }
        GlideUtils.loadLocalPath(this, ivCode, path, width, width, R.color.c_transparent);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // bitmap is only set when a new code was generated, so it stays null when the cached file
        // was used.
        if (bitmap != null && !bitmap.isRecycled()) {
            bitmap.recycle();
            bitmap = null;
        }
    }
}
