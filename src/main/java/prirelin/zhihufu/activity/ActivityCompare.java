/*
 * Lets the user take a before photo and an after photo and send both on for comparison. Each slot
 * is a FrameLayout that opens ActivityShoot (type 0 for before, 1 for after), but only while the
 * connection type kept by onBaseEvent equals 1; onEventReceiver takes the shot that comes back.
 * The after slot is enabled only once a before photo exists, and the compare button only once both
 * exist; deleting a photo removes its files and resets these flags. On start, both photos are
 * restored from fixed temp-file paths when those files are present.
 */
package prirelin.zhihufu.activity;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.util.ArrayMap;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.makeramen.roundedimageview.RoundedImageView;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.eventbus.BaseEventActivity;
import prirelin.zhihufu.eventbus.BaseEventActivityCompare;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.glide.GlideUtils;
import prirelin.zhihufulib.ovcamera.ZHFFileUtils;

public class ActivityCompare extends BaseActivity {
    TextView tvComPare;
    FrameLayout flTop;
    FrameLayout flAfter;
    RoundedImageView rIvTop;
    RoundedImageView rIvAfter;
    ImageView ivTopDelete;//删除按钮
    ImageView ivAfterDelete;//删除按钮
    TextView tvTopDelete;
    TextView tvAfterDelete;

