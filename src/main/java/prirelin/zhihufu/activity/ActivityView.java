/*
 * Full-screen pager for the photos passed in the launch intent under "serialmodel". Each photo has
 * a Photo_rgb and a Photo_pl image, and only one of the two is shown at a time. ImagePagerAdapter
 * builds each page, loads both images with Glide and shows the one chosen by the shared isRGB
 * flag. Tapping the other tab flips the flag and reattaches the adapter, so every page is rebuilt
 * in the new mode. MyOnPageChangeListener keeps the name and the "n/count" caption in step with
 * the selected page. Tapping an image or pressing Back closes the screen with a zoom animation.
 */
package prirelin.zhihufu.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.ViewPhotoModel;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.utils.ScreenUtils;
import prirelin.zhihufu.view.ScrollViewPager;

public class ActivityView extends BaseActivity {
    ScrollViewPager scrollViewPager;
    TextView tvPosition;
    TextView tvName;
    ImagePagerAdapter adapter = new ImagePagerAdapter();
    /**
     * Photo count, fixed in findView. Caption and counter are shown only when it is above 1.
     */
    int count = 0;
    ArrayList<ViewPhotoModel> viewPhotoModels = new ArrayList<>();
    /**
     * Shared by all pages; it outlives adapter resets, so rebuilt pages keep the chosen mode.
     */
    boolean isRGB = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        overridePendingTransition(R.anim.zoom_in, R.anim.zoom_out);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view);
        // Precondition: the intent carries the list under "serialmodel", because findView calls
        // size() on it straight away.
        viewPhotoModels = (ArrayList<ViewPhotoModel>) getIntent().getSerializableExtra("serialmodel");
        findView();
    }

    private void findView() {
        scrollViewPager = (ScrollViewPager) findViewById(R.id.svp_view);
        tvPosition = (TextView) findViewById(R.id.tv_view_position);
        tvName = (TextView) findViewById(R.id.tv_view);
        count = viewPhotoModels.size();
        tvPosition.setVisibility(View.GONE);
        tvName.setVisibility(View.GONE);
        // With a single photo the name and counter stay hidden. With 4 photos they start as the
        // first name and "1/4".
        if (count > 1) {
            tvPosition.setVisibility(View.VISIBLE);
            tvName.setVisibility(View.VISIBLE);
            tvPosition.setText("1/" + count);
            tvName.setText(viewPhotoModels.get(0).Name);
        }
        // Keeps 3 pages on each side of the current one built.
        scrollViewPager.setOffscreenPageLimit(3);
        scrollViewPager.setAdapter(adapter);
        scrollViewPager.addOnPageChangeListener(new MyOnPageChangeListener());
    }

    @Override
    public void onBackPressed() {
        finish();
        // Runs after finish so the closing zoom-back transition replaces the default one.
        overridePendingTransition(R.anim.zoom_back_in, R.anim.zoom_back_out);
    }

    class ImagePagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            return viewPhotoModels.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public View instantiateItem(ViewGroup container, final int position) {
            // Inflated without attaching; it is added to the container at the end of this method.
            View view = LayoutInflater.from(ActivityView.this).inflate(R.layout.adapter_view, container, false);
            final ImageView ivRgb = (ImageView) view.findViewById(R.id.iv_aview_rgb);
            final ImageView ivPl = (ImageView) view.findViewById(R.id.iv_aview_pl);
            ViewPhotoModel model = viewPhotoModels.get(position);
            // Both images are loaded at screen size with center crop, and source data is kept in
            // the disk cache. A pending or failed load shows a transparent colour.
            Glide.with(ActivityView.this)
                    .load(model.Photo_rgb).asBitmap()
                    .centerCrop().dontAnimate()
                    .override(ScreenUtils.getWidth(ActivityView.this), ScreenUtils.getHeight(ActivityView.this))
                    .error(R.color.c_transparent)
                    .placeholder(R.color.c_transparent).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(ivRgb);
            Glide.with(ActivityView.this)
                    .load(model.Photo_pl).asBitmap()
                    .centerCrop().dontAnimate()
                    .override(ScreenUtils.getWidth(ActivityView.this), ScreenUtils.getHeight(ActivityView.this))
                    .error(R.color.c_transparent)
                    .placeholder(R.color.c_transparent).diskCacheStrategy(DiskCacheStrategy.SOURCE)
                    .into(ivPl);
            ivRgb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            ivPl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
            final TextView tvRgb = (TextView) view.findViewById(R.id.tv_aview_rgb);
            final TextView tvPl = (TextView) view.findViewById(R.id.tv_aview_pl);
            // A new page takes its state from the shared flag, not from any earlier page.
            if (isRGB) {
                tvRgb.setSelected(true);
                tvPl.setSelected(false);
                ivRgb.setVisibility(View.VISIBLE);
                ivPl.setVisibility(View.GONE);
            } else {
                tvRgb.setSelected(false);
                tvPl.setSelected(true);
                ivRgb.setVisibility(View.GONE);
                ivPl.setVisibility(View.VISIBLE);
            }

            tvRgb.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the tab that is already selected does nothing. Otherwise the adapter
                    // is reattached so all built pages, neighbours included, are rebuilt. Because
                    // setAdapter starts the pager over at the first page, setCurrentItem jumps
                    // back to this page without scrolling.
                    if (!v.isSelected()) {
                        isRGB = true;
                        tvRgb.setSelected(true);
                        tvPl.setSelected(false);
                        ivRgb.setVisibility(View.VISIBLE);
                        ivPl.setVisibility(View.GONE);
                        scrollViewPager.setAdapter(adapter);
                        scrollViewPager.setCurrentItem(position, false);
                    }
                }
            });
            tvPl.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (!v.isSelected()) {
                        isRGB = false;
                        tvRgb.setSelected(false);
                        tvPl.setSelected(true);
                        ivRgb.setVisibility(View.GONE);
                        ivPl.setVisibility(View.VISIBLE);
                        scrollViewPager.setAdapter(adapter);
                        scrollViewPager.setCurrentItem(position, false);
                    }
                }
            });
            container.addView(view, ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // The page view is its own key object, which is why isViewFromObject compares by
            // identity.
            container.removeView((View) object);
        }
    }

    class MyOnPageChangeListener implements ViewPager.OnPageChangeListener {
        @Override
        public void onPageSelected(int position) {
            // The name updates on every selection. The counter updates only with more than one
            // photo; for example, position 2 of 5 reads "3/5".
            tvName.setText(viewPhotoModels.get(position).Name);
            if (count > 1) {
                tvPosition.setText((position + 1) + "/" + count);
            }
        }

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        }

        @Override
        public void onPageScrollStateChanged(int state) {

        }
    }
}
