/*
 * Builds one banner page per CurrentMasterItem: it inflates a layout, sizes its text and image
 * blocks from heights kept in fields and saved in the default SharedPreferences, loads the image
 * through AtlasCache, and fills two TextLinesSwitchers. Navigation in the base class calls
 * createPage, which overwrites the layout and switcher fields. Later calls to updateUi, setupText
 * and dispose therefore act only on the most recently created page. checkClick turns a tap on the
 * current page into a broadcast carrying that item's data.
 */
package com.mirabex.tunekast3.controllers;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.models.CurrentMaster;
import com.mirabex.tunekast3.models.CurrentMasterItem;
import com.mirabex.tunekast3.utils.MirabexAppUtils;
import com.mirabex.tunekast3.utils.ClosableEntity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.mirabex.tunekast3.utils.MetadataChangedReceiver;
import com.mirabex.tunekast3.views.TextLinesSwitcher;
import com.axhive.cache.atlas.AtlasCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;

public class CurrentMasterFactory extends BaseViewSwitcherFactory implements MetadataChangedReceiver.CurrentMasterAccess, ClosableEntity {
	
	public static final String INTENT_TYPE = "CurrentMasterIntentType";
	
	public static int INTENT_DEFAULT = 0;
	public static int INTENT_BREAKING_NEWS = 1;
	public static int INTENT_BREAKING_NEWS_FINISH = 2;
	public static final String INTENT_BREAING_NEWS_DATA = "BREAING_NEWS_DATA";
	
	private static final String SHARED_NOW_PLAYING_HEIGHT = "SHARED_NOW_PLAYING_HEIGHT";
	private static final String SHARED_CURRENT_MASTER_IMAGE_HEIGHT = "SHARED_CURRENT_MASTER_IMAGE_HEIGHT";
	
	/**
	 * Supplies page images and the empty placeholder used whenever an item or its drawable is
	 * missing.
	 */
	private AtlasCache currentMasterAtlasCache;
	
	private List<CurrentMasterItem> currentMasterItems;
	
	private TextLinesSwitcher titleTextView;
	private TextLinesSwitcher textTextView;
	
	/**
	 * Lines for the title and text switchers; createPage and updateUi clear and refill them, then
	 * setupText pushes them to the switchers.
	 */
	private ArrayList<String> textLine2 = new ArrayList<String>();
	private ArrayList<String> textLine3 = new ArrayList<String>();
	
	private int textColor2;
	private int textColor3;
	
	private int width = 0;
	
	private RelativeLayout currentMasterTitleLayout;
	private RelativeLayout currentMasterTextLayout;
	
	private boolean isClosed;
	
	/**
	 * -1 means "not read yet"; if SharedPreferences holds no value the getter gets -1 again and
	 * re-reads on every call.
	 */
	private int cachedNowPlayingHeight = -1;
	private int cachedCurrentMasterImageHeight = -1;
	private HandlerWrapper handlerWrapper;
	
	private Timer timerForText; 
	
	private boolean isBreakingNews;
	
	/**
	 * Page count is fixed here from the item list, and a null list gives 0 pages; currentMaster
	 * itself must be non-null because it is dereferenced.
	 */
	public CurrentMasterFactory(Context context, CurrentMaster currentMaster, AtlasCache currentMasterAtlasCache, int width) {
		this.context = context;
		this.currentMasterAtlasCache = currentMasterAtlasCache;
		this.width = width;
		pageQuantity = 0;
		currentMasterItems = currentMaster.getCurrentMasterItems();
		isClosed = false;
		handlerWrapper =  new HandlerWrapper(context, new Handler(Looper.getMainLooper()), this);
		
		if (currentMasterItems != null) {
			pageQuantity = currentMasterItems.size();
		} else {
			pageQuantity = 0;
		}
	}
	
	/**
	 * Returns null for any index outside the list, e.g. -1 from getLastPage when the list is
	 * empty, so createPage then shows the empty drawable and no text.
	 */
	private CurrentMasterItem getCurrentMasterItem(int pageNo) {
		CurrentMasterItem result = null;
		
		if (currentMasterItems != null && pageNo >= 0 && pageNo < currentMasterItems.size()) {
			result = currentMasterItems.get(pageNo);
		}
		
		return result;
	}
	
	/**
	 * After this, isUIReady returns false because both switchers are nulled, and isClosed returns
	 * true.
	 */
	public void dispose() {
		if (textTextView != null) {
			textTextView.onActivityDestroy();
			textTextView = null;
		}
		if (titleTextView != null) {
			titleTextView.onActivityDestroy();
			titleTextView = null;
		}
		
		isClosed = true;
		
		handlerWrapper.dispoce();
		
		if (timerForText != null) {
			cancelTimerForText();
		}
	}
	
