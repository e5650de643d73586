/*
 * A pull starts only when ACTION_DOWN lands with the list scrolled fully up; a move past
 * PULL_THRESHOLD shows the release prompt, and a release past it sets refreshing and calls the
 * listener once until stopRefresh. The footer's state and visibility gate loadMore, which is
 * reached by tapping the footer or by the list coming to rest with its last row shown; state 3
 * blocks repeats until the caller sets 1 or 2.
 */
package com.dalrozo.vj.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.dalrozo.vj.utils.ResourceUtil;

/**
 * A list with a pull-to-refresh header row and a load-more footer that is not a list item.
 */
public class PullListView extends ListView implements AbsListView.OnScrollListener {

	public interface OnRefreshListener {
		void onRefresh();
	}

	public interface OnGetMoreListener {
		void onLoadMore();
	}

	/** How far, in pixels, the list must be pulled down at its top before a release refreshes. */
	static final int PULL_THRESHOLD = 80;

	private final TextView headerText;
	private final TextView footerText;
	private OnRefreshListener refreshListener;
	private OnGetMoreListener moreListener;
	/**
	 * -1 means no pull is tracked; 0 or more is the Y of the ACTION_DOWN that started one.
	 */
	private float downY = -1;
	private boolean refreshing;
	private int footerState = 1;

	public PullListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater inflater = LayoutInflater.from(context);
		View header = inflater.inflate(ResourceUtil.getLayoutId(context, "vj_list_header"), this, false);
		headerText = (TextView) header.findViewById(ResourceUtil.getViewId(context, "pull_text"));
		headerText.setVisibility(View.GONE);
		// Passing false keeps the header out of item clicks, and the header shifts adapter
		// positions by one, e.g. task row r is clicked at position r + 1.
		addHeaderView(header, null, false);
		View footer = inflater.inflate(ResourceUtil.getLayoutId(context, "vj_list_footer"), this, false);
		footerText = (TextView) footer.findViewById(ResourceUtil.getViewId(context, "footer_text"));
		footer.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				loadMore();
			}
		});
		addFooterView(footer, null, false);
		setFooterState(1);
		setOnScrollListener(this);
	}

	public void setOnRefreshListener(OnRefreshListener listener) {
		refreshListener = listener;
	}

	public void setOnGetMoreListener(OnGetMoreListener listener) {
		moreListener = listener;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// the hidden header row is 0 tall and not selectable, so setSelection(0) puts the first task row on top
			downY = getFirstVisiblePosition() <= getHeaderViewsCount()
					&& (getChildCount() == 0 || getChildAt(0).getTop() >= 0) ? ev.getY() : -1;
			break;
		case MotionEvent.ACTION_MOVE:
			// e.g. a pull that starts at y 100 shows the prompt at 181 but not at 180.
			if (!refreshing && downY >= 0 && ev.getY() - downY > PULL_THRESHOLD) {
				headerText.setText("松开刷新");
				headerText.setVisibility(View.VISIBLE);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// CANCEL never refreshes even past the threshold; it only hides the prompt when no
			// refresh runs.
			if (!refreshing && downY >= 0 && ev.getY() - downY > PULL_THRESHOLD
					&& ev.getAction() == MotionEvent.ACTION_UP) {
				refreshing = true;
				headerText.setText("正在刷新…");
				if (refreshListener != null) {
					refreshListener.onRefresh();
				}
			} else if (!refreshing) {
				headerText.setVisibility(View.GONE);
			}
			downY = -1;
			break;
		default:
			break;
		}
		// super gets every event, so the list still scrolls during a pull.
		return super.onTouchEvent(ev);
	}

	public void stopRefresh() {
		refreshing = false;
		headerText.setVisibility(View.GONE);
	}

	/**
	 * 1 is idle ("load more"), 2 failed ("tap to retry"); 3 is set here while a load runs. Shows
	 * the footer again after removeFooter.
	 */
	public void setFooterState(int state) {
		footerState = state;
		footerText.setVisibility(View.VISIBLE);
		footerText.setText(state == 2 ? "加载失败，点击重试" : state == 3 ? "正在加载…" : "加载更多");
	}

	/**
	 * Hides the footer until the next setFooterState.
	 */
	public void removeFooter() {
		footerText.setVisibility(View.GONE);
	}

	void loadMore() {
		// A hidden footer after removeFooter, a load already running in state 3, or no listener
		// make this a no-op.
		if (footerText.getVisibility() == View.VISIBLE && footerState != 3 && moreListener != null) {
			setFooterState(3);
			moreListener.onLoadMore();
		}
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {
		// With a header or footer added, getCount includes both, so the last position is the
		// footer row and this fires when the footer is on screen at rest.
		if (scrollState == SCROLL_STATE_IDLE && getLastVisiblePosition() == getCount() - 1) {
			loadMore();
		}
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
	}
}
