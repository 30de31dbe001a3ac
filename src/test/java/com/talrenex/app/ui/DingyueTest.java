/*
 * Drives the column-choosing screen end to end: it starts Main, opens the settings screen, opens
 * Dingyue from it, reorders rows with simulated drags on their handles, and presses back to save.
 * Main is then paused and resumed. The test checks that Main rebuilds its reading tabs in the
 * saved order, and that a column's list survives a trip to an article and back. A choice of fewer
 * than six columns must be refused, and the saved preference must stay as it was. Every helper
 * idles the main looper after acting, so queued UI work is done before the next assertion reads
 * the views.
 */
package com.talrenex.app.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.AppTestBase;
import com.talrenex.app.common.StaticVariable;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** 自定义栏目: columns dragged in Dingyue are the ones Main's 悦读 tab shows. */
@Config(qualifiers = "w360dp-h800dp")
public class DingyueTest extends AppTestBase {

	/**
	 * Runs even when the test fails, so a later test's Main does not see a column change left
	 * pending by this one.
	 */
	@After
	public void forget() {
		StaticVariable.ischoose = false;
	}

	@Test
	public void draggedColumnsShowInMainInTheirOrder() {
		ActivityController<Main> ctl = SoftSetupTest.startMain();
		Main main = ctl.get();
		RadioGroup tabs = main.findViewById(R.id.radiogroup);
		waitFor(() -> tabs.getChildCount() == 8);
		SoftSetup setup = SoftSetupTest.open(main, R.id.leftButton);
		ActivityController<Dingyue> c = open(setup);
		Dingyue dingyue = c.get();
		ListView list = dingyue.findViewById(R.id.drag_list);
		// The list mixes two header rows with the columns: rows between 已选择 and 未选择 are the chosen
		// columns, eight at the start.
		assertEquals("[已选择, 要闻, 财经, 体育, 文化, 科技, 健康, 美食, 旅游, 未选择]", texts(list).toString());
		// Rows are 0 已选择, 1 要闻 … 6 健康, 7 美食, 8 旅游, 9 未选择. The first drag puts 旅游 below the 未选择
		// header and the second puts 美食 below it, leaving six chosen. The third lifts 健康 from row
		// 6 to row 1, ahead of 要闻.
		drag(list, 8, 9);
		drag(list, 7, 8);
		drag(list, 6, 1);
		assertEquals("[已选择, 健康, 要闻, 财经, 体育, 文化, 科技, 未选择, 美食, 旅游]", texts(list).toString());
		// With six chosen, back saves the columns and finishes the screen.
		closes(c, () -> back(dingyue));
		assertEquals("栏目保存成功", ShadowToast.getTextOfLatestToast());

		// The resume makes Main reread the saved columns; the tab count falls from 8 to 6 once it
		// has done so.
		ctl.pause().resume();
		waitFor(() -> tabs.getChildCount() == 6);
		assertEquals("[健康, 要闻, 财经, 体育, 文化, 科技]", texts(tabs).toString());
		main.findViewById(R.id.main_footer_yuedu).performClick();
		// The first tab is now 健康, so the pager opens on that column's articles.
		waitFor(() -> shows(main.findViewById(R.id.yuedu_pager), "冬季流感高发 专家提醒注意防护"));
		tabs.getChildAt(1).performClick();
		waitFor(() -> shows(main.findViewById(R.id.yuedu_pager), "市政府常务会议部署冬季重点工作"));
		// An article of the third column, then back: that column and its list stay.
		ViewPager pager = main.findViewById(R.id.yuedu_pager);
		tabs.getChildAt(2).performClick();
		ListView column = MainTest.column(pager, tabs.getChildAt(2));
		waitFor(() -> column.getCount() > 3);
		// The page index and row count are taken before the article opens and compared after the
		// resume, to show neither the pager nor this column's list was rebuilt.
		int item = pager.getCurrentItem(), rows = column.getCount();
		MainTest.opensArticle(main, MainTest.tap(column, 2, R.id.yuedu_title));
		ctl.pause().resume();
		MainTest.idle(500);
		assertEquals(item, pager.getCurrentItem());
		// The very same ListView instance, not just an equal one.
		assertSame(column, MainTest.column(pager, tabs.getChildAt(2)));
		assertEquals(rows, column.getCount());

		// Fewer than 6: the toast, the screen stays with the choice, and the saved list stays.
		Dingyue fewer = open(setup).get();
		list = fewer.findViewById(R.id.drag_list);
		assertEquals("[已选择, 健康, 要闻, 财经, 体育, 文化, 科技, 未选择, 美食, 旅游]", texts(list).toString());
		// 科技 at row 6 goes over the 未选择 header at row 7 and lands below it, leaving five chosen.
		drag(list, 6, 7);
		back(fewer);
		assertEquals("请至少选择6个栏目", ShadowToast.getTextOfLatestToast());
		assertFalse(fewer.isFinishing());
		assertEquals("[已选择, 健康, 要闻, 财经, 体育, 文化, 未选择, 科技, 美食, 旅游]", texts(list).toString());
		// The preference still holds the last accepted order as id-name pairs, each followed by a
		// comma; the refused five-column choice was never written.
		assertEquals("16-健康,11-要闻,12-财经,13-体育,14-文化,15-科技,",
				main.getSharedPreferences("category", 0).getString("list", ""));
	}

