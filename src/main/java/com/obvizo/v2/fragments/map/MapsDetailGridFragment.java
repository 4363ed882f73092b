/*
 * Shows a map point's detail screen: a title, an optional header image that shrinks as the page
 * scrolls, and an HTML body in a WebView. onCreate reads the arguments and builds the page once
 * from a raw template filled with section settings. onCreateView wires the views, and onStart
 * installs the web clients and loads the page. When the page finishes loading, each photo of the
 * point is requested from DataManager once per start, and imageRetrieved injects it through the
 * page's fadeIn script, then reruns the iframe overlay pass a second later. Tapped links go
 * through the deep-link check, then YouTube id extraction, then IntentUtils.doActionView.
 */
package com.obvizo.v2.fragments.map;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.goodbarbe.goodlookingloser.R;
import com.obvizo.v2.GBApplication;
import com.obvizo.v2.data.DataManager;
import com.obvizo.v2.data.GBLinksManager;
import com.obvizo.v2.data.IDataManager;
import com.obvizo.v2.data.Settings;
import com.obvizo.v2.models.GBItemPhoto;
import com.obvizo.v2.models.GBMaps;
import com.obvizo.v2.utils.CustomWebChromeClient;
import com.obvizo.v2.utils.CustomWebViewClient;
import com.obvizo.v2.utils.GBLog;
import com.obvizo.v2.utils.IntentUtils;
import com.obvizo.v2.utils.UiUtils;
import com.obvizo.v2.utils.Utils;
import com.obvizo.v2.views.AboutScrollView;
import com.obvizo.v2.views.ObservableWebView;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubeStandalonePlayer;

