/*
 * Shows a section's event list pages and a map in one horizontal strip and slides between them:
 * scroll offset 0 shows the list, and an offset of the device width shows the map. A button
 * toggles the two panes with a 300 ms scroll animation and swaps its icon. When the section has
 * more than one subsection, the category band or pager indicator under the navbar is hidden on the
 * map and restored on the list. Point lists delivered through mMapsListListener are cached per
 * subsection, and the map is redrawn from that cache whenever the pager selects a page.
 * onCreateView must run before the toggle, pager and listener code, since it sets the views, width
 * and map fragment they use.
 */
package com.obvizo.v2.fragments.events;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Transformation;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.adapters.EventListMapPagerAdapter;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.data.SettingsConstants;
import com.obvizo.v2.fragments.SimpleNavbarPagerFragment;
import com.obvizo.v2.fragments.map.MapListFragment;
import com.obvizo.v2.models.GBEvent;
import com.obvizo.v2.utils.GBLog;
import com.obvizo.v2.utils.UiUtils;

import java.util.ArrayList;
import java.util.List;

public class EventListMapPagerFragment extends SimpleNavbarPagerFragment {

    private static final String TAG = EventListMapPagerFragment.class.getSimpleName();
    
	/**
	 * Screen width in pixels, read in onCreateView; it is both the map pane's width and the scroll
	 * offset used for every move to the map.
	 */
	private int mDeviceWidth;
	/**
	 * Horizontal strip holding list and map; the toggle methods read its scrollX to tell which
	 * pane is showing, with 0 meaning the list.
	 */
	private LinearLayout mFragmentContainer;
	private ImageButton mMapButton;

	private SettingsConstants.TemplateType mTemplateType;

	private MapListFragment mMapListFragment;

	/**
	 * Latest points per subsection index, filled by mMapsListListener; points sent with index -1
	 * are stored under key 0.
	 */
	private SparseArray<List<GBEvent>> mMapsListItemsBySubsection = new SparseArray<List<GBEvent>>();

	public EventListMapPagerFragment() {
		super();
	}
	