	/**
	 * Builds Dingyue from the Intent the settings row actually started, so its extras match a real
	 * launch; setup runs create through resume.
	 */
	private static ActivityController<Dingyue> open(SoftSetup setup) {
		setup.findViewById(R.id.dingyue_relative).performClick();
		return Robolectric.buildActivity(Dingyue.class, shadowOf(setup).getNextStartedActivity()).setup();
	}

	/**
	 * Idles first so pending adapter changes are laid out. Only the children on screen are read.
	 */
	private static List<String> texts(ViewGroup g) {
		shadowOf(Looper.getMainLooper()).idle();
		List<String> out = new ArrayList<>();
		for (int i = 0; i < g.getChildCount(); i++) {
			// Drag rows carry a text view; other children, such as header rows or the RadioButtons
			// of a tab group, are cast to TextView themselves.
			View t = g.getChildAt(i).findViewById(R.id.drag_list_item_text);
			out.add(((TextView) (t == null ? g.getChildAt(i) : t)).getText().toString());
		}
		return out;
	}

	/**
	 * Depth-first search for a TextView with exactly this text. isShown also requires every
	 * ancestor to be visible, so text inside a GONE or INVISIBLE subtree does not count.
	 */
	private static boolean shows(View v, String text) {
		if (v instanceof TextView t && v.isShown() && text.contentEquals(t.getText()))
			return true;
		if (v instanceof ViewGroup g)
			for (int i = 0; i < g.getChildCount(); i++)
				if (shows(g.getChildAt(i), text))
					return true;
		return false;
	}

	/** Picks the row at from up by its handle and lets it go over the row at to. */
	private static void drag(ListView list, int from, int to) {
		// getChildAt takes an index among visible children, so from and to must be rows already on
		// screen.
		View row = list.getChildAt(from);
		View handle = row.findViewById(R.id.drag_list_item_image);
		// The press lands on the centre of the handle image, so the list treats it as a drag; each
		// y is the centre of its row.
		float x = handle.getLeft() + handle.getWidth() / 2f;
		View over = list.getChildAt(to);
		// One DOWN on the source row, a single MOVE to the target row's centre, then UP there,
		// with no steps in between.
		touch(list, MotionEvent.ACTION_DOWN, x, row.getTop() + row.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_MOVE, x, over.getTop() + over.getHeight() / 2f);
		touch(list, MotionEvent.ACTION_UP, x, over.getTop() + over.getHeight() / 2f);
	}

	private static void touch(View v, int action, float x, float y) {
		// Down time and event time are both now. The event comes from a pool, so it is recycled
		// after dispatch. The idle runs whatever the list posted in response.
		long now = SystemClock.uptimeMillis();
		MotionEvent ev = MotionEvent.obtain(now, now, action, x, y, 0);
		v.dispatchTouchEvent(ev);
		ev.recycle();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void back(Dingyue d) {
		// A full press, down then up, so whichever half the screen acts on is delivered; the idle
		// then lets any toast or finish take effect.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		shadowOf(Looper.getMainLooper()).idle();
	}
}
