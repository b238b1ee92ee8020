/*
 * Builds rows of radio-style buttons from a text array given in XML and keeps one checked id, like
 * a RadioGroup. The constructor reads the items and the top padding for each row, then init
 * estimates one item's width from the longest text. It decides whether all items fit on one row or
 * how many fit per row, and adds one horizontal LinearLayout per row to this vertical layout. Each
 * button's id is its index in the array, and clicks go through setCheckedId, which unchecks the
 * old button, checks the new one, stores the id and notifies the listener. Nothing is built when
 * the array is missing or empty.
 */
package prirelin.zhihufu.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RadioButton;

import prirelin.zhihufu.R;
import prirelin.zhihufu.utils.ScreenUtils;

public class MRadioGroupView extends LinearLayout {

    public interface OnCheckedChangeListener{
        void onCheckedChange(View viewGroup, int checkedId);
    }

    private CharSequence[] mDatas = null;
    /**
     * -1 means nothing has been checked yet.
     */
    private int mCheckedID = -1;
    OnCheckedChangeListener mOnCheckedChangeListener;
    /**
     * Shared by all buttons; since each button's id is its item index, a click checks that index.
     */
    View.OnClickListener mOnClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            setCheckedId(v.getId());
        }
    };


    /**
     * Set by checkSingleline before any button is created.
     */
    private boolean singleLine ;

    /**
     * Number of buttons per row, which is also the divisor that gives each button its width.
     */
    private int buttonCountInOneLine;
    private int oneItemWidth;

    private float paddingTopEveryLine;

    public MRadioGroupView(Context context) {
        this(context,null);
    }

    public MRadioGroupView(Context context, @Nullable AttributeSet attrs) {
        this(context, attrs,0);
    }

    public MRadioGroupView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MRadioGroupView);
        // index 0: data source, index 1: top padding of every line
        mDatas = a.getTextArray(R.styleable.MRadioGroupView_mrgDatas);
        // When the attribute is absent, the field's initial value of 0 is kept.
        paddingTopEveryLine = a.getDimension(R.styleable.MRadioGroupView_mrgPaddingTopEveryLine, paddingTopEveryLine);
        a.recycle();
        init();
    }

    /**
     * Rows stack vertically. checkSingleline must run before generateView, because it sets
     * buttonCountInOneLine and oneItemWidth.
     */
    private void init(){
        setOrientation(VERTICAL);
        if(mDatas!=null && mDatas.length>0) {
            checkSingleline();
            generateView();
        }
    }

    /**
     * genarate radio group
     */
    private void generateView(){

        if(singleLine){
            generateViewInOneLine(0);
        }else{
            generateViewInMultiLine();
        }

    }

    private void generateViewInMultiLine() {
        // For example, 7 items at 3 per line give 3 rows, and 6 items give 2.
        int lineCount = (mDatas.length + buttonCountInOneLine - 1) / buttonCountInOneLine;
        for (int i = 0; i < lineCount; i++) {
            generateViewInOneLine(i);
        }
    }

    private void generateViewInOneLine(int lineIndex) {
        LinearLayout radioGroup = new LinearLayout(getContext());
        radioGroup.setOrientation(LinearLayout.HORIZONTAL);
        radioGroup.setPadding(0,(int) paddingTopEveryLine,0,0);
        int end;
        // For example, with 3 per row and 7 items, row 2 starts at 6 and ends at min(9, 7) = 7,
        // holding one button.
        int startIndex = lineIndex * buttonCountInOneLine;
        end = Math.min(buttonCountInOneLine + startIndex, mDatas.length);
        for (int j = startIndex; j < end; j++) {
            radioGroup.addView(createRadioButton(j));
        }
        addView(radioGroup, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * check this data source length can be set in one line
     */
    private void checkSingleline() {

        // When no width has been measured yet, the screen width is used instead.
        int thisWidth = getMeasuredWidth();

        if(thisWidth<=0){
            thisWidth = ScreenUtils.getWidth(getContext());
        }

        int maxLength = 0;
        int index = 0;
        int mDatasLength = mDatas.length;
        // Finds the longest text by character count; with ">=" a tie picks the later item.
        for (int i = 0; i < mDatasLength; i++) {
            int strLen = mDatas[i].length();
            if(strLen>=maxLength){
                maxLength = strLen;
                index = i;
            }
        }

        // Measured at 13dp, the same text size createRadioButton gives each button.
        TextPaint textPaint = new TextPaint();
        textPaint.setTextSize(ScreenUtils.dip2px(getContext(),13));

        float textWidth = textPaint.measureText((String) mDatas[index]);

        int paddingLeftAndRight = ScreenUtils.dip2px(getContext(),12);
        int marginLeftAndRight = ScreenUtils.dip2px(getContext(),10);

        // One slot is the 12dp of horizontal padding plus the text width plus the 10dp of margins.
        // These match the 6dp padding and 5dp margins on each side that createRadioButton applies.
        float oneItemPlace = paddingLeftAndRight  + textWidth + marginLeftAndRight;

        if(mDatasLength*oneItemPlace>thisWidth){
            singleLine = false;
            // For example, items of 100px on a 1080px width fit 10 per line. An item wider than
            // the whole width still gets a line of its own.
            buttonCountInOneLine = Math.max(1, (int) (thisWidth/oneItemPlace));
        }else {
            singleLine = true;
            buttonCountInOneLine = mDatasLength;
        }

        // For example, 1080px with 4 per row and a 30px margin gives 270 - 30 = 240px per button.
        oneItemWidth = thisWidth / buttonCountInOneLine - marginLeftAndRight;

    }

    private RadioButton createRadioButton(int position) {
        RadioButton radioButton = new RadioButton(getContext());
        // The two 5dp margins set here add up to the 10dp taken off oneItemWidth.
        LayoutParams layoutParams = new LayoutParams(oneItemWidth,LayoutParams.WRAP_CONTENT);
        layoutParams.rightMargin = ScreenUtils.dip2px(getContext(),5);
        layoutParams.leftMargin = layoutParams.rightMargin;
        radioButton.setLayoutParams(layoutParams);
        int paddinglr = ScreenUtils.dip2px(getContext(),6);
        int paddingtb = ScreenUtils.dip2px(getContext(),5);

        radioButton.setGravity(Gravity.CENTER);
        radioButton.setPadding(paddinglr,paddingtb,paddinglr,paddingtb);
        radioButton.setBackgroundResource(R.drawable.bg_m_radio_group_view_selector);
        radioButton.setTextColor(getResources().getColorStateList(R.color.checked_button_selector_2));

        radioButton.setSingleLine();
        // The radio circle is removed, so checked state shows only through the background and
        // text-colour selectors.
        radioButton.setButtonDrawable(null);
        radioButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        radioButton.setText(mDatas[position]);
        // setCheckedId and setCheckedStateForView find buttons by this index-based id.
        radioButton.setId(position);
        radioButton.setOnClickListener(mOnClickListener);
        return radioButton;
    }

    /**
     * set checked id
     * @param id
     */
    public void setCheckedId(int id) {
        // Re-selecting the checked id does nothing, not even a listener call. An id with no
        // matching button is still stored and reported.
        if(id!=mCheckedID){
            // do refresh
            setCheckedStateForView(mCheckedID,false);
            setCheckedStateForView(id,true);
            refreshCheckedId(id);
        }
    }
    private void refreshCheckedId(int id) {
        mCheckedID = id;
        if(mOnCheckedChangeListener!=null){
            mOnCheckedChangeListener.onCheckedChange(this,mCheckedID);
        }
    }
    private void setCheckedStateForView(int viewId, boolean checked) {
        // findViewById also searches the nested row layouts, so any button can be found from here.
        View checkedView = findViewById(viewId);
        if (checkedView != null && checkedView instanceof RadioButton) {
            RadioButton radioButton = (RadioButton) checkedView;
            radioButton.setChecked(checked);
        }
    }

    /**
     * reference RadioGroup
     * @param listener
     */
    public void setOnCheckedChangeListener(OnCheckedChangeListener listener){
        mOnCheckedChangeListener = listener;
    }


    public int getCheckedID() {
        return mCheckedID;
    }


    /**
     * 禁止改变
     */
    public void disableCheckedChange() {
        // Only the buttons are disabled; setCheckedId can still change the selection when called
        // directly.
        setAllChildrenEnableFalse(this);
    }

    /**
     * Walks into nested row layouts and disables every RadioButton it meets.
     */
    private void setAllChildrenEnableFalse(View view) {

        if(view instanceof ViewGroup){
            ViewGroup viewGroup = (ViewGroup) view;
            int childCount = viewGroup.getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = viewGroup.getChildAt(i);
                if(child instanceof RadioButton){
                    child.setEnabled(false);
                }else if (child instanceof ViewGroup){
                    setAllChildrenEnableFalse(child);
                }
            }
        }

    }


}