import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MapsDetailGridFragment extends Fragment implements GBLinksManager.DeepLinkListener, IDataManager.ImageListener, AboutScrollView.OnScrollChangedCallback {

	static final String									TAG						= MapsDetailGridFragment.class.getSimpleName();
	/**
	 * Top margin in pixels that places the header, or the WebView when there is no header, below
	 * the navigation bar.
	 */
	private int mNavbarHeight;
	private GBMaps mMapPoint;
	private boolean mIsRtl = false;
	private String mHtmlContent;
	private int mPaddingLeft = 8;
	private int mPaddingRight = 8;
	private int mPaddingBottom = 0;
	private RelativeLayout mImageContainer;
	private ImageView mImageHeader;
	/**
	 * Full header height in pixels, read from a dimension in onCreate; onScroll shrinks the
	 * container from this value.
	 */
	private float imageHeight = 1;
	/**
	 * Set by formatHtml to the first photo's URL; stays null when there is no valid first photo.
	 */
	private String mHeaderImageUrl = null;
	/**
	 * Cleared by formatHtml when there is no valid first photo, or by onCreateView when the header
	 * URL is empty.
	 */
	private boolean hasHeaderImage = true;
	private Handler mHandler = new Handler();
	/**
	 * Guards the photo requests in onPageFinished so that reloads within one start don't request
	 * the photos again; onStop resets it.
	 */
	private boolean imagesRequested;
	private String mSectionId;
	private AboutScrollView scrollView;
	private int adviewHeight;
    private float screenDensity;

	/** Fade in duration passed to the page's fadeIn script for newly loaded photos. */
    private static int FADE_IN_TIME = 100;
    
    /** Border width injected into the page CSS. */
    private static int BORDER_WIDTH = 1;	
	
    
    /**
     * The framework uses this constructor to recreate the fragment; the values then come from the
     * restored arguments bundle.
     */
    public MapsDetailGridFragment(){    	
    }
    
    private ObservableWebView mWebView;
    
    /**
     * URL of the last video passed to the YouTube player; startYoutubeStandAlonePlayer also copies
     * it into the arguments under "youtubeUrlRecover".
     */
    private String urlYoutubeVideoToRecover;
    
    /**
     * Stores the values in the arguments rather than in fields, so they survive recreation through
     * the no-argument constructor; the keys must match those read in recoverBundle.
     */
    public MapsDetailGridFragment(String sectionId, GBMaps mapPoint, boolean _hasAdView){
		final Bundle args = new Bundle();
		args.putBoolean("hasAdView", _hasAdView);
		args.putString("section_index", sectionId);
		args.putParcelable("map", mapPoint);
		setArguments(args);
	}	
	
	private boolean mHasAdView;
	
	/**
	 * Expects the bundle written by the three-argument constructor; b is not checked for null, and
	 * a missing "hasAdView" reads as false.
	 */
	protected void recoverBundle(Bundle b){
		mHasAdView = b.getBoolean("hasAdView",false);
		mSectionId = b.getString("section_index");
		mMapPoint = b.getParcelable("map");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run first, because every Settings lookup below needs mSectionId and formatHtml
		// needs mMapPoint.
		recoverBundle(getArguments());
		mIsRtl = Settings.getGbsettingsSectionsIsrtl(mSectionId);
		final Resources res = getResources();
		mNavbarHeight = res.getDimensionPixelSize(R.dimen.navbar_height);		
		adviewHeight = res.getDimensionPixelSize(R.dimen.ad_view_height);
		screenDensity = getResources().getDisplayMetrics().density;
                // Only a density that truncates to zero is replaced: 0.75 becomes 1, while 1.5
                // stays 1.5.
                screenDensity = ((int)screenDensity) == 0 ? 1 : screenDensity;
		imageHeight = getResources().getDimension(R.dimen.maps_detail_picture_height);
		// Runs before onCreateView, whose header logic depends on mHeaderImageUrl and
		// hasHeaderImage as formatHtml sets them.
		mHtmlContent = formatHtml();
		GBLog.bigString(TAG, new StringBuilder(mHtmlContent));
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.maps_detail_grid_fragment, container, false);

		scrollView = (AboutScrollView)v.findViewById(R.id.maps_detail_container);
		mImageContainer = (RelativeLayout) v.findViewById(R.id.header_container);
		// Starts the header container at its full height; onScroll reduces this value later.
		mImageContainer.getLayoutParams().height = (int)imageHeight;		
		Settings.getGbsettingsSectionsMarginLeft(mSectionId, true);

		TextView title = (TextView) v.findViewById(R.id.title);
		title.setText(mMapPoint.getTitle());
		title.setTextColor(Settings.getGbsettingsSectionDetailTitlefontColor(mSectionId));
		title.setTextSize(Settings.getGbsettingsSectionDetailTitlefontSize(mSectionId));
		title.setTypeface(DataManager.instance().getTypeface(Settings.getGbsettingsSectionDetailTitlefontUrl(mSectionId)));
		v.findViewById(R.id.title_divider).setBackgroundColor(Settings.getGbsettingsSectionDetailTitlefontColor(mSectionId));
		
		mWebView = (ObservableWebView)v.findViewById(R.id.maps_webview);
		// Consuming every long press stops the WebView from starting text selection or showing its
		// context menu.
		mWebView.setOnLongClickListener(new View.OnLongClickListener() {

	        @Override
	        public boolean onLongClick(View v) {
	            return true;
	        }
	    });
	    // The WebView never receives move events; down and up events still reach it because false
	    // is returned for them.
	    mWebView.setOnTouchListener(new View.OnTouchListener() {
	        @Override
	        public boolean onTouch(View v, MotionEvent event) {
	            // if we detect finger movement, we prevent html links to be clicked
	            if (event.getAction() == MotionEvent.ACTION_MOVE) {
	                return true;
	            }
	            return false;
	        }
	    });
	    
		
		scrollView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                mWebView.setLongClickable(false);
		scrollView.setOnScrollChangedCallback(this);
		
		mImageHeader = (ImageView) v.findViewById(R.id.image_header);		
		// The header container is placed below the navigation bar; setLayoutParams below applies
		// the change.
		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) mImageContainer.getLayoutParams();
		params.setMargins(0, mNavbarHeight, 0, 0);
		
		// Registers the header with the scroll view for the parallax effect, or registers none
		// when formatHtml found no usable first photo.
		if(hasHeaderImage)
			scrollView.setHeaderToParallax(mImageContainer);
		else
			scrollView.setHeaderToParallax(null);
                mImageContainer.setLayoutParams(params);
		if (mHeaderImageUrl != null && mHeaderImageUrl.length() != 0) 
			DataManager.instance().loadItemImage(mHeaderImageUrl, mImageHeader, null);
		else
			hasHeaderImage = false;

		// Without a header, the WebView itself takes the navigation-bar margin so that the content
		// is not covered.
		if (!hasHeaderImage) {
			mImageContainer.setVisibility(View.GONE);

			RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) mWebView.getLayoutParams();
			params1.setMargins(0, mNavbarHeight, 0, 0);
			mWebView.setLayoutParams(params1);

		}
		return v;
	}

	/**
	 * Only positive offsets up to imageHeight resize the header. For example, with imageHeight 200
	 * and newY 50 the container becomes 150 pixels high; offsets above 200 keep the last height
	 * set.
	 */
	@Override
	public void onScroll(int oldY, int newY) {
		if (newY > 0) {
			// Scrolled out of the top.
			if(newY <= imageHeight && hasHeaderImage){
				ViewGroup.LayoutParams params = mImageContainer.getLayoutParams();
				int newHeight = (int)(imageHeight - newY);
				params.height = newHeight;
				mImageContainer.setLayoutParams(params);
			}
		}
	}
	
	private void loadWV(){
		mWebView.loadDataWithBaseURL(null, mHtmlContent, "text/html", "UTF-8", null);
	}
	

	/**
	 * The clients and JavaScript are set up before loadWV, so each start reloads the page with
	 * onPageFinished and script support in place.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onStart() {
	    // The screen width is captured once per start and passed to every photo request made in
	    // onPageFinished.
	    Point screenSizePixels = UiUtils.getScreenDimensions(GBApplication.getAppContext());
	    mWebView.setWebChromeClient(new CustomWebChromeClient());

	    mWebView.setWebViewClient(new CustomWebViewClient() {

			@Override
			public void onPageFinished(WebView view, String url) {
				List<GBItemPhoto> photos = mMapPoint.getImages();

				// Runs on every page finish, so the iframe overlays are rebuilt even when no
				// photos are requested.
				handleIframes(mWebView);
			    if (photos != null && !imagesRequested) {
				    // Strip each photo URL from the content and request the photo.
				    for(GBItemPhoto p : photos) {
				        // Pattern.quote makes the URL match literally, so characters such as '?'
				        // or '.' in it are not read as regex syntax.
				        mHtmlContent = mHtmlContent.replaceAll(Pattern.quote(p.getUrl()), "");

				        DataManager.instance().getItemPhoto(p.getId(), p.getUrl(), MapsDetailGridFragment.this, screenSizePixels.x, 10);
				    }
					// Set after the loop, so every photo in the list is requested before the flag
					// blocks later page finishes.
					imagesRequested = true;
                }
			    super.onPageFinished(view, url);
			}
	    	
			@Override
		    public void onLoadResource (WebView view, String url){
				super.onLoadResource(view, url);
				GBLog.d(TAG," loading resource : "+url);
				
			}
			// Always returns true, so the WebView never navigates away from the generated page.
			// Null or empty URLs are ignored, and an exception from any of the three branches is
			// logged while the tap is still consumed.
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				try{
					if(url != null && url.length() > 0){
						// A false result means GBLinksManager did not treat the URL as an internal
						// link, so it is handed to YouTube or to an outside viewer.
						if(!GBLinksManager.instance().launchInternalLinkChecking(getActivity(), MapsDetailGridFragment.this, url, mSectionId, false)){
							String youtubeId = getYoutubeVideoId(url);
							if(youtubeId != null)
								startYoutubeStandAlonePlayer(youtubeId, url);
							else 
							IntentUtils.doActionView(getActivity(),url);
						}
					}
				}catch(Exception e){
					GBLog.w(TAG,e.getMessage());
				}
				return true;
			}
		});
	    // JavaScript must be enabled for the fadeIn calls and the iframe overlay script to run.
	    mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);		
		mWebView.setBackgroundColor(Color.parseColor("#01FFFFFF")); //NOT BACKGROUND COLOR => transparent
		// Loads the page only after the clients and settings above are in place.
		loadWV();
		super.onStart();
	}


	
	/**
	 * Resetting the flag lets the page load in the next onStart request the photos again.
	 */
	@Override
	public void onStop(){
		super.onStop();
		imagesRequested = false;
	}

	@Override
	public void onDestroyView(){
		super.onDestroyView();
		// Drops the pending iframe passes, which would otherwise run on the detached WebView.
		mHandler.removeCallbacksAndMessages(null);
	}
	
	
	/**
	 * Builds the page from the raw map_html template by replacing bracketed placeholders. The
	 * content is wrapped and adjusted first, but inserted only near the end, so placeholder text
	 * inside the content is never replaced. Photo URLs are then removed from the whole page.
	 */
	private String formatHtml(){
		GBLog.i(TAG, "formatHtml ");

		String contentHtml = "<div class=\"content\">" + mMapPoint.getContent() + "</div>";
		// Both patterns are plain text, so every tag gets the extra attributes: <img src="a.jpg">
		// becomes <img max-width="100%" height=auto src="a.jpg">.
		contentHtml = contentHtml.replaceAll("<img ", "<img max-width=\"100%\" height=auto ");
		contentHtml = contentHtml.replaceAll("<iframe ", "<iframe max-width=\"100%\" height=auto ");
		// The first photo becomes the header image, so its <img> tag is removed from the content.
		if(mMapPoint.getImages().size() >0 && Utils.isStringValid(mMapPoint.getImages().get(0).getUrl())) {
			mHeaderImageUrl = mMapPoint.getImages().get(0).getUrl();
			// Matches the first img tag whose attributes contain id="<photo id>"; [^>]* keeps the
			// match inside one tag. With id 42 it matches <img src="a.jpg" id="42">.
			Pattern p = Pattern.compile("<img[^>]*id=\"" + mMapPoint.getImages().get(0).getId() + "\"" + "[^>]*>");
			Matcher m = p.matcher(contentHtml);
			if (m.find()) {
				// String.replace is literal and removes every identical copy of the matched tag.
				contentHtml = contentHtml.replace(m.group(0), "");
				GBLog.d(TAG, "id found = " + mMapPoint.getImages().get(0).getId());
			} else
				GBLog.d(TAG, "src not found");
		}else{
			hasHeaderImage = false;
		}

        String html = DataManager.instance().getStringFromResources(R.raw.map_html);

        String customCss = Settings.getGbsettingsSectionsCustomcss(mSectionId);

		if( customCss != null ) {
			// replace substitutes every occurrence, so a template with several style blocks gets
			// the custom CSS after each one.
			html = html.replace( "</style>","</style><style type=\"text/css\">" + customCss + "</style>" );
		}

		String viewPort = String.format("width=%s user-scalable=no, initial-scale=1, maximum-scale=1, minimum-scale=1", "device-width");
		html = html.replace("[VIEWPORT]", viewPort);
		// Pattern.quote is needed because brackets are regex syntax: unquoted, "[MARGINLEFT]"
		// would be a character class matching any single letter among M, A, R, G, I, N, L, E, F,
		// T.
		html = html.replaceAll(Pattern.quote("[MARGINLEFT]"), 0 + "px");
		html = html.replaceAll(Pattern.quote("[MARGINRIGHT]"), 0 + "px");
		html = html.replaceAll(Pattern.quote("[MARGINTOP]"), 0 + "px");
		html = html.replaceAll(Pattern.quote("[MARGINBOTTOM]"), 0 + "px");
		html = html.replaceAll(Pattern.quote("[PADDINGLEFT]"), mPaddingLeft + "px");
		html = html.replaceAll(Pattern.quote("[PADDINGRIGHT]"), mPaddingRight + "px");
		// The float cast makes the string "0.0px" rather than "0px".
		html = html.replaceAll(Pattern.quote("[PADDINGTOP]"), (float)0 + "px");
		html = html.replaceAll(Pattern.quote("[PADDINGBOTTOM]"), mPaddingBottom + "px");


		String titleFontName = Settings.getGbsettingsSectionDetailTitlefontFonttype(mSectionId);
		int titleFontSize = Settings.getGbsettingsSectionDetailTitlefontSize(mSectionId);
		int titleFontColor = Settings.getGbsettingsSectionDetailTitlefontColor(mSectionId);
		String align = "left";
		// RTL sections align the title, subtitle and text to the right; the same check is repeated
		// for each font below.
		if (mIsRtl) {
			align = "right";
		}

		String titleCssFont = Utils.fontCss(titleFontName, titleFontSize, titleFontColor, align);

		
		String titleFontFaceCss = Utils.fontFaceCss(titleFontName, DataManager.instance().getItemsAbsoluteUrl(Settings.getGbsettingsSectionDetailTitlefontUrl(mSectionId)));

		String subtitleFontName = Settings.getGbsettingsSectionDetailSubtitlefontFonttype(mSectionId);
		int subtitleFontSize = Settings.getGbsettingsSectionDetailSubtitlefontSize(mSectionId);
		int subtitleFontColor = Settings.getGbsettingsSectionDetailSubtitlefontColor(mSectionId);

		align = "left";
		if (mIsRtl) {
			align = "right";
		}

		String subtitleCssFont = Utils.fontCss(subtitleFontName, subtitleFontSize, subtitleFontColor, align);
        String subtitleFontFaceCss = Utils.fontFaceCss(subtitleFontName, DataManager.instance().getItemsAbsoluteUrl(Settings.getGbsettingsSectionDetailSubtitlefontUrl(mSectionId)));

		String textFontName = Settings.getGbsettingsSectionDetailTextfontFonttype(mSectionId);
		int textFontColor = Settings.getGbsettingsSectionDetailTextfontColor(mSectionId);
		int textFontSize = Settings.getGbsettingsSectionDetailTextfontSize(mSectionId);

		align = "left";
		if (mIsRtl) {
			align = "right";
		}

		String textCssFont = Utils.fontCss(textFontName, textFontSize, textFontColor, align);
        String textFontFaceCss = Utils.fontFaceCss(textFontName, DataManager.instance().getItemsAbsoluteUrl(Settings.getGbsettingsSectionDetailTextfontUrl(mSectionId)));

		// replace is literal, so this placeholder needs no quoting; the three @font-face blocks
		// are joined by newlines.
		html = html.replace("[FONT-FACE]", String.format("%s\n%s\n%s\n", titleFontFaceCss, subtitleFontFaceCss, textFontFaceCss));
		html = html.replaceAll(Pattern.quote("[TITLEFONT]"), titleCssFont);
		html = html.replaceAll(Pattern.quote("[SUBTITLEFONT]"), subtitleCssFont);
		html = html.replaceAll(Pattern.quote("[TEXTFONT]"), textCssFont);
		html = html.replaceAll(Pattern.quote("[FONTSIZE]"), textFontSize + "px");

		int linkcolor = Settings.getGbsettingsSectionDetailLinkcolor(mSectionId);
		// A color of 0 counts as unset and falls back to the subtitle color, so fully transparent
		// black can never be used as the link color.
		if (linkcolor == 0) {
			linkcolor = Settings.getGbsettingsSectionDetailSubtitlefontColor(mSectionId);
		}
		html = html.replaceAll(Pattern.quote("[LINKCOLOR]"), UiUtils.colorForCss(linkcolor));

		//Get background color
		int backgroundColor = Color.parseColor("#01FFFFFF");
		html = html.replaceAll(Pattern.quote("[BACKGROUNDCOLOR]"), UiUtils.colorForCss(backgroundColor));

		int bordercolor = Settings.getGbsettingsSectionDetailBordercolor(mSectionId);
		html = html.replaceAll(Pattern.quote("[BORDERCOLOR]"), UiUtils.colorForCss(bordercolor));
		// With BORDER_WIDTH 1 this gives "1px".
		html = html.replaceAll(Pattern.quote("[BORDER_WIDTH]"), BORDER_WIDTH + "px");

		int separatorcolor = Settings.getGbsettingsSectionsSeparatorcolor(mSectionId);
		html = html.replaceAll(Pattern.quote("[SEPARATORCOLOR]"), UiUtils.colorForCss(separatorcolor));

		String separatortype = UiUtils.borderTypeForCss(Settings.getGbsettingsSectionsSeparatortype(mSectionId));
		html = html.replaceAll(Pattern.quote("[SEPARATORSTYLE]"), separatortype);

		// The content is inserted last among the placeholders.
		html = html.replace("[CONTENT]", contentHtml);
		List<GBItemPhoto> photos = mMapPoint.getImages();
		if (photos != null) {
			// Strip each photo URL from the page; photos are loaded afterwards.
			for (GBItemPhoto p : photos) {
				// This runs over the whole page, including the template, so any photo URL is
				// cleared wherever it appears; those photos only show once imageRetrieved supplies
				// a local file.
				html = html.replaceAll(Pattern.quote(p.getUrl()), "");
			}
		}



		return html;
	}
	 
	
	/**
	 * Covers each iframe with an invisible link to its source, so that taps on it go through shouldOverrideUrlLoading.
	 * @param webV the WebView to run the script in
	 */
	private void handleIframes(WebView webV){
		// First hides the overlay anchors left by earlier runs rather than removing them. Then,
		// for each iframe, it appends an anchor to the iframe's offsetParent; the anchor holds a
		// transparent, absolutely placed div with the iframe's offset size and position. offsetTop
		// and offsetLeft are measured from that parent, which is why the anchor is added there.
		String javascript = "javascript:" +
                //Clear old buttons
                "var listLaBonnette = document.getElementsByClassName('labonnette');" +
                "for (var i = 0, l = listLaBonnette.length; i < l; i++) {" +
                "   var labonnette = listLaBonnette[i];" +
                "   labonnette.style.display = 'none';" +
                "}" +
			"var iframes = document.getElementsByTagName('iframe');" +
			"for (var i = 0, l = iframes.length; i < l; i++) {" +
			"   var iframe = iframes[i]," +
            	"   a = document.createElement('a');" +
                "   a.setAttribute('href', iframe.src);" +
                "   a.setAttribute('class', 'labonnette');" +
            	"   d = document.createElement('div');" +
                "   d.style.width = iframe.offsetWidth + 'px';" +
			"   d.style.height = iframe.offsetHeight + 'px';" +
                "   d.style.top = iframe.offsetTop + 'px';" +
			"   d.style.left = iframe.offsetLeft + 'px';" +
				"   d.style.position = 'absolute';" +
			"   d.style.opacity = '0';" +
			"   d.style.filter = 'alpha(opacity=0)';" +
			"   d.style.background = 'black';" +
            "   a.appendChild(d);" +
            "   iframe.offsetParent.appendChild(a);" +
			"}";
        // A javascript: URL runs the script inside the loaded page without navigating away from
        // it.
        webV.loadUrl(javascript);
	}
	
	@Override
	public void onDeepLinkingFailed(String url) {
		// Called when GBLinksManager cannot resolve the link; the URL is opened with the same
		// generic viewer used for other external links.
		IntentUtils.doActionView(getActivity(), url);
	}
	
	/**
	 * Called by DataManager once an image is ready.
	 * 
	 * @param photoId
	 *            Photo ID.
	 * @param absoluteUrl
	 *            Photo path on the filesystem.
	 */
	@Override
	public void imageRetrieved(String photoId, String absoluteUrl) {
		GBLog.i(TAG, "Image retrieved " + absoluteUrl);
		if (mWebView != null) {
			String jsCommand = String.format(Locale.getDefault(), "javascript:fadeIn('%s', '%s', %d, %d);",
                    photoId, "file://"+absoluteUrl, FADE_IN_TIME, -1);
			GBLog.d(TAG, "Load image in Webview : " + jsCommand);
			mWebView.loadUrl(jsCommand);
		}
		// Handle the iframes once more, since the layout may have changed after the photo was loaded.
		mHandler.postDelayed(new Runnable() {

			@Override
			public void run() {
				handleIframes(mWebView);

			}
		}, 1000);

	}

	/**
	 * Launches the YouTube standalone player for the given video.
	 */
	private void startYoutubeStandAlonePlayer(String videoId, String videoUrl)
	{
		// A null or empty id launches nothing.
		if(videoId == null || videoId.length() == 0){
			return;
		}
		// The video intent is created with the maps_api_key string resource.
		Intent intent = YouTubeStandalonePlayer.createVideoIntent(getActivity(), getActivity().getString(R.string.maps_api_key), videoId);
		if (intent != null)
		{
			urlYoutubeVideoToRecover = videoUrl;
			// Storing the URL in the arguments keeps it across fragment recreation.
			getArguments().putString("youtubeUrlRecover",urlYoutubeVideoToRecover);
			if (canResolveIntent(intent))
			{
				Utils.stopMediaPlayer();
				// Started from the activity, so the result for request code 101 goes to the
				// activity's onActivityResult, not to this fragment's.
				getActivity().startActivityForResult(intent, 101);
			} 
			else
			{
				// When no activity can handle the intent, the YouTube "service missing" error
				// dialog is shown with request code 102.
				YouTubeInitializationResult.SERVICE_MISSING.getErrorDialog(getActivity(), 102).show();
			}
		}
	}
	
	/**
	 * Checks whether at least one activity can handle the intent.
	 */
	private boolean canResolveIntent(Intent intent) {
		// The query uses no flags; a null or empty result means the intent cannot be started.
		List<ResolveInfo> resolveInfo = getActivity().getPackageManager().queryIntentActivities(intent, 0);
		return resolveInfo != null && !resolveInfo.isEmpty();
	}

	private String getYoutubeVideoId(String url){
		// Extract the video id from the goodbarberyoutube parameter
		final String patternyoutube = "goodbarberyoutube=([^?&]+)";
		Pattern p = Pattern.compile(patternyoutube);
		Matcher m = p.matcher(url);
		String youtubeId = null;
		if (m.find()) {
			youtubeId = m.group(1);
		}
		return youtubeId;
	}

}
