/*
 * A form that creates a user from a name, a remark, a gender and a birth year. The title bar's
 * save action is enabled only while gender is 1 or 2 and the name is non-empty. Gender and year
 * start from the intent extras "Gender" and "Age", and are changed through a ChooseList and a
 * year-wheel popup. Save posts the fields with the intent's "DistinguishId". On success it stores
 * the user locally with the returned UserCode, closes ActivityTestResult, and opens
 * ActivityUserIndex with the user and the intent's "type".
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
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.UserList;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.common.BaseActivityManager;
import prirelin.zhihufu.common.HttpAddress;
import prirelin.zhihufu.http.HttpUtils;
import prirelin.zhihufu.http.XFProgressDialog;
import prirelin.zhihufu.http.bean.ESHandler;
import prirelin.zhihufu.http.bean.HttpResult;
import prirelin.zhihufu.utils.KeyBoardUtils;
import prirelin.zhihufu.utils.TimeUtils;
import prirelin.zhihufu.view.ChooseList;
import prirelin.zhihufu.view.XFYearView;

public class ActivityCreateUser extends BaseActivity {

    EditText etName;
    EditText etRemark;

    LinearLayout llGender;
    TextView tvGender;

    LinearLayout llAge;
    TextView tvAge;

    XFProgressDialog xfProgressDialog;

    // 0 = not chosen, 1 = male, 2 = female
    int gender = 0;
    ChooseList chooseList;
    ArrayList<String> names = new ArrayList<>();
    /**
     * Parallel to names: the tag at each index is the gender value for that label, and it comes
     * back as the clicked view's tag.
     */
    ArrayList<Object> tags = new ArrayList<>();

    /**
     * Year strings from TimeUtils.getYears. Both the wheel and the OK handler index into this same
     * list.
     */
    ArrayList<String> years;
    XFYearView xfYearView;
    PopupWindow popup;
    View popupView;
    TextView tvOK;
    /**
     * Holds a year, not an age; the shown age is TimeUtils.nowYear() minus this.
     */
    int selectYear = 1900;
    /**
     * Index into years. findView derives it as selectYear - 1900, so a year of 1990 gives 90.
     */
    int selectPosition = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_user);

        this.TitleBarText(IdToString(R.string.新增客户));
        this.TitleBarBack(-1);
        // Whether this can be tapped is controlled only by setSaveEnable.
        this.TitleBarRightText(IdToString(R.string.保存), new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Save();
            }
        });

        findView();
    }

    private void findView() {
        etName = (EditText) findViewById(R.id.et_create_user_name);
        etRemark = (EditText) findViewById(R.id.et_create_user_remark);
        etName.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Re-checks the save rule after every edit, so clearing the name disables saving.
                setSaveEnable();
            }
        });

        llGender = (LinearLayout) findViewById(R.id.ll_create_user_gender);
        tvGender = (TextView) findViewById(R.id.tv_create_user_gender);
        // Defaults to 1 when the extra is absent. Any other value shows the female label, but
        // setSaveEnable still accepts only 1 or 2.
        gender = getIntent().getIntExtra("Gender", 1);
        if (gender == 1) {
            tvGender.setText(IdToString(R.string.男));
        } else {
            tvGender.setText(IdToString(R.string.女));
        }
        llGender.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.closeKeybord(etName, ActivityCreateUser.this);
                initGender();
            }
        });

        llAge = (LinearLayout) findViewById(R.id.ll_create_user_age);
        tvAge = (TextView) findViewById(R.id.tv_create_user_age);
        selectYear = getIntent().getIntExtra("Age", 1900);
        // Assumes the years list starts at 1900.
        selectPosition = selectYear - 1900;
        years = TimeUtils.getYears();
        tvAge.setText("" + (TimeUtils.nowYear() - selectYear));
        llAge.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                KeyBoardUtils.closeKeybord(etName, ActivityCreateUser.this);
                showPopupYear();
            }
        });

        setSaveEnable();
    }

    private void initGender() {
        // Cleared first so repeated opens do not add the two entries again; a new ChooseList is
        // built each time.
        names.clear();
        tags.clear();
        names.add(IdToString(R.string.男));
        tags.add(1);
        names.add(IdToString(R.string.女));
        tags.add(2);
        chooseList = new ChooseList(this);
        chooseList.addButton(names, tags, true);
        chooseList.show();
        chooseList.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                chooseList.close();
                // The tag is the Integer placed in tags, unboxed here. Any other tag leaves the
                // gender unchanged.
                switch ((int) v.getTag()) {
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

    void showPopupYear() {
        try {
            popupView = getLayoutInflater().inflate(R.layout.popupwindow_user_year, null);
            // Full-screen popup. The background drawable together with setOutsideTouchable lets a
            // touch outside the content dismiss it.
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            popup.setBackgroundDrawable(new BitmapDrawable());
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            xfYearView = (XFYearView) popupView.findViewById(R.id.xfyv_p_user_view);
            tvOK = (TextView) popupView.findViewById(R.id.tv_p_user_view);
            tvOK.setEnabled(true);
            tvOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Disabled at once so a second tap within the dismiss delay does nothing.
                    tvOK.setEnabled(false);

                    // The wheel index is mapped back to a year string and parsed; the age label is
                    // then recomputed from it.
                    selectPosition = xfYearView.getSeletedIndex();
                    selectYear = Integer.valueOf(years.get(selectPosition));
                    tvAge.setText("" + (TimeUtils.nowYear() - selectYear));

                    setSaveEnable();

                    // Dismissal is posted to the main looper after 100 ms and checks first that
                    // the popup is still showing.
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
            xfYearView.setSeletion(selectPosition);
            // The wheel is disabled while it scrolls and enabled again once a selection settles.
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

            // tvOK only provides a window token; the popup is centred on the screen. The catches
            // below swallow every failure, so a popup that cannot be shown leaves the form
            // unchanged.
            popup.showAtLocation(tvOK, Gravity.CENTER, 0, 0);
        } catch (IllegalArgumentException e) {
        } catch (RuntimeException e) {
        } catch (Exception e) {
        }
    }

    private void setSaveEnable() {
        // Example: gender 2 with the name "a" enables saving. Gender 0, or an empty name, disables
        // it.
        if ((gender == 1 || gender == 2) &&
                etName.getText().toString().length() > 0) {
            TitleBarRightTextEnable(true);
        } else {
            TitleBarRightTextEnable(false);
        }
    }

    private void Save() {
        // A second tap while the dialog is showing sends no second request.
        if (xfProgressDialog == null || !xfProgressDialog.isShowing()) {
            final UserList userList = new UserList();

            xfProgressDialog = new XFProgressDialog(this);
            xfProgressDialog.setCancelable(false);
            xfProgressDialog.show();

            // UserCode starts as the typed name and is replaced by the server's UserCode only on
            // success.
            userList.UserCode = etName.getText().toString();
            userList.Name = etName.getText().toString();
            userList.Sex = gender;
            // Age carries the selected birth year, not the displayed age, and is sent as "Age".
            userList.Age = selectYear;
            userList.Remark = etRemark.getText().toString();

            ArrayMap<String, Object> arrayMap = new ArrayMap<>();
            arrayMap.put("DistinguishId", getIntent().getStringExtra("DistinguishId"));
            arrayMap.put("Name", userList.Name);
            arrayMap.put("Age", userList.Age);
            arrayMap.put("Sex", userList.Sex);
            arrayMap.put("Remark", userList.Remark);
            new HttpUtils<>(ActivityCreateUser.this, HttpAddress.A_保存检测结果, arrayMap, Object.class,
                    new ESHandler<Object>() {
                        @Override
                        public void handleMessage(HttpResult<Object> result) {
                            super.handleMessage(result);

                            // The dialog is closed before the result is handled, whether it
                            // succeeded or not.
                            if (xfProgressDialog != null && xfProgressDialog.isShowing()) {
                                xfProgressDialog.dismiss();
                            }

                            if (result.Success) {
                                KeyBoardUtils.closeKeybord(etName, ActivityCreateUser.this);

                                userList.UserCode = result.UserCode;
                                // Saves locally with the current time in milliseconds as the
                                // second argument.
                                userList.save(ActivityCreateUser.this, System.currentTimeMillis());

                                // Closes ActivityTestResult before opening the user index.
                                BaseActivityManager.KillActivity(ActivityTestResult.class);

                                ArrayMap<String, Object> arrayMap = new ArrayMap<>();
                                arrayMap.put("serialmodel", userList);
                                // Passes on the intent's "type", defaulting to 1.
                                arrayMap.put("type", getIntent().getIntExtra("type", 1));
                                jumpActivity(ActivityUserIndex.class, arrayMap, true);
                            } else {
                                ToastShow(result.Message);
                            }
                        }
                    }, xfProgressDialog
            ).Start();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Hides the keyboard whenever the screen loses the foreground.
        KeyBoardUtils.closeKeybord(etName, ActivityCreateUser.this);
    }
}
