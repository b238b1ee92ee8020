/*
 * Lets a user review a captured set of skin photos, enter sex, a year shown as an age, a skin type
 * and a 6×5 grid of graded choices, and then upload all of it with the photo bytes. onCreate reads
 * a DefineModel from the launching intent. It splits the model's JSON image list into up to five
 * view models for ActivityView and into one RGB and one PL entry per photo for upload, then
 * restores the grid and binds the views. Every change handler writes into defineModel or data and
 * then calls checkCanUpload, which enables the upload button only when nothing is left unset.
 * After a successful upload, status becomes 1, which on later opens locks the inputs and hides the
 * upload button.
 */
package prirelin.zhihufu.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.util.ArrayMap;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.Gson;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.DefineModel;
import prirelin.zhihufu.bean.DistinguishPhotoList;
import prirelin.zhihufu.bean.ShootPhoto;
import prirelin.zhihufu.bean.ViewPhotoModel;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.FileUtils;
import prirelin.zhihufu.utils.StringUtils;
import prirelin.zhihufu.utils.TimeUtils;
import prirelin.zhihufu.view.MRadioGroupView;
import prirelin.zhihufu.view.XFYearView;

public class ActivityDefine extends BaseActivity implements MRadioGroupView.OnCheckedChangeListener, RadioGroup.OnCheckedChangeListener, View.OnClickListener {

    /**
     * Sex picker: its listener maps the man button to Sex 1 and the women button to Sex 2, and 0
     * means not yet chosen.
     */
    RadioGroup radioGroupSex;
    MRadioGroupView skinTypeView;

    /**
     * Thirty grid cells, one field per cell; the same views are also reachable through viewArray,
     * which the loops use instead of these names.
     */
    MRadioGroupView
            water0, water1, water2, water3, water4,//水分
            oil0, oil1, oil2, oil3, oil4,//油分
            sensitive0, sensitive1, sensitive2, sensitive3, sensitive4,//敏感度
            pore0, pore1, pore2, pore3, pore4,//毛孔
            white0, white1, white2, white3, white4,//美白
            elasticity0, elasticity1, elasticity2, elasticity3, elasticity4;//弹性

    /**
     * Rows are categories in the order water, oil, sensitive, pore, white, elastic (0 to 5), and
     * columns are the five cells of each row; filled by initlMRadioGroupViewArray.
     */
    private MRadioGroupView[][] viewArray = new MRadioGroupView[6][5];
    /**
     * Same 6×5 layout as viewArray and holds each cell's checked index; -1 marks an unanswered
     * cell, and checkAllDataFill blocks upload while any -1 remains.
     */
    private int[][] data;

    View
            viewAge,vUpload;
    TextView tvAge;

    PopupWindow popup;
    View popupView;
    XFYearView xfYearView;
    TextView tvOK;
    /**
     * Year strings for the wheel; the OK handler parses the chosen entry with Integer.valueOf, so
     * each entry must be a plain integer.
     */
    ArrayList<String> years;
    /**
     * Wheel index shown when the year popup opens and updated each time the user confirms.
     */
    int selectPosition;

    /**
     * Passed to ActivityView when the image view is clicked; holds only the face-area models whose
     * switch case actually ran.
     */
    ArrayList<ViewPhotoModel> viewPhotoModels = new ArrayList<>();
    /**
     * Two entries per shot photo, RGB first and then PL, so entry i belongs to photo i / 2;
     * updateData relies on this order to pick the request key.
     */
    ArrayList<DistinguishPhotoList> uploadPhotoLists = new ArrayList<>();
    DefineModel defineModel = new DefineModel();