	/**
	 * Requires createPage to have run first, since both layout fields are dereferenced without a
	 * null check. A height of -1 equals ViewGroup.LayoutParams.MATCH_PARENT, so an unsaved height
	 * makes each block fill its parent.
	 */
	private void setupText() {
		//make sure that layout params are synced to current nowPlayingHeight
		ViewGroup.LayoutParams currentMasterLayoutParams = currentMasterTitleLayout
				.getLayoutParams();
		currentMasterLayoutParams.height = getNowPlayingBlockHeight();
		currentMasterTitleLayout.setLayoutParams(currentMasterLayoutParams);

		currentMasterLayoutParams = currentMasterTextLayout.getLayoutParams();
		currentMasterLayoutParams.height = getNowPlayingBlockHeight();
		currentMasterTextLayout.setLayoutParams(currentMasterLayoutParams);
		
		if (titleTextView != null) {
			titleTextView.setTextColor(textColor2);
			titleTextView.setTextLinesAndRestart(textLine2);
		}
		if (textTextView != null) {
			textTextView.setTextColor(textColor3);
			textTextView.setTextLinesAndRestart(textLine3);
		}
		// Visibility depends on the number of entries, not their text: createPage adds line2 even
		// when it is empty, so a non-null item always keeps both blocks visible.
		if (textLine2.size() == 0) {
			currentMasterTitleLayout.setVisibility(View.GONE);
		} else {
			currentMasterTitleLayout.setVisibility(View.VISIBLE);
		}
		if (textLine3.size() == 0) {
			currentMasterTextLayout.setVisibility(View.GONE);
		} else {
			currentMasterTextLayout.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Updates the field and persists with commit(), which writes synchronously. The next setupText
	 * or createPage applies the new height, so pages built before this call keep the old height
	 * until then.
	 */
	public void setNowPlayingBlockHeight(int resultNowPlayingHeight) {
		// save SharedPreference value for the current master text line block
		this.cachedNowPlayingHeight = resultNowPlayingHeight;
		PreferenceManager.getDefaultSharedPreferences(context).edit()
				.putInt(SHARED_NOW_PLAYING_HEIGHT, this.cachedNowPlayingHeight)
				.commit();
	}
	
	/**
	 * Lazily reads the persisted height once; a stored value survives restarts so pages get sized
	 * before the first measurement arrives.
	 */
	private int getNowPlayingBlockHeight() {
	    if(cachedNowPlayingHeight == -1) { // have to load from sp
	    	cachedNowPlayingHeight = PreferenceManager.getDefaultSharedPreferences(context)
	    			.getInt(SHARED_NOW_PLAYING_HEIGHT, -1);
	    }
	    return cachedNowPlayingHeight;
	}
	
	/**
	 * Same caching scheme as the now-playing height, but for the image view; only createPage reads
	 * it.
	 */
	public void setCurrentMasterImageHeight(int resultCurrentMasterImageHeight) {
	    this.cachedCurrentMasterImageHeight = resultCurrentMasterImageHeight;
		PreferenceManager.getDefaultSharedPreferences(context)
		    .edit()
		    .putInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, cachedCurrentMasterImageHeight)
		    .commit();
	}
	
	private int getCurrentMasterImageHeight() {
	    if(cachedCurrentMasterImageHeight == -1) { // have to load from sp
	    	cachedCurrentMasterImageHeight = PreferenceManager.getDefaultSharedPreferences(context)
	    			.getInt(SHARED_CURRENT_MASTER_IMAGE_HEIGHT, -1);
	    }
	    return cachedCurrentMasterImageHeight;
	}
	
	/**
	 * Cancels the text timer first, then inflates a fresh view. The shared fields are re-pointed
	 * at its layouts and new switchers, so the page returned last becomes the one updateUi
	 * changes.
	 */
	@Override
	public View createPage(int pageNo) {
		cancelTimerForText();
		
		CurrentMasterItem item = getCurrentMasterItem(pageNo);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		View view = inflater.inflate(R.layout.curent_master_item, null);
		
		currentMasterTitleLayout = (RelativeLayout) view.findViewById(R.id.currentMasterTextLayoutTitle);
		currentMasterTextLayout = (RelativeLayout) view.findViewById(R.id.currentMasterTextLayoutText);
		
		// Heights are applied here as well as in setupText because the image and switchers are
		// laid out below before setupText runs.
		ViewGroup.LayoutParams currentMasterLayoutParams = currentMasterTitleLayout.getLayoutParams();
		currentMasterLayoutParams.height = getNowPlayingBlockHeight();
		currentMasterTitleLayout.setLayoutParams(currentMasterLayoutParams);
		
		currentMasterLayoutParams = currentMasterTextLayout.getLayoutParams();
		currentMasterLayoutParams.height = getNowPlayingBlockHeight();
		currentMasterTextLayout.setLayoutParams(currentMasterLayoutParams);
	    
		final ImageView imageCurrentView = (ImageView) view.findViewById(R.id.currentMasterImageView);
		ViewGroup.LayoutParams imageCurrentViewParams = imageCurrentView.getLayoutParams();
		imageCurrentViewParams.height = getCurrentMasterImageHeight();
		imageCurrentView.setLayoutParams(imageCurrentViewParams);
		
		titleTextView = new TextLinesSwitcher(context);
		titleTextView.initializeUi(currentMasterTitleLayout, R.layout.current_master_text_lines_switcher);
		
		textTextView = new TextLinesSwitcher(context);
		textTextView.initializeUi(currentMasterTextLayout, R.layout.current_master_text_lines_switcher);
		
		isBreakingNews = false;
		// The breaking-news flag is reset per page so it only reflects the item being built.
		if (item != null) {
			isBreakingNews = item.isBreakingNews();
			currentMasterAtlasCache.loadOrGetDrawable(item.getCellImageUrl(),
	                MirabexAppUtils.encodeParameter( item.getCellImageUrl()),
	                item.getCellImageMd5(),
	                width, null, true, null,
	                new AtlasCache.LoadDrawableCallback(){
	                @Override
	                        public void loaded(final Drawable drawable, Object parameter) {
	                                final Drawable finalDrawable = drawable;
	                                // The cache callback may arrive off the UI thread, so the
	                                // ImageView update is posted to the main-looper handler; a
	                                // null drawable falls back to the cache's empty drawable.
	                                handlerWrapper.getHandler().post(new Runnable() {
	                                    @Override
	                                    public void run() {
	                                        if (finalDrawable == null) {
	                                            imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
	                                        } else {
	                                            imageCurrentView.setImageDrawable(finalDrawable);
	                                        }
	                                    }
	                                });
	                        }
	                }, handlerWrapper.getHandler());
		} else {
			imageCurrentView.setImageDrawable(currentMasterAtlasCache.getEmptyDrawable());
		}	
		
		textLine2.clear();
		textLine3.clear();
		if (item != null) {
			textLine2.add(item.getLine2());
			textLine3.add(item.getLine3());
			
			// Colors are stored as hex without "#", e.g. "FF0000" becomes "#FF0000".
			// Color.parseColor throws IllegalArgumentException on a malformed value, and this
			// method does not catch it.
			if (TextUtils.isEmpty(item.getLine2Color())) {
				textColor2 = Color.WHITE;
			} else {
				this.textColor2 = Color.parseColor("#" + item.getLine2Color());
			}
			
			if (TextUtils.isEmpty(item.getLine3Color())) {
				this.textColor3 = Color.WHITE;
			} else {
				this.textColor3 = Color.parseColor("#" + item.getLine3Color());
			}
			
			// When either line is empty, the item's extra text lines are appended after line2, so
			// the title switcher cycles through line2 followed by those lines.
			if (TextUtils.isEmpty(item.getLine2()) || TextUtils.isEmpty(item.getLine3())) {
				textLine2.addAll(item.getTextLines());
			}
		}
		setupText();
		
		return view;
	}

	/**
	 * Ignores the touch coordinates and uses the current page; nothing is sent when that page has
	 * no item, e.g. on an empty list.
	 */
	@Override
	public void checkClick(MotionEvent event) {
		int pageNo = getCurrentPageNumber();
		
		CurrentMasterItem currentMasterItem = getCurrentMasterItem(pageNo);
		
		if (currentMasterItem != null) {
			Intent intent = new Intent();
			intent.setAction("com.mirabex.WDTKAM.sliderOrCurrentMasterItemClicked");
			intent.putExtra("action_type", currentMasterItem.getCellAtmType());
			intent.putExtra("action_url", currentMasterItem.getCellAtmUrl());
			intent.putExtra("line1", currentMasterItem.getLine1());
			intent.putExtra("line2", currentMasterItem.getLine2());
			intent.putExtra("img_url", currentMasterItem.getCellImageUrl());
			intent.putExtra("img_md5", currentMasterItem.getCellImageMd5());
			context.sendBroadcast(intent);
		}
	}
	
	@Override
	public void setPageQuantity(int pageQuantity) {
	}
	
	/**
	 * True only between createPage and dispose, which is when updateUi can be applied without
	 * touching null switchers.
	 */
	@Override
	public boolean isUIReady() {
		return titleTextView != null && textTextView != null;
	}

	/**
	 * Replaces both switchers' contents with one line each on the current page. The page must
	 * already be created, because setupText dereferences its layouts.
	 */
	@Override
	public void updateUi(String text2, String text3, int displayRatio) {
		textLine2.clear();
		textLine2.add(text2);
		
		textLine3.clear();
		textLine3.add(text3);
		
		setupText();
	}

	@Override
	public boolean isClosed() {
		return isClosed;
	}

	@Override
	public void cancelTimerForText() {
	}

	@Override
	public void startTimerForText() {
	}
	
}
