/*
 * Lets the user pick the Korean input method from a single-choice list and stores the row index in
 * "pref_korean_input_method". When the stored last language is a Korean mode, "pref_last_language"
 * is rewritten to the mode that matches the new method, so both keys change together.
 * HIMPreference is then told of the change and the screen closes.
 */
package com.elsavan.android.hime;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.elsavan.android.utils.Glog;
import com.elsavan.android.utils.GoogleAdBannerList;

public class HIMSettingsHanInputMethod extends GoogleAdBannerList {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            SharedPreferences appData = HIMPreference.getPreferenceInstance(this);
            String[] items = getResources().getStringArray(R.array.pref_korean_input_method_names);
            setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, items));
            ListView lv = getListView();
            // Defaults to "0", the first row, when nothing is stored.
            int editModeFlag = Integer.parseInt(appData.getString("pref_korean_input_method", "0"));
            lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            lv.setSelection(editModeFlag);
            lv.setItemChecked(editModeFlag, true);
        } catch (Exception e) {
            Glog.e("HIMSettingsHanInputMethod.onCreate failed: " + e);
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        super.onListItemClick(l, v, position, id);

        try {
            SharedPreferences appData = HIMPreference.getPreferenceInstance(this);
            SharedPreferences.Editor editor = appData.edit();

            editor.putString("pref_korean_input_method", String.valueOf(position));

            // 마지막 언어가 한글 모드이면 선택한 입력 방식에 맞는 언어로 변경
            int prevPosition = appData.getInt("pref_last_language", -1);
            // When the last language was a Korean mode, it is replaced by the mode matching the
            // chosen method: 0→4, 1→2, 2→5, 3→16, 4→6, 5→17, anything else→4. prevPosition is -1 when
            // nothing is stored.
            if (HIME.isKoreanMode(prevPosition) == true) {
                // position is overwritten here, so from this point it holds a mode number rather
                // than a row; e.g. row 3 becomes 16.
                if (position == 0)   //두벌식 (천지인)
                    position = 4;
                else if (position == 1)   //세벌식 최종 (천지인)
                    position = 2;
                else if (position == 2)   //세벌식 390
                    position = 5;
                else if (position == 3)   //세벌식 옛글
                    position = 16;
                else if (position == 4)   //쿼티
                    position = 6;
                else if (position == 5) position = 17;   //스카이
                else
                    position = 4;

                // Written only in the Korean-mode case; otherwise the last language stays as
                // stored, or absent.
                editor.putInt("pref_last_language", position);
            }
            // Logs the old last language, not the one just written.
            Glog.d("## Last Language: " + prevPosition);

            // One commit writes both the method and the last language.
            editor.commit();

            HIMPreference.changedPreference(appData, "pref_korean_input_method");
        } catch (Exception e) {
            Glog.e("HIMSettingsHanInputMethod.onListItemClick failed: " + e);
        }
        // The screen closes even when saving failed.
        finish();
    }

}
