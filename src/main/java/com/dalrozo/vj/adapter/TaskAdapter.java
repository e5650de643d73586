/*
 * Feeds the wall's list from two lists laid end to end: positions below the CPA count map to CPA
 * rows, the rest to share rows shifted by that count, and a null list counts as empty. Row buttons
 * act on the wall directly: the more bar either lifts the first page limit or loads the next ad
 * page, and a share button stores the task on the wall and opens its bottom bar with only the
 * channels the task allows.
 */
package com.dalrozo.vj.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalrozo.vj.activity.QdiActivity;
import com.dalrozo.vj.model.CpaTaskData;
import com.dalrozo.vj.model.TaskData;
import com.dalrozo.vj.net.ImageLoader;
import com.dalrozo.vj.utils.ResourceUtil;

import java.util.ArrayList;

/**
 * The wall's rows: CPA tasks first, then share tasks. The last CPA row carries the "more" bar
 * while showAds holds. Row clicks stay with the wall's item listener.
 */
public class TaskAdapter extends BaseAdapter {
	/**
	 * The context passed in must be the QdiActivity itself; the constructor casts it.
	 */
	private final QdiActivity wall;
	private ArrayList<TaskData> tasks;
	private ArrayList<CpaTaskData> cpaTasks;
	/**
	 * Set by the wall; while false the more bar is hidden on every row.
	 */
	public boolean showAds;

	public TaskAdapter(Context context, ArrayList<TaskData> tasks) {
		this.wall = (QdiActivity) context;
		this.tasks = tasks;
	}

	public ArrayList<TaskData> getTasks() {
		return tasks;
	}

	public void setTasks(ArrayList<TaskData> tasks) {
		this.tasks = tasks;
	}

	public ArrayList<CpaTaskData> getCpaTasks() {
		return cpaTasks;
	}

	public void setCpaTasks(ArrayList<CpaTaskData> cpaTasks) {
		this.cpaTasks = cpaTasks;
	}

	/**
	 * Null reads as zero, so counting and position mapping work before any CPA list is set.
	 */
	private int cpaCount() {
		return cpaTasks == null ? 0 : cpaTasks.size();
	}

	@Override
	public int getCount() {
		// Example: 3 CPA tasks and 5 share tasks give 8 rows, and position 4 is share task 1.
		return cpaCount() + (tasks == null ? 0 : tasks.size());
	}

	@Override
	public Object getItem(int position) {
		return position < cpaCount() ? cpaTasks.get(position) : tasks.get(position - cpaCount());
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getViewTypeCount() {
		// Two types stop the list from recycling a CPA row into a share position or the reverse.
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		// Type 0 is a CPA row and type 1 a share row, split at the same bound as getItem.
		return position < cpaCount() ? 0 : 1;
	}

	private View inflate(String layout, View convertView, ViewGroup parent) {
		// A recycled view is reused as it is, so getView must set every field on each call.
		return convertView != null ? convertView : LayoutInflater.from(wall).inflate(ResourceUtil.getLayoutId(wall, layout),
				parent, false);
	}

	private TextView text(View row, String id, String value) {
		TextView view = (TextView) row.findViewById(ResourceUtil.getViewId(wall, id));
		view.setText(value);
		return view;
	}

	private void icon(View row, String url) {
		ImageLoader.display((ImageView) row.findViewById(ResourceUtil.getViewId(wall, "item_icon")), url, wall);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (position < cpaCount()) {
			CpaTaskData task = cpaTasks.get(position);
			View row = inflate("vj_item_cpa", convertView, parent);
			icon(row, task.getIconUrl());
			text(row, "item_name", task.getTaskName());
			// Pipes in the summary are shown as spaces.
			text(row, "item_summary", task.getSummary().replace('|', ' '));
			text(row, "item_reward", "+" + task.getReward());
			text(row, "item_unit", QdiActivity.rewardUnit);
			TextView more = (TextView) row.findViewById(ResourceUtil.getViewId(wall, "item_more"));
			// Only the last CPA row shows the bar, e.g. position 2 of 3 CPA tasks; every other row
			// sets GONE so a recycled row drops it.
			more.setVisibility(showAds && position == cpaCount() - 1 ? View.VISIBLE : View.GONE);
			more.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// The first press while the first page is limited only lifts the limit and
					// rebuilds the list; later presses load ads only when isDownloadAdNextPage is
					// 1, raising adPage before the load.
					if (wall.limitFirstPage) {
						wall.limitFirstPage = false;
						wall.updateList();
					} else if (wall.isDownloadAdNextPage == 1) {
						wall.adPage++;
						wall.loadMoreNativeAds(wall);
					}
				}
			});
			return row;
		}
		// Final so the click listener below keeps this row's own task.
		final TaskData task = tasks.get(position - cpaCount());
		View row = inflate("vj_item_task", convertView, parent);
		icon(row, task.getIconUrl());
		text(row, "item_title", task.getTitle());
		text(row, "item_share", "分享").setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				// The bottom bar's buttons act on currentTask, so it is set before the bar is
				// shown.
				wall.currentTask = task;
				wall.friendLayout.setVisibility(task.canShareFriend() ? View.VISIBLE : View.GONE);
				wall.wallLayout.setVisibility(task.canShareWall() ? View.VISIBLE : View.GONE);
				wall.sinaWeiboLayout.setVisibility(task.canShareWeibo() ? View.VISIBLE : View.GONE);
				wall.bottomLayout.setVisibility(View.VISIBLE);
			}
		});
		return row;
	}
}
