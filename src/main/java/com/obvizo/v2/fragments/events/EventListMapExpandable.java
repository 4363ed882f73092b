/*
 * Shows a section's events as an expandable list, grouped by date, and feeds the same events to a
 * map through a listener. onCreateView reads the expand settings and margins, builds the list
 * inside a PullToRefreshLayout and requests the first page from DataManager. Each answer rebuilds
 * or extends mListItems, drops ended events, sorts them and regroups the adapter. It then opens
 * groups according to the start mode and passes the list to the map. Group clicks follow the
 * section's expandable mode, and group 0 is never opened or closed by the bulk helper. Refreshes
 * fill a [GEOLOC] placeholder in the content URL with the last known location.
 */
package com.obvizo.v2.fragments.events;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.activities.EventDetailMapActivity;
import com.obvizo.v2.adapters.EventsListMapExpandableAdapter;
import com.obvizo.v2.adapters.GoneFishingAdapter;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.data.GBGeolocManager;
import com.obvizo.v2.data.IDataManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;
import com.obvizo.v2.data.stats.StatsManager;
import com.obvizo.v2.fragments.SimpleMulticatListFragment;
import com.obvizo.v2.fragments.SimpleNavbarPagerFragment;
import com.obvizo.v2.models.GBEvent;
import com.obvizo.v2.utils.GBLog;
import com.obvizo.v2.utils.Utils;
import com.obvizo.v2.views.PullToRefreshLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;

public class EventListMapExpandable extends SimpleMulticatListFragment {

    private static final String TAG = EventListClassic.class.getSimpleName();
    private ExpandableListView eventsList;
    private PullToRefreshLayout pullLayout;
    private EventsListMapExpandableAdapter adapter;
    private ArrayList<GBEvent> mListItems = new ArrayList<GBEvent>(0);
    /**
     * Only the three-argument constructor sets this field, so after a restore through the empty
     * constructor it is null and the map is not updated.
     */
    private EventListMapPagerFragment.MapsListListener mListener;
    /**
     * Decides what a group click does in manageOnGroupClick.
     */
    private SettingsConstants.ExpandableMode mExpandableMode;
    /**
     * Decides which groups are open after each answer.
     */
    private SettingsConstants.StartExpandableMode mStartExpandableMode;

    /**
     * Empty constructor for lazy restoring at re-begin after its destruction
     */
    public EventListMapExpandable() {
        super();
    }

    public EventListMapExpandable(String pSectionId, int pSubsectionIndex, EventListMapPagerFragment.MapsListListener pMapsListListener) {
        super(pSectionId, pSubsectionIndex);
        mListener = pMapsListListener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = super.onCreateView(inflater, container, savedInstanceState);
        // Add the content layout
        inflater.inflate(R.layout.common_list_fragment, getContentView(), true);

        mStartExpandableMode = Settings.getGbsettingsSectionsStartexpandablemode(mSectionId);
        mExpandableMode = Settings.getGbsettingsSectionsExpandablemode(mSectionId);

        // Get layout settings
        int marginLeft = Settings.getGbsettingsSectionsMarginLeft(mSectionId, true);
        int marginTop = Settings.getGbsettingsSectionsMarginTop(mSectionId, true);
        int marginRight = Settings.getGbsettingsSectionsMarginRight(mSectionId, true);
        int marginBottom = Settings.getGbsettingsSectionsMarginBottom(mSectionId, true);

        View underNavBarRef = mFirstCell;

        pullLayout = (PullToRefreshLayout) v.findViewById(R.id.items_list);
        eventsList = (ExpandableListView) pullLayout.initUI(getActivity(), this, PullToRefreshLayout.AbsListViewType.EXPANDABLE_LISTVIEW, marginTop, marginBottom, mUnderNavbar, underNavBarRef, mCategoryTemplate, mSectionId, (SimpleNavbarPagerFragment) getParentFragment(), this);
        // A null indicator removes the default expand arrow from group rows.
        eventsList.setGroupIndicator(null);
        RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) eventsList.getLayoutParams();
        lp.setMargins(marginLeft, 0, marginRight, 0);
        eventsList.setPadding(0, marginTop, 0, marginBottom);

        adapter = new EventsListMapExpandableAdapter(this, getActivity(), mSectionId);
        eventsList.setAdapter(adapter);