    /**
     * Order matters: data must exist before findView, because RadioGroup.check fires
     * onCheckedChanged, which reads data through checkAllDataFill; the grid can only be restored
     * after findView has filled viewArray.
     */
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_define);
        TitleBarBack(-1);
        TitleBarText(getString(R.string.定义));
        // The model arrives serialized under "serialmodel", the same key this screen uses when it
        // opens ActivityView.
        defineModel = (DefineModel) getIntent().getSerializableExtra("serialmodel");
        // Saves the incoming model as soon as the screen opens, passing its own update value as
        // the second argument, whereas the upload path passes the current time.
        defineModel.save(getApplicationContext(),defineModel.update);
        if (StringUtils.StringNotNull(defineModel.images)) {
            Gson gson = new Gson();
            // images is a JSON array of ShootPhoto; a blank string skips the whole block and
            // leaves both photo lists empty.
            ShootPhoto[] shootPhotos = gson.fromJson(defineModel.images, ShootPhoto[].class);
            if (shootPhotos != null) {
                ViewPhotoModel viewPhotoModel1 = new ViewPhotoModel();
                ViewPhotoModel viewPhotoModel2 = new ViewPhotoModel();
                ViewPhotoModel viewPhotoModel3 = new ViewPhotoModel();
                ViewPhotoModel viewPhotoModel4 = new ViewPhotoModel();
                ViewPhotoModel viewPhotoModel5 = new ViewPhotoModel();
                String name;
                // Indexes 0 to 4 map to five face areas in a fixed order. Any photo past the fifth
                // keeps name "" and still adds upload entries named "_RGB" and "_PL", but fills no
                // view model.
                for (int i = 0; i < shootPhotos.length; i++) {
                    name = "";
                    switch (i) {
                        case 0:
                            name = IdToString(R.string.额头);
                            viewPhotoModel1.Name = name;
                            viewPhotoModel1.Photo_rgb = shootPhotos[i].picRgb;
                            viewPhotoModel1.Photo_pl = shootPhotos[i].picPl;
                            break;
                        case 1:
                            name = IdToString(R.string.左脸);
                            viewPhotoModel2.Name = name;
                            viewPhotoModel2.Photo_rgb = shootPhotos[i].picRgb;
                            viewPhotoModel2.Photo_pl = shootPhotos[i].picPl;
                            break;
                        case 2:
                            name = IdToString(R.string.右脸);
                            viewPhotoModel3.Name = name;
                            viewPhotoModel3.Photo_rgb = shootPhotos[i].picRgb;
                            viewPhotoModel3.Photo_pl = shootPhotos[i].picPl;
                            break;
                        case 3:
                            name = IdToString(R.string.鼻头);
                            viewPhotoModel4.Name = name;
                            viewPhotoModel4.Photo_rgb = shootPhotos[i].picRgb;
                            viewPhotoModel4.Photo_pl = shootPhotos[i].picPl;
                            break;
                        case 4:
                            name = IdToString(R.string.下巴);
                            viewPhotoModel5.Name = name;
                            viewPhotoModel5.Photo_rgb = shootPhotos[i].picRgb;
                            viewPhotoModel5.Photo_pl = shootPhotos[i].picPl;
                            break;
                    }

                    // Upload entries are added for every index. For example, three photos give six
                    // entries, named after the first three areas, with "_RGB" and "_PL" suffixes.
                    DistinguishPhotoList distinguishPhotoListRgb = new DistinguishPhotoList();
                    distinguishPhotoListRgb.Name = name+"_RGB";
                    distinguishPhotoListRgb.PhotoUrl = shootPhotos[i].picRgb;
                    uploadPhotoLists.add(distinguishPhotoListRgb);
                    DistinguishPhotoList distinguishPhotoListPL = new DistinguishPhotoList();
                    distinguishPhotoListPL.Name = name+"_PL";
                    distinguishPhotoListPL.PhotoUrl = shootPhotos[i].picPl;
                    uploadPhotoLists.add(distinguishPhotoListPL);
                }
                // A model is kept only if its case assigned a non-empty Name, so with three photos
                // only the first three models are added.
                if (StringUtils.StringNotNull(viewPhotoModel1.Name))
                    viewPhotoModels.add(viewPhotoModel1);
                if (StringUtils.StringNotNull(viewPhotoModel2.Name))
                    viewPhotoModels.add(viewPhotoModel2);
                if (StringUtils.StringNotNull(viewPhotoModel3.Name))
                    viewPhotoModels.add(viewPhotoModel3);
                if (StringUtils.StringNotNull(viewPhotoModel4.Name))
                    viewPhotoModels.add(viewPhotoModel4);
                if (StringUtils.StringNotNull(viewPhotoModel5.Name))
                    viewPhotoModels.add(viewPhotoModel5);
            }
        }

        initDataArray();
        findView();
        initMRadioGroupViewByData();
        checkCanUpload();
    }

    /**
     * Restores grid answers from the saved selectData JSON; when that is blank or parses to null,
     * it falls back to a 6×5 array of -1 so that every cell starts unanswered.
     */
    private void initDataArray() {
        if (StringUtils.StringNotNull(defineModel.selectData)) {
            Gson gson = new Gson();
            data = gson.fromJson(defineModel.selectData, int[][].class);
        }
        // Gson returns null for a JSON "null" string, so this null test covers that case as well
        // as an empty selectData.
        if (data == null) {
            data = new int[6][5];
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 5; j++) {
                    data[i][j] = -1;
                }
            }
        }
    }

    /**
     * Looks up and wires all inputs, applies the locked state for status 1, and then pushes the
     * saved sex, year and skin type into the views.
     */
    private void findView() {
        radioGroupSex = (RadioGroup) findViewById(R.id.activity_define_sex_group);
        radioGroupSex.setOnCheckedChangeListener(this);
        viewAge = findViewById(R.id.activity_define_age);
        viewAge.setOnClickListener(this);
        tvAge = (TextView) findViewById(R.id.activity_define_tv_age);
        vUpload = findViewById(R.id.activity_define_upload);
        vUpload.setOnClickListener(this);
        findViewById(R.id.activity_define_image).setOnClickListener(this);
        skinTypeView = (MRadioGroupView) findViewById(R.id.activity_define_skin_tpye);
        skinTypeView.setOnCheckedChangeListener(this);
        initlMRadioGroupViewArray();

        // Status 1 is set after a successful upload, so a finished record opens read-only, with
        // the upload button hidden rather than only disabled.
        if (defineModel.status == 1) {
            //禁止某些控件点击
            for (int i = 0; i < radioGroupSex.getChildCount(); i++) {
                radioGroupSex.getChildAt(i).setEnabled(false);
            }
            viewAge.setEnabled(false);
            skinTypeView.disableCheckedChange();
            vUpload.setVisibility(View.GONE);
        }

        // Sex values other than 1 or 2, including 0, leave both buttons unchecked.
        switch (defineModel.Sex) {
            case 1:
                radioGroupSex.check(R.id.activity_define_sex_man);
                break;
            case 2:
                radioGroupSex.check(R.id.activity_define_sex_women);
                break;
        }

        years = TimeUtils.getYears();
        // Default wheel position when no year is stored; for example, a current year of 2030 opens
        // the wheel at index 105.
        selectPosition = TimeUtils.nowYear() - 1925;
        // A stored year overrides the default: Age 1990 gives index 90, and the label shows the
        // current year minus 1990.
        if (defineModel.Age > 0) {
            selectPosition = defineModel.Age - 1900;
            tvAge.setText("" + (TimeUtils.nowYear() - defineModel.Age));
        }

        // Restores the saved skin type; checkAllDataFill treats any negative SkinType as not
        // chosen.
        skinTypeView.setCheckedId(defineModel.SkinType);
    }

    /**
     * Shared listener for the skin type view and all thirty grid cells; it dispatches on view id
     * and writes the index into the cell that shares its row and column in viewArray, even though
     * the cases are listed in a different row order.
     */
    @Override
    public void onCheckedChange(View v, int checkIndex) {
        switch (v.getId()) {
            case R.id.activity_define_skin_tpye:
                defineModel.SkinType = checkIndex;
                break;

            case R.id.activity_define_water0:
                data[0][0] = checkIndex;
                break;
            case R.id.activity_define_water1:
                data[0][1] = checkIndex;
                break;
            case R.id.activity_define_water2:
                data[0][2] = checkIndex;
                break;
            case R.id.activity_define_water3:
                data[0][3] = checkIndex;
                break;
            case R.id.activity_define_water4:
                data[0][4] = checkIndex;
                break;

            case R.id.activity_define_oil0:
                data[1][0] = checkIndex;
                break;
            case R.id.activity_define_oil1:
                data[1][1] = checkIndex;
                break;
            case R.id.activity_define_oil2:
                data[1][2] = checkIndex;
                break;
            case R.id.activity_define_oil3:
                data[1][3] = checkIndex;
                break;
            case R.id.activity_define_oil4:
                data[1][4] = checkIndex;
                break;

            case R.id.activity_define_sensitive0:
                data[2][0] = checkIndex;
                break;
            case R.id.activity_define_sensitive1:
                data[2][1] = checkIndex;
                break;
            case R.id.activity_define_sensitive2:
                data[2][2] = checkIndex;
                break;
            case R.id.activity_define_sensitive3:
                data[2][3] = checkIndex;
                break;
            case R.id.activity_define_sensitive4:
                data[2][4] = checkIndex;
                break;

            case R.id.activity_define_white0:
                data[4][0] = checkIndex;
                break;
            case R.id.activity_define_white1:
                data[4][1] = checkIndex;
                break;
            case R.id.activity_define_white2:
                data[4][2] = checkIndex;
                break;
            case R.id.activity_define_white3:
                data[4][3] = checkIndex;
                break;
            case R.id.activity_define_white4:
                data[4][4] = checkIndex;
                break;

            case R.id.activity_define_elastic0:
                data[5][0] = checkIndex;
                break;
            case R.id.activity_define_elastic1:
                data[5][1] = checkIndex;
                break;
            case R.id.activity_define_elastic2:
                data[5][2] = checkIndex;
                break;
            case R.id.activity_define_elastic3:
                data[5][3] = checkIndex;
                break;
            case R.id.activity_define_elastic4:
                data[5][4] = checkIndex;
                break;

            case R.id.activity_define_pore0:
                data[3][0] = checkIndex;
                break;
            case R.id.activity_define_pore1:
                data[3][1] = checkIndex;
                break;
            case R.id.activity_define_pore2:
                data[3][2] = checkIndex;
                break;
            case R.id.activity_define_pore3:
                data[3][3] = checkIndex;
                break;
            case R.id.activity_define_pore4:
                data[3][4] = checkIndex;
                break;
        }
        // Runs after every cell change so the upload button tracks completeness at once.
        checkCanUpload();
    }

    /**
     * Single place that ties the upload button's enabled state to checkAllDataFill; it is called
     * from onCreate and from every input handler.
     */
    private void checkCanUpload() {
        if (checkAllDataFill()) {
            vUpload.setEnabled(true);
        } else {
            vUpload.setEnabled(false);
        }
    }

    /**
     * Returns true only when sex, year and skin type are set and none of the 30 grid cells is -1;
     * the profile checks run first, so the grid is not scanned while they fail.
     */
    private boolean checkAllDataFill() {
        // Age is tested for 0 here, while findView only shows a stored year when Age is above 0,
        // so a negative Age counts as set here but is not displayed.
        if (defineModel.Sex == 0 || defineModel.Age == 0 || defineModel.SkinType < 0)
            return false;
        else {
            for (int i = 0; i < 6; i++) {
                for (int j = 0; j < 5; j++) {
                    if (data[i][j] == -1)
                        return false;
                }
            }
        }
        return true;
    }

    /**
     * Maps the sex buttons to 1 or 2; any other id leaves Sex unchanged but still rechecks the
     * upload button.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
        switch (checkedId) {
            case R.id.activity_define_sex_man:
                defineModel.Sex = 1;
                break;
            case R.id.activity_define_sex_women:
                defineModel.Sex = 2;
                break;
        }
        checkCanUpload();
    }

    /**
     * Handles three targets: the age row opens the year picker, the image row opens ActivityView
     * with the photo models, and the upload button starts the upload.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.activity_define_age:
                showPopupYear();
                break;
            case R.id.activity_define_image:
                ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                arrayMap.put("serialmodel", viewPhotoModels);
                jumpActivity(ActivityView.class, arrayMap);
                break;

            case R.id.activity_define_upload:
                // The grid is serialized and saved before the request starts, so the answers
                // persist locally even when the upload fails.
                Gson gson = new Gson();
                defineModel.selectData = gson.toJson(data);
                defineModel.save(getApplicationContext(),System.currentTimeMillis());
                updateData();
                break;
        }
    }

    /**
     * Builds a new full-screen popup on each call. Its OK button stores the wheel's year into
     * defineModel.Age, and any exception thrown while building or showing it is caught and
     * ignored, leaving the age unchanged.
     */
    void showPopupYear() {
        try {
            popupView = getLayoutInflater().inflate(R.layout.popupwindow_user_year, null);
            popup = new PopupWindow(popupView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, false);
            // Setting a background drawable together with outside touch and focus lets touches
            // outside the content and the back key dismiss the popup.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);

            xfYearView = (XFYearView) popupView.findViewById(R.id.xfyv_p_user_view);
            tvOK = (TextView) popupView.findViewById(R.id.tv_p_user_view);
            tvOK.setEnabled(true);
            // Confirm handler: reads the wheel index, parses that year into Age, refreshes the age
            // label and the upload button, and then closes the popup.
            tvOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Disabling OK right away stops repeated taps from running this handler again
                    // before the delayed dismiss happens.
                    tvOK.setEnabled(false);
                    selectPosition = xfYearView.getSeletedIndex();
                    defineModel.Age = Integer.valueOf(years.get(selectPosition));
                    tvAge.setText("" + (TimeUtils.nowYear() - defineModel.Age));
                    checkCanUpload();
                    // Dismissal waits 100 ms on the main looper, and it checks that the popup
                    // still exists and is showing, because the user may already have closed it.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            if (popup != null && popup.isShowing())
                                popup.dismiss();
                        }
                    }, 100);
                }
            });
            // The wheel is set up with its offset and items before the selection, so setSeletion
            // is applied against the list of years.
            xfYearView.setOffset(2);
            xfYearView.setItems(years);
            xfYearView.setSeletion(selectPosition);
            // Disables the wheel while it scrolls and enables it again once an item settles.
            xfYearView.setOnWheelViewListener(new XFYearView.OnWheelViewListener() {
                @Override
                public void onSelected(int selectedIndex, String item) {
                    xfYearView.setEnabled(true);
                }

                @Override
                public void onScroll(boolean isScroll) {
                    super.onScroll(isScroll);
                    xfYearView.setEnabled(false);
                }
            });
            // The popup is anchored to its own OK view and centred with no offset, and it fills
            // the screen.
            popup.showAtLocation(tvOK, Gravity.CENTER, 0, 0);
        } catch (IllegalArgumentException e1) {

        } catch (RuntimeException e2) {

        } catch (Exception e3) {

        }
    }

    /**
     * Pushes the data array into the thirty cells. When status is 1, each cell also stops
     * reporting changes, which matches the locked sex, age and skin type controls.
     */
    private void initMRadioGroupViewByData() {
        int checkedID;
        MRadioGroupView mRadioGroupView;
        for (int i = 0; i < 6; i++) {
            for (int j = 0; j < 5; j++) {
                checkedID = data[i][j];
                mRadioGroupView = viewArray[i][j];
                if (mRadioGroupView != null) {
                    mRadioGroupView.setCheckedId(checkedID);
                    // Locking happens after setCheckedId, so the restored value is shown before
                    // change reporting is turned off.
                    if (defineModel.status == 1)
                        mRadioGroupView.disableCheckedChange();
                }
            }
        }
    }

    /**
     * Finds each grid cell, registers this activity as its listener, and stores it in viewArray at
     * its row and column; row order here defines the layout that data and onCheckedChange rely on.
     */
    private void initlMRadioGroupViewArray() {
        water0 = (MRadioGroupView) findViewById(R.id.activity_define_water0);
        water0.setOnCheckedChangeListener(this);
        viewArray[0][0] = water0;
        water1 = (MRadioGroupView) findViewById(R.id.activity_define_water1);
        water1.setOnCheckedChangeListener(this);
        viewArray[0][1] = water1;
        water2 = (MRadioGroupView) findViewById(R.id.activity_define_water2);
        water2.setOnCheckedChangeListener(this);
        viewArray[0][2] = water2;
        water3 = (MRadioGroupView) findViewById(R.id.activity_define_water3);
        water3.setOnCheckedChangeListener(this);
        viewArray[0][3] = water3;
        water4 = (MRadioGroupView) findViewById(R.id.activity_define_water4);
        water4.setOnCheckedChangeListener(this);
        viewArray[0][4] = water4;

        oil0 = (MRadioGroupView) findViewById(R.id.activity_define_oil0);
        oil0.setOnCheckedChangeListener(this);
        viewArray[1][0] = oil0;
        oil1 = (MRadioGroupView) findViewById(R.id.activity_define_oil1);
        oil1.setOnCheckedChangeListener(this);
        viewArray[1][1] = oil1;
        oil2 = (MRadioGroupView) findViewById(R.id.activity_define_oil2);
        oil2.setOnCheckedChangeListener(this);
        viewArray[1][2] = oil2;
        oil3 = (MRadioGroupView) findViewById(R.id.activity_define_oil3);
        oil3.setOnCheckedChangeListener(this);
        viewArray[1][3] = oil3;
        oil4 = (MRadioGroupView) findViewById(R.id.activity_define_oil4);
        oil4.setOnCheckedChangeListener(this);
        viewArray[1][4] = oil4;

        sensitive0 = (MRadioGroupView) findViewById(R.id.activity_define_sensitive0);
        sensitive0.setOnCheckedChangeListener(this);
        viewArray[2][0] = sensitive0;
        sensitive1 = (MRadioGroupView) findViewById(R.id.activity_define_sensitive1);
        sensitive1.setOnCheckedChangeListener(this);
        viewArray[2][1] = sensitive1;
        sensitive2 = (MRadioGroupView) findViewById(R.id.activity_define_sensitive2);
        sensitive2.setOnCheckedChangeListener(this);
        viewArray[2][2] = sensitive2;
        sensitive3 = (MRadioGroupView) findViewById(R.id.activity_define_sensitive3);
        sensitive3.setOnCheckedChangeListener(this);
        viewArray[2][3] = sensitive3;
        sensitive4 = (MRadioGroupView) findViewById(R.id.activity_define_sensitive4);
        sensitive4.setOnCheckedChangeListener(this);
        viewArray[2][4] = sensitive4;

        pore0 = (MRadioGroupView) findViewById(R.id.activity_define_pore0);
        pore0.setOnCheckedChangeListener(this);
        viewArray[3][0] = pore0;
        pore1 = (MRadioGroupView) findViewById(R.id.activity_define_pore1);
        pore1.setOnCheckedChangeListener(this);
        viewArray[3][1] = pore1;
        pore2 = (MRadioGroupView) findViewById(R.id.activity_define_pore2);
        pore2.setOnCheckedChangeListener(this);
        viewArray[3][2] = pore2;
        pore3 = (MRadioGroupView) findViewById(R.id.activity_define_pore3);
        pore3.setOnCheckedChangeListener(this);
        viewArray[3][3] = pore3;
        pore4 = (MRadioGroupView) findViewById(R.id.activity_define_pore4);
        pore4.setOnCheckedChangeListener(this);
        viewArray[3][4] = pore4;

        white0 = (MRadioGroupView) findViewById(R.id.activity_define_white0);
        white0.setOnCheckedChangeListener(this);
        viewArray[4][0] = white0;
        white1 = (MRadioGroupView) findViewById(R.id.activity_define_white1);
        white1.setOnCheckedChangeListener(this);
        viewArray[4][1] = white1;
        white2 = (MRadioGroupView) findViewById(R.id.activity_define_white2);
        white2.setOnCheckedChangeListener(this);
        viewArray[4][2] = white2;
        white3 = (MRadioGroupView) findViewById(R.id.activity_define_white3);
        white3.setOnCheckedChangeListener(this);
        viewArray[4][3] = white3;
        white4 = (MRadioGroupView) findViewById(R.id.activity_define_white4);
        white4.setOnCheckedChangeListener(this);
        viewArray[4][4] = white4;

        elasticity0 = (MRadioGroupView) findViewById(R.id.activity_define_elastic0);
        elasticity0.setOnCheckedChangeListener(this);
        viewArray[5][0] = elasticity0;
        elasticity1 = (MRadioGroupView) findViewById(R.id.activity_define_elastic1);
        elasticity1.setOnCheckedChangeListener(this);
        viewArray[5][1] = elasticity1;
        elasticity2 = (MRadioGroupView) findViewById(R.id.activity_define_elastic2);
        elasticity2.setOnCheckedChangeListener(this);
        viewArray[5][2] = elasticity2;
        elasticity3 = (MRadioGroupView) findViewById(R.id.activity_define_elastic3);
        elasticity3.setOnCheckedChangeListener(this);
        viewArray[5][3] = elasticity3;
        elasticity4 = (MRadioGroupView) findViewById(R.id.activity_define_elastic4);
        elasticity4.setOnCheckedChangeListener(this);
        viewArray[5][4] = elasticity4;
    }

    /**
     * Doubles as a busy flag: updateData starts nothing while this dialog is showing.
     */
    XFProgressDialog xfProgressDialog;

    /**
     * Sends sex, year, skin type, the grid JSON and the bytes of every upload photo in one
     * request; reading any photo fails the whole upload before a request is sent.
     */
    private void updateData() {
        // Guards against a second upload while the first one's progress dialog is still up; the
        // dialog is also not cancelable, so it stays up until a result or error.
        if (xfProgressDialog == null || !xfProgressDialog.isShowing()) {
            xfProgressDialog = new XFProgressDialog(this, R.string.上传中);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
            arrayMap.put("Sex", defineModel.Sex);//性别
            arrayMap.put("Age", defineModel.Age);//年龄
            arrayMap.put("SkinType", defineModel.SkinType);//肤色
            arrayMap.put("data", defineModel.selectData);//检测数值

            DistinguishPhotoList distinguishPhotoList;
            // Entries are read in list order, so photo i / 2 supplies the RGB bytes at even i and
            // the PL bytes at odd i.
            for (int i = 0; i < uploadPhotoLists.size(); i++) {
                distinguishPhotoList = uploadPhotoLists.get(i);
                try {
                    // A null result means the file could not be read; the upload then stops with a
                    // retry toast and no request is made.
                    byte[] bytes = FileUtils.getbtyes(distinguishPhotoList.PhotoUrl);
                    if (bytes == null) {
                        ToastShow(IdToString(R.string.上传失败请重试));
                        if (xfProgressDialog != null && xfProgressDialog.isShowing())
                            xfProgressDialog.dismiss();
                        return;
                    }

                    // Keys follow the upload list layout: indexes 0 and 1 are the first area's RGB
                    // and PL bytes, up to 8 and 9 for the fifth. Entries from index 10 on are
                    // still read but given no key.
                    switch (i) {
                        case 0:
                            arrayMap.put("forehead_rgb", bytes);
                            break;
                        case 1:
                            arrayMap.put("forehead_pl", bytes);
                            break;
                        case 2:
                            arrayMap.put("leftface_rgb", bytes);
                            break;
                        case 3:
                            arrayMap.put("leftface_pl", bytes);
                            break;
                        case 4:
                            arrayMap.put("rightface_rgb", bytes);
                            break;
                        case 5:
                            arrayMap.put("rightface_pl", bytes);
                            break;
                        case 6:
                            arrayMap.put("nose_rgb", bytes);
                            break;
                        case 7:
                            arrayMap.put("nose_pl", bytes);
                            break;
                        case 8:
                            arrayMap.put("chin_rgb", bytes);
                            break;
                        case 9:
                            arrayMap.put("chin_pl", bytes);
                            break;
                    }
                } catch (OutOfMemoryError e1) {
                    // Running out of memory while loading a photo is handled like a read failure:
                    // toast, close the dialog and send nothing.
                    ToastShow(IdToString(R.string.上传失败请重试));
                    if (xfProgressDialog != null && xfProgressDialog.isShowing())
                        xfProgressDialog.dismiss();
                    return;
                } catch (Exception e) {
                    ToastShow(IdToString(R.string.上传失败请重试));
                    if (xfProgressDialog != null && xfProgressDialog.isShowing())
                        xfProgressDialog.dismiss();
                    return;
                }
            }
            // The progress dialog is also passed to HttpUtils, and the callback closes it too,
            // whether or not it is still showing.
            new HttpUtils<Object>(this, HttpAddress.A_医生上传检测结果, arrayMap, Object.class, new ESHandler<Object>() {
                @Override
                public void handleMessage(HttpResult<Object> result) {
                    super.handleMessage(result);
                    if (xfProgressDialog != null && xfProgressDialog.isShowing())
                        xfProgressDialog.dismiss();
                    // Both outcomes show the server's Message, but only success locks the record,
                    // saves it with the current time, and leaves the screen.
                    if (result.Success) {
                        ToastShow(result.Message);
                        // Status 1 is what findView and initMRadioGroupViewByData check, so the
                        // next time this record opens, it opens read-only.
                        defineModel.status = 1;
                        defineModel.save(getApplicationContext(),System.currentTimeMillis());
                        onBackPressed();
                    } else {
                        ToastShow(result.Message);
                    }
                }
            }, xfProgressDialog).Start();
        }
    }
}