    ShootPhoto shootPhotoTop = new ShootPhoto();
    ShootPhoto shootPhotoAfter = new ShootPhoto();
    /**
     * Slot width in pixels is the screen width minus 70dp; every slot and preview height is
     * derived from it as width * 172 / 305.
     */
    int width;
    // 设备连接类型,由连接事件更新,为1时才可拍摄
    int type = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_compare);
        // setStatusBarColor exists only from API 21, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = this.getWindow();
            window.setStatusBarColor(Color.parseColor("#006ad7"));
        }
        //返回
        TitleBarBack(-1);
        findView();
    }

    private void findView() {
        width = ScreenUtils.getWidth(this) - ScreenUtils.dip2px(this, 70);
        //拍摄对比按钮
        tvComPare = (TextView) findViewById(R.id.tv_compare_result);
        // Starts disabled and becomes enabled only when both photos are present.
        tvComPare.setEnabled(false);
        tvComPare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, Object> intentArrayMap = new ArrayMap<>();
                // Passes type 3 and both photos to ActivityShootUpLoad under the keys
                // serialmodelTop and serialmodelAfter.
                intentArrayMap.put("type", 3);
                intentArrayMap.put("serialmodelTop", shootPhotoTop);
                intentArrayMap.put("serialmodelAfter", shootPhotoAfter);
                jumpActivity(ActivityShootUpLoad.class, intentArrayMap);
            }
        });
        // 拍术前照
        flTop = (FrameLayout) findViewById(R.id.fl_compare_top);
        rIvTop = (RoundedImageView) findViewById(R.id.riv_compare_top);
        ivTopDelete = (ImageView) findViewById(R.id.iv_compare_top_delete);
        tvTopDelete = (TextView) findViewById(R.id.tv_compare_top);
        ivTopDelete.setVisibility(View.GONE);
        tvTopDelete.setVisibility(View.GONE);
        rIvTop.setVisibility(View.GONE);
        // The before slot is always clickable; the after slot below starts disabled until a before
        // photo exists.
        flTop.setEnabled(true);
        LinearLayout.LayoutParams layoutParams1 = (LinearLayout.LayoutParams) flTop.getLayoutParams();
        layoutParams1.width = width;
        // Integer division keeps the 305:172 ratio; e.g. a width of 1010 gives 1010 * 172 / 305 =
        // 569px.
        layoutParams1.height = width * 172 / 305;
        flTop.setLayoutParams(layoutParams1);
        FrameLayout.LayoutParams layoutParamsRIv1 = (FrameLayout.LayoutParams) rIvTop.getLayoutParams();
        layoutParamsRIv1.width = width;
        layoutParamsRIv1.height = width * 172 / 305;
        rIvTop.setLayoutParams(layoutParamsRIv1);
        //拍后
        flAfter = (FrameLayout) findViewById(R.id.fl_compare_after);
        rIvAfter = (RoundedImageView) findViewById(R.id.riv_compare_after);
        ivAfterDelete = (ImageView) findViewById(R.id.iv_compare_after_delete);
        tvAfterDelete = (TextView) findViewById(R.id.tv_compare_after);
        ivAfterDelete.setVisibility(View.GONE);
        tvAfterDelete.setVisibility(View.GONE);
        rIvAfter.setVisibility(View.GONE);
        flAfter.setEnabled(false);
        LinearLayout.LayoutParams layoutParams2 = (LinearLayout.LayoutParams) flAfter.getLayoutParams();
        layoutParams2.width = width;
        layoutParams2.height = width * 172 / 305;
        flAfter.setLayoutParams(layoutParams2);
        FrameLayout.LayoutParams layoutParamsRIv2 = (FrameLayout.LayoutParams) rIvAfter.getLayoutParams();
        layoutParamsRIv2.width = width;
        layoutParamsRIv2.height = width * 172 / 305;
        rIvAfter.setLayoutParams(layoutParamsRIv2);

        flTop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without a connection of type 1 the user is told to connect and the screen closes
                // instead of opening the camera.
                if (type != 1) {
                    ToastShow(R.string.请确定设备已连接);
                    onBackPressed();
                } else {
                    ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                    arrayMap.put("notCompare", false);
                    // Type 0 here matches the before branch of onEventReceiver.
                    arrayMap.put("type", 0);
                    jumpActivity(ActivityShoot.class, arrayMap);
                }
            }
        });
        ivTopDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivTopDelete.setVisibility(View.GONE);
                tvTopDelete.setVisibility(View.GONE);
                rIvTop.setVisibility(View.GONE);
                // Both image files of the before photo are deleted, then a fresh ShootPhoto
                // replaces it so that picRgb no longer names them.
                FileUtils.delete(shootPhotoTop.picRgb);
                FileUtils.delete(shootPhotoTop.picPl);
                shootPhotoTop = new ShootPhoto();
                GlideUtils.loadLocalPath(ActivityCompare.this, rIvTop, shootPhotoTop.picRgb, R.color.c_transparent);
                // With no before photo, the after slot and the compare button are disabled; the
                // after photo itself is kept.
                flAfter.setEnabled(false);
                tvComPare.setEnabled(false);
            }
        });
        flAfter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (type != 1) {
                    ToastShow(R.string.请确定设备已连接);
                    onBackPressed();
                } else {
                    ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                    arrayMap.put("notCompare", false);
                    // Type 1 here matches the after branch of onEventReceiver.
                    arrayMap.put("type", 1);
                    jumpActivity(ActivityShoot.class, arrayMap);
                }
            }
        });
        ivAfterDelete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ivAfterDelete.setVisibility(View.GONE);
                tvAfterDelete.setVisibility(View.GONE);
                rIvAfter.setVisibility(View.GONE);
                // Both image files of the after photo are deleted and a fresh ShootPhoto replaces
                // it.
                FileUtils.delete(shootPhotoAfter.picRgb);
                FileUtils.delete(shootPhotoAfter.picPl);
                shootPhotoAfter = new ShootPhoto();
                GlideUtils.loadLocalPath(ActivityCompare.this, rIvAfter, shootPhotoAfter.picRgb, R.color.c_transparent);
                tvComPare.setEnabled(false);
                flAfter.setEnabled(true);
                // The final enabled state of the after slot follows whether a before photo still
                // has an rgb path.
                if (StringUtils.StringNotNull(shootPhotoTop.picRgb)) {
                    flAfter.setEnabled(true);
                } else {
                    flAfter.setEnabled(false);
                }
            }
        });

        // Restores photos left in the temp folder: a slot counts only when both its rgb and pl
        // files exist, and the after pair is checked only inside the before branch.
        if (FileUtils.exist(ZHFFileUtils.ZHFTemp() + "Compare1rgb") && FileUtils.exist(ZHFFileUtils.ZHFTemp() + "Compare1pl")) {
            shootPhotoTop.picRgb = ZHFFileUtils.ZHFTemp() + "Compare1rgb";
            shootPhotoTop.picPl = ZHFFileUtils.ZHFTemp() + "Compare1pl";
            ivTopDelete.setVisibility(View.VISIBLE);
            tvTopDelete.setVisibility(View.VISIBLE);
            rIvTop.setVisibility(View.VISIBLE);
            GlideUtils.loadLocalPath(this, rIvTop, shootPhotoTop.picRgb, width, width * 172 / 305, R.color.c_transparent);
            flAfter.setEnabled(true);
            if (FileUtils.exist(ZHFFileUtils.ZHFTemp() + "Compare2rgb") && FileUtils.exist(ZHFFileUtils.ZHFTemp() + "Compare2pl")) {
                shootPhotoAfter.picRgb = ZHFFileUtils.ZHFTemp() + "Compare2rgb";
                shootPhotoAfter.picPl = ZHFFileUtils.ZHFTemp() + "Compare2pl";
                ivAfterDelete.setVisibility(View.VISIBLE);
                tvAfterDelete.setVisibility(View.VISIBLE);
                rIvAfter.setVisibility(View.VISIBLE);
                tvComPare.setEnabled(true);
                GlideUtils.loadLocalPath(this, rIvAfter, shootPhotoAfter.picRgb, width, width * 172 / 305, R.color.c_transparent,true);
            }
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEventReceiver(BaseEventActivityCompare event) {
        // Type 0 carries the new before photo; the compare button turns on only if an after photo
        // already has an rgb path.
        if (event.getType() == 0) {
            shootPhotoTop = (ShootPhoto) event.getEventData();
            ivTopDelete.setVisibility(View.VISIBLE);
            tvTopDelete.setVisibility(View.VISIBLE);
            rIvTop.setVisibility(View.VISIBLE);
            GlideUtils.loadLocalPath(this, rIvTop, shootPhotoTop.picRgb, width, width * 172 / 305, R.color.c_transparent,true);
            flAfter.setEnabled(true);
            if (StringUtils.StringNotNull(shootPhotoAfter.picRgb)) {
                tvComPare.setEnabled(true);
            } else {
                tvComPare.setEnabled(false);
            }
        } else if (event.getType() == 1) {
            // Type 1 carries the after photo and enables the compare button at once; events of any
            // other type are ignored.
            shootPhotoAfter = (ShootPhoto) event.getEventData();
            ivAfterDelete.setVisibility(View.VISIBLE);
            tvAfterDelete.setVisibility(View.VISIBLE);
            rIvAfter.setVisibility(View.VISIBLE);
            tvComPare.setEnabled(true);
            GlideUtils.loadLocalPath(this, rIvAfter, shootPhotoAfter.picRgb, width, width * 172 / 305, R.color.c_transparent,true);
        }
    }

    /**
     * 连接状态
     *
     * @param event 参数
     **/
    @Override
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onBaseEvent(BaseEventActivity event) {
        super.onBaseEvent(event);
        // Only events whose data is the Integer -100 change type; any other event leaves it
        // unchanged, so it stays -1 until such an event arrives.
        if (event.getEventData() instanceof Integer) {
            if (-100 == ((Integer) event.getEventData())) {
                type = event.getType();
            }
        }
    }
}
