/*
 * Lets the user pick a country from a letter-indexed list built from a bundled text asset, and
 * returns the choice to the caller. read() runs before findView(), so countryBeans is already
 * filled when the CountryAdapter constructor passes it to setContainerList. The adapter tells
 * letter header rows from country rows by a Name equal to "letter", and create(ch) builds such a
 * header for a letter. Tapping a country row sets RESULT_OK with the chosen CountryBean and leaves
 * through onBackPressed.
 */
package prirelin.zhihufu.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import prirelin.zhihufu.R;
import prirelin.zhihufu.bean.CountryBean;
import prirelin.zhihufu.common.BaseActivity;
import prirelin.zhihufu.country.LetterBaseListAdapter;
import prirelin.zhihufu.country.LetterListView;
import prirelin.zhihufu.utils.AppUtils;

public class ActivityCountry extends BaseActivity {

    LetterListView lv;

    /**
     * Filled only by read(). It must be complete before CountryAdapter is constructed.
     */
    ArrayList<CountryBean> countryBeans = new ArrayList<>();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country);

        this.TitleBarBack(-1);
        this.TitleBarText(getString(R.string.选择国家));

        // Order matters: the adapter created in findView takes this list in its constructor.
        read();
        findView();
    }

    private void findView() {
        lv = (LetterListView) findViewById(R.id.lv_country);
        lv.setAdapter(new CountryAdapter());
    }

    private void read() {
        InputStream in = null;
        BufferedReader br = null;
        try {
            String language = AppUtils.getLanguage(getApplicationContext());
            // "ko" and "en" both load the English file. Every other language loads the Chinese
            // file.
            if (language.equals("ko")) {
                in = this.getResources().getAssets().open("country_english.txt");
            } else if (language.equals("en")) {
                in = this.getResources().getAssets().open("country_english.txt");
            } else {
                in = this.getResources().getAssets().open("country_china.txt");
            }
            br = new BufferedReader(new InputStreamReader(in, "UTF-8"));
            String line;
            while ((line = br.readLine()) != null) {
                // Each line must hold at least three "%%"-separated fields, taken as Name, Code
                // and RealName. A shorter line throws ArrayIndexOutOfBoundsException, which is
                // caught below; reading stops there, and the rows parsed so far are kept.
                String[] fields = line.split("%%");
                CountryBean countryBean = new CountryBean();
                countryBean.Name = fields[0];
                countryBean.Code = fields[1];
                countryBean.RealName = fields[2];

                countryBeans.add(countryBean);
            }
        } catch (Exception e) {
            // Any failure, including a missing asset, is only logged, and the list may be empty or
            // partial.
            e.printStackTrace();
        }
        // Both are closed after a failed read too. Errors while closing are ignored.
        try {
            if (in != null) {
                in.close();
            }
        } catch (Exception e) {
        }
        try {
            if (br != null) {
                br.close();
            }
        } catch (Exception e) {
        }
    }

    class CountryAdapter extends LetterBaseListAdapter<CountryBean> {

        /**
         * Marks header rows through their Name field. isLetter relies on it, so a country row
         * whose Name were "letter" would be treated as a header.
         */
        private static final String LETTER_KEY = "letter";

        public CountryAdapter() {
            setContainerList(countryBeans);
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public String getItemString(CountryBean countryBean) {
            // Headers from create(ch) put their letter in RealName too, so this value serves both
            // row kinds.
            return countryBean.RealName;
        }

        @Override
        public CountryBean create(char ch) {
            CountryBean countryBean = new CountryBean();
            countryBean.Name = LETTER_KEY;
            // Headers carry Code "-1" and the letter itself as RealName, which getLetterView
            // displays.
            countryBean.Code = "-1";
            countryBean.RealName = String.valueOf(ch);
            return countryBean;
        }

        @Override
        public boolean isLetter(CountryBean countryBean) {
            return countryBean.Name.equals(LETTER_KEY);
        }

        @Override
        public View getLetterView(final int position, View convertView, ViewGroup parent) {
            LetterViewHolder holder;

            // View-holder pattern: a new view and holder are inflated only when there is no view
            // to reuse; otherwise the tagged holder is reused.
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adapter_contry_no, null);

                holder = new LetterViewHolder();
                holder.tvSx = (TextView) convertView.findViewById(R.id.tv_country_sx);
                convertView.setTag(holder);
            } else {
                holder = (LetterViewHolder) convertView.getTag();
            }

            holder.tvSx.setText(list.get(position).RealName);

            return convertView;
        }

        @Override
        public View getContainerView(final int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                convertView = getLayoutInflater().inflate(R.layout.adapter_contry, null);

                holder = new ViewHolder();
                holder.tvName = (TextView) convertView.findViewById(R.id.tv_country_name);
                holder.tvCode = (TextView) convertView.findViewById(R.id.tv_country_code);
                holder.ll = (LinearLayout) convertView.findViewById(R.id.ll_country);
                holder.vLine = convertView.findViewById(R.id.v_country);

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            holder.tvName.setText(list.get(position).RealName);

            // Set again on every bind so the listener captures the current position; a reused view
            // would otherwise return the bean of its earlier position.
            holder.ll.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Returns the whole CountryBean under "code", not just its Code field.
                    setResult(RESULT_OK, new Intent().putExtra("code", list.get(position)));
                    // setResult comes first so the result is in place when the activity finishes.
                    onBackPressed();
                }
            });

            return convertView;
        }

        class ViewHolder {
            TextView tvName;
            TextView tvCode;
            LinearLayout ll;
            View vLine;
        }

        class LetterViewHolder {
            TextView tvSx;
        }
    }
}