	/**
	 * The template is passed on to the pager adapter; the no-argument constructor leaves it null.
	 */
	public EventListMapPagerFragment(String pSectionId, int pSubsectionIndex, SettingsConstants.TemplateType template) {
		super(pSectionId, pSubsectionIndex);
		mTemplateType = template;
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		GBLog.i(TAG, "onCreateView");
		final View v = super.onCreateView(inflater, container, savedInstanceState);
		inflater.inflate(R.layout.event_list_map_pager_fragment, getContentView(), true);

		mFragmentContainer = (LinearLayout) v.findViewById(R.id.horizontal_scroll_content);
		FrameLayout mapContainer = (FrameLayout) v.findViewById(R.id.map_container);
		mMapButton = (ImageButton) v.findViewById(R.id.map_button);

		mDeviceWidth = getResources().getDisplayMetrics().widthPixels;
		
		mPager = (ViewPager) v.findViewById(R.id.multicat_pager);
		// The adapter builds its pages with the child fragment manager and receives the listener
		// that feeds the map points.
		FragmentStatePagerAdapter adapter = new EventListMapPagerAdapter(getChildFragmentManager(), mSectionId, mTemplateType, mMapsListListener);
		mPager.setAdapter(adapter);

		// Setting the map container to exactly the screen width matches the mDeviceWidth offset
		// used by every scroll to the map.
		mapContainer.setLayoutParams(new LinearLayout.LayoutParams(mDeviceWidth, LinearLayout.LayoutParams.MATCH_PARENT));

		//maps list fragment
		mMapListFragment = new MapListFragment(mSectionId);
		FragmentTransaction ft = getChildFragmentManager().beginTransaction();
		// The tag includes this fragment's hashCode, so each instance adds its map fragment under
		// its own tag.
		ft.add(mapContainer.getId(), mMapListFragment, "map" + hashCode());
		ft.commit();

		// When list display is off for the section, the strip jumps straight to the map and the
		// button gets no image or click handler here.
		if (Settings.getGbsettingsSectionsDisplaylist(mSectionId)) {
			//		Button display options
			boolean displayListFirst = Settings.getGbsettingsSectionsDisplaylistfirst(mSectionId);
			// When the map should be shown first, the view jumps straight to the map and the
			// toggle button, with the list icon, leads to the list.
			if (!displayListFirst) {
				scrollToMapWithoutAnim();
			}
			// Oval with a transparent fill and a border in the section's button colour.
			mMapButton.setBackgroundDrawable(createFieldBackground(getActivity(), Color.TRANSPARENT, Settings.getGbsettingsSectionDetailButtonbackgroundcolor(mSectionId)));
			// The icon names the pane the button leads to: with the list shown first it shows the
			// map point icon.
			setButtonImage(mMapButton, displayListFirst ? R.drawable.maps_point_icon : R.drawable.maps_list_icon);
			mMapButton.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// The icon is switched before the animation starts, while scrollX still shows
					// which pane is being left.
					toggleButtonBackground();
					toggleMapAndList();
				}
			});
		} else {
			scrollToMapWithoutAnim();
		}

		this.initPagerBehaviour();
		return v;
	}

	/**
	 * A nonzero scrollX means the map is being left, so the icon becomes the map point icon that
	 * leads back to it; otherwise it becomes the list icon.
	 */
	private void toggleButtonBackground(){
		int imageResource;

		if (mFragmentContainer.getScrollX() != 0){
			imageResource = R.drawable.maps_point_icon;
		}
		else {
			imageResource = R.drawable.maps_list_icon;
		}

		setButtonImage(mMapButton, imageResource);
	}

	/**
	 * Combines the icon bitmap with the section's button texture bitmap and colour through
	 * UiUtils.createTexturedOrColoredBitmap, and sets the result as the button's image, leaving
	 * its oval background as it is.
	 */
	private void setButtonImage(ImageButton button, int iconResId){
		int bgColor = Settings.getGbsettingsSectionDetailButtonbackgroundcolor(mSectionId);
		String backgroundUrl = Settings.getGbsettingsSectionDetailButtonbackgroundtextureImageurl(mSectionId);

		Bitmap backgroundRessource = DataManager.instance().getBitmapFromResources(iconResId);
		Bitmap backgroundTexture = DataManager.instance().getSettingsBitmap(backgroundUrl);
		Bitmap background = UiUtils.createTexturedOrColoredBitmap(backgroundRessource, backgroundTexture, bgColor);
		button.setImageBitmap(background);
	}

	/**
	 * Keeps the parent's pager setup, then installs a page-change listener so that selecting a
	 * page also moves the category selection and redraws the map with that page's cached points.
	 */
	@Override protected void initPagerBehaviour() {
		super.initPagerBehaviour();
		mPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			public void onPageSelected(int position) {
				setSelection(position);
				refreshMarkersOnMap(position);
			}

			public void onPageScrolled(int position, float positionOffset,
					int positionOffsetPixels) {
			}

			public void onPageScrollStateChanged(int state) {
			}
		});
	}

	/**
	 * Any nonzero scrollX counts as the map, so a toggle pressed mid-slide heads back to the list
	 * from the current offset.
	 */
	private void toggleMapAndList() {
		ScrollAnim ani;

		//		When the map is show, go to list
		if (mFragmentContainer.getScrollX() != 0) {
			ani = new ScrollAnim(mFragmentContainer.getScrollX(), 0);
			// The categories reappear only once the slide to the list has ended; sections with a
			// single subsection skip this step.
			if (Settings.getGbsettingsSectionsSubsectionsCount(mSectionId) > 1) {
				Animation.AnimationListener listener = new Animation.AnimationListener() {

					public void onAnimationStart(Animation animation) {
					}

					public void onAnimationRepeat(Animation animation) {
					}

					public void onAnimationEnd(Animation animation) {
						showOrHideCategorie(true);
					}
				};
				ani.setAnimationListener(listener);
			}
		} 

		//			When the list is show, go to map
		else {
			// Going to the map always starts from offset 0, and the categories are hidden before
			// the slide begins.
			ani = new ScrollAnim(0, mDeviceWidth);
			if (Settings.getGbsettingsSectionsSubsectionsCount(mSectionId) > 1) {
				showOrHideCategorie(false);
			}

		}
		// ScrollAnim moves the strip by calling scrollTo on each frame, so the deceleration
		// applies to the scroll offset itself.
		ani.setDuration(300);
		ani.setInterpolator(new DecelerateInterpolator());
		ani.setStartOffset(0);
		mFragmentContainer.startAnimation(ani);
	}

	private void showOrHideCategorie(boolean toVisible) {
		// While the map is showing, the space under the navbar shrinks to exactly the navbar's
		// height, so the map starts right below it; with the list it holds the categories again.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mUnderNavbar.getLayoutParams();
		// The height is rebuilt from the navbar each time rather than adjusted, so repeated hides
		// or shows give the same result; other category templates leave it at the navbar height.
		params.height = mNavbar.getHeight();
		switch (mCategoryTemplate) {
		case CIRCLEBAND:
			mCircleBand.setVisibility(toVisible ? View.VISIBLE : View.GONE);
			params.height += toVisible ? mCircleBand.getLayoutParams().height : 0;
			break;
		case PAGER:
			mCategoryPagerIndicator.setVisibility(toVisible ? View.VISIBLE : View.GONE);
			params.height += toVisible ? mCategoryPagerIndicator.getLayoutParams().height : 0;
			break;
		default:
			break;
		}
		mUnderNavbar.setLayoutParams(params);
	}

	private void scrollToMapWithoutAnim() {
		mFragmentContainer.scrollTo(mDeviceWidth, 0);
		// Hiding runs 1200 ms later on a Handler bound to the calling thread's looper. It reads
		// mNavbar.getHeight(), which is 0 before the first layout. Unlike the toggle, it hides the
		// categories whatever the subsection count.
		new Handler().postDelayed(new Runnable() {

			public void run() {
				showOrHideCategorie(false);
			}
		}, 1200);
	}


	/*
	 * Listener for initialisation of map, to initialise it before receive the content
	 */

	public interface MapsListListener{
		public void refreshMapPlaces(ArrayList<GBEvent> pointsList, int subsectionIndex);
	}

	private MapsListListener mMapsListListener = new MapsListListener() {

		public void refreshMapPlaces(ArrayList<GBEvent> pointsList, int subsectionIndex) {
			// Index -1 is cached under key 0 but sent to the map at once, whatever page is shown.
			// Any other index is sent only if it is the current page. For example, points for page
			// 2 that arrive while page 0 is shown wait in the cache until onPageSelected(2).
			int index = subsectionIndex;
			if (index == -1){
				index = 0;
			}
			mMapsListItemsBySubsection.put(index, pointsList);

			if (subsectionIndex == -1 || mPager.getCurrentItem() == subsectionIndex){
				mMapListFragment.refreshEventPoints(pointsList, subsectionIndex);
			}

		}

	};

	/**
	 * 
	 * Inform fragments containing maps that markers changed.
	 */

	private void refreshMarkersOnMap(int subsectionIndex) {
		// SparseArray.get returns null for a page with no cached points yet, and that null is
		// passed to the map as it is.
		mMapListFragment.refreshEventPoints(mMapsListItemsBySubsection.get(subsectionIndex), subsectionIndex);
	}

	/**
	 * Oval with a stroke of 2 dp, converted to pixels for the given context; it is static, so it
	 * needs no instance.
	 */
	public static GradientDrawable createFieldBackground(Context context, int backgroundColor, int borderColor) {

		GradientDrawable fieldBackgroundDrawable = new GradientDrawable();
		fieldBackgroundDrawable.setShape(GradientDrawable.OVAL);
		fieldBackgroundDrawable.setStroke(UiUtils.convertDpToPixel(2.0f, context), borderColor);
		fieldBackgroundDrawable.setColor(backgroundColor);

		return fieldBackgroundDrawable;
	}

	/**
	 * Drives the strip's horizontal scroll instead of transforming the view: each frame scrolls to
	 * the straight-line blend of start and target at the interpolated time.
	 */
	private class ScrollAnim extends Animation {
		private int mInitialX;
		private int mTargetedX;

		public ScrollAnim(int initialX, int targetedX) {
			this.mInitialX = initialX;
			this.mTargetedX = targetedX;
		}

		@Override protected void applyTransformation(float interpolatedTime, Transformation t) {
			// For example, going from 1080 to 0 at interpolated time 0.25 gives 1080 + (-1080 ×
			// 0.25) = 810. The int cast truncates, and time 1 lands exactly on the target.
			int newScrollX = (int) (mInitialX + ((mTargetedX - mInitialX) * interpolatedTime));
			mFragmentContainer.scrollTo(newScrollX, 0);
		}

	}
}
