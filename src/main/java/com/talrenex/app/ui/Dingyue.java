/*
 * Lets the user choose which news columns appear, in a drag list split into a selected group and
 * an unselected group. initData builds that list from the column names in StaticVariable.partList
 * and the order saved in the CATEGORY preferences, and fills the shared StaticVariable.xzList with
 * the selected names. onDestroy writes xzList back as the saved string only when it holds at least
 * 6 names, and the Back key leaves the screen only under that same condition.
 */
package com.talrenex.app.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.app.cqcb.activity.R;
import com.talrenex.app.adapter.DragListViewAdapter;
import com.talrenex.app.bean.Part;
import com.talrenex.app.common.SharePreNames;
import com.talrenex.app.common.StaticVariable;
import com.talrenex.app.common.UIHelper;
import com.talrenex.app.widget.DragListView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class Dingyue extends BaseActivity {
    /**
     * Group header labels shared with the adapter. They are cleared and refilled in initData so
     * that each launch starts with exactly two.
     */
    public static List<String> groupKey = new ArrayList<String>();
    private static List<String> list = null;
    private DragListViewAdapter adapter = null;
    private SharedPreferences category;
    private List<String> navList = new ArrayList<String>();
    private List<String> moreList = new ArrayList<String>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.drag_list_activity, R.drawable.titlebar_bg);
        setTitleBar(R.drawable.back_selector, "", null);
        setTitle("自定义栏目");

        category = getSharedPreferences(SharePreNames.CATEGORY, MODE_PRIVATE);

        initData();
        DragListView dragListView = (DragListView) this.findViewById(R.id.drag_list);
        adapter = new DragListViewAdapter(this, list, groupKey);
        dragListView.setAdapter(adapter);
    }

    /**
     * Builds the adapter list: header "已选择", the selected names, header "未选择", then the unselected
     * names. An empty saved string selects every part in partList order and leaves the unselected
     * group empty.
     */
    public void initData() {
        list = new ArrayList<String>();
        groupKey.clear();
        groupKey.add("已选择");
        groupKey.add("未选择");

        // Entries are saved as pid-name followed by a comma. "3-A,5-B," splits into ["3-A", "5-B"]
        // because split drops trailing empty strings, and the text after the first '-' is compared
        // with each Part name.
        String str = category.getString("list", "");
        String[] strs = str.split(",");

        StaticVariable.xzList.clear();

        if (str == null || str.equals("")) {
            for (Part part : StaticVariable.partList.getPartlist()) {
                navList.add(part.getName());
                StaticVariable.xzList.add(part.getName());
            }
        } else {
            // The selected order follows the saved string, not partList. A saved name that matches
            // no current Part is skipped.
            for (int i = 0; i < strs.length; i++) {
                for (Part part : StaticVariable.partList.getPartlist()) {
                    if (strs[i].split("-")[1].equals(part.getName())) {
                        navList.add(part.getName());
                        StaticVariable.xzList.add(part.getName());
                    }
                }
            }
        }
        list.add("已选择");
        list.addAll(navList);

        if (!(str == null || str.equals(""))) {
            // Each part matched by no saved entry goes to the unselected group, in partList order.
            for (Part part : StaticVariable.partList.getPartlist()) {
                boolean ischoose = false;
                for (int i = 0; i < strs.length; i++) {
                    if (strs[i].split("-")[1].equals(part.getName())) {
                        navList.add(part.getName());
                        ischoose = true;
                    }
                }
                if (!ischoose) {
                    moreList.add(part.getName());
                }
            }
        }
        list.add("未选择");
        list.addAll(moreList);

    }

    @Override
    public boolean onKeyDown(int keycode, KeyEvent event) {
        boolean return_value = false;
        // Back with 6 or more selected finishes, and onDestroy then saves; with fewer, the toast
        // shows and the screen stays.
        if (keycode == KeyEvent.KEYCODE_BACK) {
            if (StaticVariable.xzList.size() >= 6) finish();
            else UIHelper.ToastMessage(Dingyue.this, R.string.category_err, Toast.LENGTH_SHORT);
            return_value = true;
        }
        return return_value;
    }

    @Override
    protected void onDestroy() {
        // Saves only when at least 6 names are selected. Names are written in xzList order, each
        // mapped back to its Part as pid-name followed by a comma, and a name that matches no Part
        // is left out.
        if (StaticVariable.xzList.size() >= 6) {
            StaticVariable.ischoose = true;
            SharedPreferences.Editor editor = category.edit();
            String temp = "";
            for (String str : StaticVariable.xzList) {
                for (Part part : StaticVariable.partList.getPartlist()) {
                    if (str.equals(part.getName())) {
                        temp += part.getPid() + "-" + part.getName() + ",";
                    }
                }
            }
            editor.putString("list", temp);
            editor.commit();
            UIHelper.ToastMessage(getApplicationContext(), R.string.category_success, Toast.LENGTH_SHORT);
            finish();
        } else {
            UIHelper.ToastMessage(Dingyue.this, R.string.category_err, Toast.LENGTH_SHORT);
        }
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void HandleTitleBarEvent(int buttonId) {
        // Only id 0 is handled. It closes the screen, and the 6-name rule is applied by onDestroy.
        switch (buttonId) {
            case 0:
                finish();
                overridePendingTransition(R.anim.none, R.anim.push_right_out);
                break;
        }
    }
}
