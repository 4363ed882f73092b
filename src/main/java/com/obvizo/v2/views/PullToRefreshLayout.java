package com.obvizo.v2.views;

import android.app.Activity;
import android.content.Context;
import android.support.v4.app.Fragment;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.data.SettingsConstants;
import com.obvizo.v2.fragments.SimpleNavbarPagerFragment;

/**
 * Holds a list (plain or expandable) whose first row is the pull header and whose last row is the
 * load-more footer. Pulling the list down at its top and releasing calls onRefreshPTR; the last row
 * coming into view while more is allowed calls onRefreshRTLM.
 */
public class PullToRefreshLayout extends RelativeLayout {

	public enum AbsListViewType {
		LISTVIEW, EXPANDABLE_LISTVIEW
	}

	/** What the pull layout asks for: a refresh (pull to refresh) or the next page (release to load more). */
	public interface OnRefreshListener {
		public void onRefreshPTR();

		public void onRefreshRTLM();
	}

	/** Distance in dp the list must be pulled down before a release refreshes it. */
	private static final int PULL_DISTANCE_DP = 60;

	private ListView mList;
	private TextView mPullText;
	private TextView mMoreText;
	private OnRefreshListener mListener;
	private boolean mPtrRefreshed;
	private boolean mRtlmRefreshed;
	// No load-more until a first reply says there is a next page.
	private boolean mNoMore = true;
	private float mDownY = -1;
	private boolean mReleaseToRefresh;

	public PullToRefreshLayout(Context context) {
		super(context);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ListView initUI(Activity activity, Fragment fragment, AbsListViewType type, int topMargin, int bottomMargin, View underNavbar, View underNavBarRef, SettingsConstants.CategoryTemplate categoryTemplate, String sectionId, OnRefreshListener listener) {
		return initUI(activity, fragment, type, topMargin, bottomMargin, underNavbar, underNavBarRef, categoryTemplate, sectionId, null, listener);
	}

	/**
	 * Builds the list inside this layout and returns it. underNavBarRef becomes the top of the header row, as
	 * high as underNavbar, so the first cell starts below the navbar the list scrolls under.
	 */
	public ListView initUI(Activity activity, Fragment fragment, AbsListViewType type, int topMargin, int bottomMargin, View underNavbar, View underNavBarRef, SettingsConstants.CategoryTemplate categoryTemplate, String sectionId, SimpleNavbarPagerFragment parent, OnRefreshListener listener) {
		mListener = listener;
		mList = type == AbsListViewType.EXPANDABLE_LISTVIEW ? new PtrExpandableListView(activity) : new PtrListView(activity);
		// Top and bottom margins become the list's padding: rows scroll under them.
		mList.setClipToPadding(false);
		addView(mList, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout header = new LinearLayout(activity);
		header.setOrientation(LinearLayout.VERTICAL);
		if (underNavBarRef != null)
			header.addView(underNavBarRef, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, underNavbar == null ? 0 : underNavbar.getLayoutParams().height));
		mPullText = createStatusText(activity);
		header.addView(mPullText);
		mList.addHeaderView(header);

		LinearLayout footer = new LinearLayout(activity);
		mMoreText = createStatusText(activity);
		mMoreText.setText(R.string.ptr_loading_more);
		footer.addView(mMoreText, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		mList.addFooterView(footer, null, false);

		mList.setOnScrollListener(new AbsListView.OnScrollListener() {

			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// The footer is the last row: once it shows, the next page is asked for.
				if (!mNoMore && !mPtrRefreshed && !mRtlmRefreshed && totalItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount) {
					mRtlmRefreshed = true;
					mListener.onRefreshRTLM();
				}
			}
		});
		return mList;
	}

	private TextView createStatusText(Context context) {
		TextView text = new TextView(context);
		text.setGravity(Gravity.CENTER);
		int padding = Math.round(8 * getResources().getDisplayMetrics().density);
		text.setPadding(0, padding, 0, padding);
		text.setVisibility(View.GONE);
		return text;
	}

	/** Follows every touch on the list: a pull down from its top past PULL_DISTANCE_DP, then a release, refreshes. */
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (mList != null) {
			switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_MOVE:
				if (mDownY < 0 && isAtTop())
					mDownY = ev.getY();
				if (mDownY >= 0 && !mPtrRefreshed && !mRtlmRefreshed) {
					mReleaseToRefresh = ev.getY() - mDownY > PULL_DISTANCE_DP * getResources().getDisplayMetrics().density;
					mPullText.setText(mReleaseToRefresh ? R.string.ptr_release : R.string.ptr_pull);
					mPullText.setVisibility(ev.getY() > mDownY ? View.VISIBLE : View.GONE);
				}
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
				boolean refresh = mReleaseToRefresh && ev.getActionMasked() == MotionEvent.ACTION_UP;
				mDownY = -1;
				mReleaseToRefresh = false;
				if (refresh) {
					mPtrRefreshed = true;
					mPullText.setText(R.string.ptr_loading);
					mPullText.setVisibility(View.VISIBLE);
					mListener.onRefreshPTR();
				}
				else if (!mPtrRefreshed)
					mPullText.setVisibility(View.GONE);
				break;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	private boolean isAtTop() {
		return mList.getFirstVisiblePosition() == 0 && (mList.getChildCount() == 0 || mList.getChildAt(0).getTop() >= mList.getPaddingTop());
	}

	public boolean isPtrRefreshed() {
		return mPtrRefreshed;
	}

	public boolean isRtlmRefreshed() {
		return mRtlmRefreshed;
	}

	/** Ends a pull to refresh; a failed one leaves a notice in the header until the next pull. */
	public void hidePullToRefresh(boolean success) {
		mPtrRefreshed = false;
		mPullText.setText(R.string.ptr_failed);
		mPullText.setVisibility(success ? View.GONE : View.VISIBLE);
	}

	public void hideReleaseToLoadMore() {
		mRtlmRefreshed = false;
	}

	/** With noMore the footer is emptied and the last row no longer loads more. */
	public void setNoMore(boolean noMore) {
		mNoMore = noMore;
		mMoreText.setVisibility(noMore ? View.GONE : View.VISIBLE);
	}

	/** The adapter the fragment set, not the wrapper ListView puts around it for the header and footer rows. */
	private static ListAdapter unwrap(ListAdapter adapter) {
		return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
	}

	private static class PtrListView extends ListView {
		PtrListView(Context context) {
			super(context);
		}

		@Override
		public ListAdapter getAdapter() {
			return unwrap(super.getAdapter());
		}
	}

	private static class PtrExpandableListView extends ExpandableListView {
		PtrExpandableListView(Context context) {
			super(context);
		}

		@Override
		public ListAdapter getAdapter() {
			return unwrap(super.getAdapter());
		}
	}
}
