/*
 * Edits the customer record passed in the intent extra "serialmodel" through a name field, a
 * remark field, a gender picker and a birth-year wheel. The title-bar save action is enabled only
 * while the name is non-empty and at least one value differs from the record. Saving posts the
 * edited values to the server; on success it copies them into the record, posts events of type 0,
 * saves the record locally and goes back. Deleting, after a confirmation prompt, posts the user
 * code; on success it posts events of type -1, deletes the local copy and goes back. Both requests
 * share one progress dialog and hold isLockedTouch while it runs.
 */
package prirelin.zhihufu.activity;

import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.ArrayMap;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.eventbus.BaseEventActivityUserIndex;
import prirelin.zhihufu.eventbus.BaseEventActivityUserList;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.KeyBoardUtils;
import prirelin.zhihufu.utils.TimeUtils;
import prirelin.zhihufu.view.ChooseList;
import prirelin.zhihufu.view.XFPrompt;
import prirelin.zhihufu.view.XFYearView;

/**
 * DESC 修改客户资料
 */
public class ActivityUserDetail  extends BaseActivity {
    EditText etName;//姓名
    EditText etRemark;//备注
    LinearLayout llGender;
    TextView tvGender;
    LinearLayout llAge;
    TextView tvAge;//年龄
    PopupWindow popup;
    TextView tvOK;
    ChooseList chooseList;
    View popupView;
    XFYearView xfYearView;//年份滚动条
    /**
     * Gender code from the record; the picker sets it to 1 or 2, and on load 1 shows male while
     * any other value, 0 included, shows female.
     */
    int gender = 0;
    /**
     * Parallel lists for the ChooseList, where names entry i is labelled with tags entry i; they
     * are cleared and refilled each time the picker opens.
     */
    ArrayList<String> names = new ArrayList<>();
    ArrayList<Object> tags = new ArrayList<>();
    ArrayList<String> years;//年份
    /**
     * Holds a birth year, not an age; the age shown is the current year minus this value.
     */
    int selectYear = 1900;//选择的年份
    /**
     * Index into years for the wheel, derived on load as selectYear - 1900, so a stored year of
     * 1985 gives index 85.
     */
    int selectPosition = 0;//选择的具体位置
    /**
     * Replaced in onCreate by the intent extra; its fields are the saved values that setSaveEnable
     * compares the form against.
     */
    UserList userList = new UserList();
    /**
     * Shared by updateUser and deleteUser; while it is showing, a second request of either kind is
     * not started.
     */
    XFProgressDialog xfProgressDialog;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_detail);
        // The extra must be present, because findView reads this record's fields directly.
        userList = (UserList) getIntent().getSerializableExtra("serialmodel");
        TitleBarText(IdToString(R.string.客户资料));
        TitleBarBack(-1);
        TitleBarRightText(IdToString(R.string.保存), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                updateUser();
            }
        });
        // Must run after userList is assigned, since it fills the form from the record.
        findView();
    }

    private void findView() {
        etName = (EditText) findViewById(R.id.et_user_detail_name);
        etRemark = (EditText) findViewById(R.id.et_user_detail_remark);
        etName.setText(userList.Name);
        etRemark.setText(userList.Remark);
        // Both watchers re-check the save state after every edit so the button follows the text.
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setSaveEnable();
            }
        });
        etRemark.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                setSaveEnable();
            }
        });
        llGender = (LinearLayout) findViewById(R.id.ll_user_detail_gender);
        tvGender = (TextView) findViewById(R.id.tv_user_detail_gender);
        gender = userList.Sex;
        if(gender == 1){
            tvGender.setText(IdToString(R.string.男));
        }else{
            tvGender.setText(IdToString(R.string.女));
        }
        llGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.closeKeybord(etName,ActivityUserDetail.this);
                initGender();
            }
        });
        llAge = (LinearLayout) findViewById(R.id.ll_user_detail_age);
        tvAge = (TextView) findViewById(R.id.tv_user_detail_age);
        selectYear = userList.Age;
        // Example: a stored Age of 1985 puts the wheel at position 85.
        selectPosition = selectYear - 1900;
        years = TimeUtils.getYears();
        // The Age field stores a birth year, so a stored 1990 in current year Y shows Y - 1990.
        tvAge.setText((TimeUtils.nowYear() - selectYear) + "");
        llAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.closeKeybord(etName,ActivityUserDetail.this);
                showPopupYear();
            }
        });
        // Runs once after the form is filled, so the save button starts in the state that matches
        // the loaded record.
        setSaveEnable();
        findViewById(R.id.ll_user_detail_code).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ArrayMap<String, Object> params = new ArrayMap<>();
                params.put("Name", userList.Name);
                // Only the customer's name is passed on, under the key "Name".
                jumpActivity(ActivityUserCode.class, params);
            }
        });
        findViewById(R.id.tv_user_detail_delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // deleteUser runs only from the confirm listener of this prompt.
                XFPrompt.ShowPopupWindow(ActivityUserDetail.this,IdToString(R.string.确认删除客户),null, new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        deleteUser();
                    }
                }, null, true);
            }
        });
    }

    private void initGender() {
        names.clear();
        tags.clear();
        names.add(IdToString(R.string.男));
        tags.add(1);
        names.add(IdToString(R.string.女));
        tags.add(2);
        // A new ChooseList is built on each open; the tag of the clicked entry decides the gender.
        chooseList = new ChooseList(ActivityUserDetail.this);
        chooseList.addButton(names, tags, true);
        chooseList.show();
        chooseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The list is closed before the choice is applied, including for an unknown tag.
                chooseList.close();
                // Tags were stored as Integer 1 and 2 above, so the cast unboxes them; any other
                // tag falls to default and changes nothing.
                switch ((int) view.getTag()) {
                    default:
                        break;
                    case 1:
                        gender = 1;
                        tvGender.setText(IdToString(R.string.男));
                        setSaveEnable();
                        break;
                    case 2:
                        gender = 2;
                        tvGender.setText(IdToString(R.string.女));
                        setSaveEnable();
                        break;

                }
            }
        });
    }

    /**
     * 显示popview用于选择年限
     */
    void showPopupYear() {
        try{
            // A fresh view and popup are built on every call, so the wheel always starts from the
            // current selectPosition.
            popupView = getLayoutInflater().inflate(R.layout.popupwindow_user_year, null);
            popup = new PopupWindow(popupView, LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.MATCH_PARENT, false);
            // A background drawable together with outside touch lets a tap outside the popup
            // dismiss it.
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            xfYearView = (XFYearView) popupView.findViewById(R.id.xfyv_p_user_view);
            tvOK = (TextView) popupView.findViewById(R.id.tv_p_user_view);
            tvOK.setEnabled(true);
            tvOK.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Disabling OK blocks a second tap while the delayed dismissal is pending.
                    tvOK.setEnabled(false);
                    //设置结果
                    selectPosition = xfYearView.getSeletedIndex();
                    selectYear = Integer.valueOf(years.get(selectPosition));
                    tvAge.setText((TimeUtils.nowYear() - selectYear) + "");
                    setSaveEnable();
                    // Dismissal runs 100 ms later on the main looper; the null and isShowing check
                    // covers a popup already closed by an outside tap.
                    final Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            if (popup != null && popup.isShowing()) {
                                popup.dismiss();
                            }
                        }
                    }, 100);
                }
            });
            xfYearView.setOffset(2);
            xfYearView.setItems(years);
            // The wheel opens on the year currently chosen, not on the stored one once the user
            // has picked again.
            xfYearView.setSeletion(selectPosition);
            // The wheel is disabled while it scrolls and enabled again when an item is selected.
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
            popup.showAtLocation(tvOK, Gravity.CENTER, 0, 0);
        }catch (IllegalArgumentException e){
        }catch (RuntimeException e){
        }catch (Exception e){
        }
    }

    /***
     判断能否保存
     */
    private void setSaveEnable(){
        // Save is enabled when the name is non-empty and the gender, name, remark or birth year
        // differs from the record; editing a field back to its saved value disables it again.
        if((etName.getText().toString().length() > 0) &&
                ((gender != userList.Sex) ||
                        (!etName.getText().toString().equals(userList.Name)) ||
                        (!etRemark.getText().toString().equals(userList.Remark)) ||
                        userList.Age != selectYear )){
            TitleBarRightTextEnable(true);
        }else{
            TitleBarRightTextEnable(false);
        }
    }

    /***
     删除用户
     */
    private void deleteUser(){
        // Skips the request while a dialog is already showing, so repeated confirms send one
        // delete.
        if(xfProgressDialog == null || !xfProgressDialog.isShowing())
        {
            isLockedTouch = true;
            xfProgressDialog = new XFProgressDialog(ActivityUserDetail.this);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            ArrayMap<String, Object> paramsMap = new ArrayMap<String, Object>();
            paramsMap.put("UserCode",userList.UserCode);
            // The handler dismisses the dialog and clears isLockedTouch before checking Success,
            // so both happen on success and on failure.
            new HttpUtils<Object>(ActivityUserDetail.this, HttpAddress.A_删除客户,paramsMap, Object.class,
                    new ESHandler<Object>() {
                        @Override
                        public void handleMessage(HttpResult<Object> result) {
                            super.handleMessage(result);
                            if (xfProgressDialog != null && xfProgressDialog.isShowing())
                            {
                                xfProgressDialog.dismiss();
                            }
                            isLockedTouch = false;
                            if (result.Success)
                            {
                                ToastShow(result.Message);
                                // Type -1 tells listeners the customer is gone; ActivityUserIndex
                                // finishes on it.
                                new BaseEventActivityUserIndex(userList,-1).post();
                                new BaseEventActivityUserList(userList,-1).post();
                                // The local copy is removed only after the server reports success.
                                UserList.delete(ActivityUserDetail.this,userList.UserCode);
                                onBackPressed();//返回
                            }
                            else
                            {
                                ToastShow(result.Message);
                            }
                        }
                    }, xfProgressDialog).Start();
        }
    }

    /***
     修改用户数据
     */
    private void updateUser(){
        // Same guard as deleteUser: no new request while the shared dialog is showing.
        if(xfProgressDialog == null || !xfProgressDialog.isShowing())
        {
            isLockedTouch = true;
            xfProgressDialog = new XFProgressDialog(ActivityUserDetail.this);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();
            ArrayMap<String, Object> paramsMap = new ArrayMap<String, Object>();
            paramsMap.put("UserCode",userList.UserCode);
            paramsMap.put("Name",etName.getText().toString());
            // Sex is 1 or 2 if picked, otherwise the record's value; Age sends the birth year, not
            // the displayed age.
            paramsMap.put("Sex",gender);
            paramsMap.put("Age",selectYear);
            paramsMap.put("Remark",etRemark.getText().toString());
            new HttpUtils<Object>(ActivityUserDetail.this, HttpAddress.A_修改客户信息,paramsMap, Object.class,
                    new ESHandler<Object>() {
                        @Override
                        public void handleMessage(HttpResult<Object> result) {
                            super.handleMessage(result);
                            if (xfProgressDialog != null && xfProgressDialog.isShowing())
                            {
                                xfProgressDialog.dismiss();
                            }
                            isLockedTouch = false;
                            if (result.Success)
                            {
                                ToastShow(result.Message);
                                KeyBoardUtils.closeKeybord(etName,ActivityUserDetail.this);
                                //修改本地缓存数据，并通知更新
                                userList.Name = etName.getText().toString();
                                userList.Sex = gender;
                                userList.Age = selectYear;
                                userList.Remark = etRemark.getText().toString();
                                // Type 0 events carry the updated record; ActivityUserIndex
                                // replaces its copy and title with it.
                                new BaseEventActivityUserIndex(userList,0).post();
                                new BaseEventActivityUserList(userList,0).post();
                                // The record is stored locally with the current time in
                                // milliseconds.
                                userList.save(ActivityUserDetail.this,System.currentTimeMillis());
                                onBackPressed();//返回
                            }
                            else
                            {
                                ToastShow(result.Message);
                            }
                        }
                    }, xfProgressDialog).Start();
        }
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen leaves the foreground.
        KeyBoardUtils.closeKeybord(etName,ActivityUserDetail.this);
    }
}