        eventsList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {

            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
                manageOnGroupClick(parent, groupPosition, false);
                // Returning true consumes the click, so the list's own expand and collapse does
                // not also run on top of manageOnGroupClick.
                return true;
            }
        });
        eventsList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
                Intent intent = new Intent(getActivity(), EventDetailMapActivity.class);
                ArrayList<GBEvent> eventClicked = new ArrayList<GBEvent>(1);
                // Only the tapped event is sent, so the detail map screen gets a one-item list
                // rather than the whole section.
                eventClicked.add(adapter.getGbeventWithGroupAndChildPositions(groupPosition, childPosition));
                intent.putParcelableArrayListExtra("items", eventClicked);
                intent.putExtra("sectionIndex", mSectionId);
                Activity activity = getActivity();
                // Started through the fragment, so any result comes back to this fragment with
                // request code 555.
                startActivityForResult(intent, 555);
                activity.overridePendingTransition(R.anim.swipe_in_right_to_left, R.anim.swipe_out_right_to_left);
                return true;
            }
        });

        GBLog.d(TAG, "mSubsectionIndex = " + mSubsectionIndex);

        // The DataManager answers through itemsRetrieved() and itemsNotRetrieved()
        DataManager.instance().getItems(this, mSectionId, mSubsectionIndex, true);
        return v;
    }

    @Override
    public void itemsNotRetrieved() {
        // On failure only the active indicator is hidden and the loaded items stay as they are.
        if (pullLayout.isPtrRefreshed())
            pullLayout.hidePullToRefresh(false);
        else if (pullLayout.isRtlmRefreshed())
            pullLayout.hideReleaseToLoadMore();

        // Once the app is deactivated, setNoMore stops further page loads and processGoneFishing
        // takes over the list.
        if (DataManager.instance().isAppDeactivate()) {
            pullLayout.setNoMore(true);
            processGoneFishing(eventsList);
        }
    }

    @Override
    public void itemsRetrieved(IDataManager.ItemsContainer container) {
        // A previous deactivation left the gone-fishing adapter in place; the events adapter is
        // restored first.
        if (eventsList.getExpandableListAdapter() instanceof GoneFishingAdapter)
            eventsList.setAdapter(adapter);
        // A pull-to-refresh replaces the items, a load-more appends to them, and any other answer,
        // such as the first load, also replaces them.
        if (pullLayout.isPtrRefreshed()) {
            pullLayout.hidePullToRefresh(true);
            getmListItems().clear();
        }
        else if (pullLayout.isRtlmRefreshed()) {
            pullLayout.hideReleaseToLoadMore();
        }
        else
            getmListItems().clear();

        mNextPage = container.nextPage;
        // A null next page marks the end and switches load-more off; onRefreshRTLM relies on
        // mNextPage being set when it runs.
        pullLayout.setNoMore(mNextPage == null);

        // The raw double cast lets the container's items be added as events; nothing here checks
        // each element's type.
        getmListItems().addAll((Collection<? extends GBEvent>) (Collection) container.items);
        removeOldEvents();
        Collections.sort(getmListItems());

        // Called before notifyDataSetChanged so the adapter regroups the newly sorted and filtered
        // list before it redraws.
        adapter.refreshDateGroups();
        ((BaseAdapter) eventsList.getAdapter()).notifyDataSetChanged();
        // Expansion is applied only when events remain, and always after the regrouping above so
        // the group indexes match.
        if (getmListItems().size() != 0) {
            switch (mStartExpandableMode) {
                case NONE_OPENED:
                    openOrCloseAllGroups(false);
                    break;
                case ALL_OPENED:
                    openOrCloseAllGroups(true);
                    break;
                // only group 1 opened
                default:
                    openOrCloseAllGroups(false);
                    eventsList.expandGroup(1);
                    break;
            }
        }
        // The map receives the same filtered and sorted list that the rows show.
        if (mListener != null)
            mListener.refreshMapPlaces(mListItems, mSubsectionIndex);
    }

    private void removeOldEvents() {

        int itemsSize = getmListItems().size();
        // Walks from the end so that remove(i) only shifts entries that have already been checked.
        for (int i = itemsSize - 1; i >= 0; i--) {
            GBEvent evt = getmListItems().get(i);
            // Old event
            Date now = new Date();
            // An event is dropped only when both its start and its end lie before now; one that
            // started yesterday and ends tomorrow stays.
            if (evt.getDateObject(evt.getDate()).before(now) && evt.getDateObject(evt.getEndDate()).before(now))
                getmListItems().remove(i);
        }
    }

    public ArrayList<GBEvent> getmListItems() {
        return mListItems;
    }

    /**
     * Works on groups 1 to getGroupCount() - 1; with 4 groups it touches groups 1, 2 and 3.
     */
    private void openOrCloseAllGroups(boolean doOpen) {
        // group 0 is left untouched
        for (int i = 1; i < adapter.getGroupCount(); i++) {
            if (doOpen)
                eventsList.expandGroup(i);
            else
                eventsList.collapseGroup(i);
        }
    }

    /**
     * When forbideClose is true, an expanded group is treated as a click to open; the click
     * listener always passes false.
     */
    private void manageOnGroupClick(ExpandableListView parent, int groupPosition, boolean forbideClose) {

        if (parent.isGroupExpanded(groupPosition) && !forbideClose) { // close
            // In this mode, closing any group collapses every group from 1 upward, so clicking an
            // open group 0 leaves it open.
            if (mExpandableMode == SettingsConstants.ExpandableMode.OPENING_ONE_OPENS_ALL)
                openOrCloseAllGroups(false);
            else
                parent.collapseGroup(groupPosition);
        }
        else { // open
            if (mExpandableMode == SettingsConstants.ExpandableMode.OPENING_ONE_OPENS_ALL)
                openOrCloseAllGroups(true);
            else if (mExpandableMode == SettingsConstants.ExpandableMode.OPENING_ONE_CLOSE_OTHERS) {
                // Collapses the other groups first, then opens the clicked one, so only that group
                // stays open apart from group 0.
                openOrCloseAllGroups(false);
                parent.expandGroup(groupPosition);
            }
            else
                parent.expandGroup(groupPosition);
        }

    }

    @Override
    public void onRefreshPTR() {
        // Logs the refresh under the section title before reloading with geolocation allowed.
        StatsManager.getInstance().trackEvent("Section", "Refreshed", Settings.getGbsettingsSectionsTitle(mSectionId));
        getMapItems(true);
    }

    @Override
    public void onRefreshRTLM() {
        // Next Page recovery
        String url;

        Location loc = GBGeolocManager.getInstance().getLastLocation();
        if (loc != null) {
            // The placeholder becomes "latitude,longitude", for example 48.85 and 2.35 give
            // "48.85,2.35"; without a location it is simply removed.
            url = mNextPage.replace("[GEOLOC]", loc.getLatitude() + "," + loc.getLongitude());
        }
        else {
            url = mNextPage.replace("[GEOLOC]", "");
        }

        DataManager.instance().getItems(this, url, mSectionId, mSubsectionIndex, false, true, true);
    }

    private void getMapItems(boolean pUseGeoloc) {
        String url;
        // An index of -1 means the section itself, so the section URL is used instead of a
        // subsection URL.
        if (mSubsectionIndex == -1)
            url = Settings.getGbsettingsSectionsContentUrl(mSectionId);
        else
            url = Settings.getGbsettingsSectionsSubsectionsContentUrl(mSectionId, mSubsectionIndex);

        // An invalid URL sends no request at all.
        if (Utils.isStringValid(url)) {
            // Geolocated loading is chosen only when the URL has the placeholder and the caller
            // allows it; otherwise the placeholder is removed, and a URL without one goes through
            // the plain request.
            if (hasGeolocPattern(url) && pUseGeoloc)
                getItemsWithGeoloc(url);
            else if (hasGeolocPattern(url))
                getItemsWithoutGeoloc(url);
            else
                DataManager.instance().getItems(this, mSectionId, mSubsectionIndex, true);
        }
    }

    private void getItemsWithGeoloc(String url) {
        DataManager.instance().getItemsByGeoloc(this, url, mSectionId, mSubsectionIndex, true, false, true);
    }

    private void getItemsWithoutGeoloc(String url) {
        DataManager.instance().getItems(this, url.replace("[GEOLOC]", ""), mSectionId, mSubsectionIndex, true, false, true);
    }

    private boolean hasGeolocPattern(String url) {
        return (url.contains("[GEOLOC]"));
    }
}
