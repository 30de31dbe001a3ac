/*
 * Backs a drag-to-reorder list that mixes header rows with selectable items. Header rows use their
 * own layout and are disabled, and the dragged row is drawn invisible so the gap follows the
 * finger. Calls run as drag, then move for each change of position, then drop, which clears the
 * gap and rebuilds the selected set from the current order.
 */
package com.talrenex.app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.app.cqcb.activity.R;
import com.talrenex.app.common.StaticVariable;

import java.util.List;

/**
 * One list of group headers (the groupKey entries) and the items under them. DragListView moves
 * items with move() and calls drop() when the finger lifts; the items between the first two
 * groupKey entries ("已选择" and "未选择") then become StaticVariable.xzList.
 */
public class DragListViewAdapter extends ArrayAdapter<String> {

	private List<String> items;
	private List<String> groupKey;
	// The row being dragged is left blank in the list.
	private int hidePosition = -1;

	public DragListViewAdapter(Context context, List<String> items, List<String> groupKey) {
		// The same list is handed to ArrayAdapter, so the changes move makes to items are what
		// getItem and getCount see.
		super(context, 0, items);
		this.items = items;
		this.groupKey = groupKey;
	}

	@Override
	public boolean isEnabled(int position) {
		// A row counts as a header when its text equals a groupKey entry, so an item with a
		// header's text is treated as a header too.
		return !groupKey.contains(getItem(position));
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		String item = getItem(position);
		View view = LayoutInflater.from(getContext()).inflate(
				isEnabled(position) ? R.layout.drag_list_item : R.layout.drag_list_item_tag, null);
		((TextView) view.findViewById(R.id.drag_list_item_text)).setText(item);
		if (position == hidePosition)
			view.setVisibility(View.INVISIBLE);
		return view;
	}

	/** Moves the item at from to to and keeps it blank there while it is dragged. */
	public void move(int from, int to) {
		// remove shifts later items left before add inserts, so the item ends exactly at to; e.g.
		// moving from 1 to 3 in [H, A, B, C] gives [H, B, C, A].
		items.add(to, items.remove(from));
		hidePosition = to;
		notifyDataSetChanged();
	}

	public void drop() {
		hidePosition = -1;
		StaticVariable.xzList.clear();
		// The copy takes the items strictly between the two headers, e.g. [已选择, A, B, 未选择, C]
		// gives A and B; the second header must be present and after the first, or subList throws.
		StaticVariable.xzList.addAll(items.subList(items.indexOf(groupKey.get(0)) + 1,
				items.indexOf(groupKey.get(1))));
		notifyDataSetChanged();
	}

	public void drag(int position) {
		hidePosition = position;
		notifyDataSetChanged();
	}
}
