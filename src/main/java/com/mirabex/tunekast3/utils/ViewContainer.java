/*
 * Wraps a parent view and looks up each child view by resource id once, caching the result, even a
 * missing one, so repeated access skips findViewById. The setters and getters all fetch through
 * this cache and do nothing, or return a default, when the view is absent. Each cached entry also
 * records which listener kinds were attached. This lets the firstTime methods attach a listener at
 * most once per view and kind, while the plain setters always attach and mark it.
 */
package com.mirabex.tunekast3.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextSwitcher;
import android.widget.TextView;

import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ViewContainer {
	
	/**
	 * Keys for the per-view listener record; each firstTime method shares its key with its plain
	 * counterpart.
	 */
	private static final String ON_CLICK_LISTENER = "onClickListener";
	private static final String ON_TOUCH_LISTENER = "onTouchListener";
	private static final String ON_CHECKED_CHANGE_LISTENER = "onCheckedChangeListener";
	private static final String ADD_TEXT_CHANGE_LISTENER = "addTextChangeListener";
	
	private View parentView;
	/**
	 * Resource id to cached entry; filled lazily and never cleared.
	 */
	private Map<Integer, ViewContainerEntry> items;
	
	public ViewContainer(View parentView){
		this.parentView = parentView;
		items = new HashMap<Integer, ViewContainerEntry>();
	}
	
	/**
	 * Only fills the cache; the listener check result is ignored.
	 */
	private void internalGetView(int resId){
		internalGetView(resId, "");
	}
	
	/**
	 * Caches the lookup even when findViewById returns null, after logging it, so a missing id is
	 * searched and logged only once. Returns true when the named listener kind has not been
	 * recorded for this view.
	 */
	private boolean internalGetView(int resId, String listenerName){
		
		if(!items.containsKey(resId)){
			View theView = parentView.findViewById(resId);
			if(theView == null){
				LogFactory.get().e(ViewContainer.class, "View with ID " + resId + " not found");
			}
			items.put(resId, new ViewContainerEntry(theView));
		}
		
		return !items.get(resId).isListenerSet(listenerName);
	}

	/**
	 * The cast is unchecked, so asking for the wrong type throws ClassCastException where the
	 * result is used as that type, not here.
	 */
	@SuppressWarnings("unchecked")
	public <T extends View> T getView(int resId){
		internalGetView(resId);
		return (T) items.get(resId).getView();
	}
	
	public TextView getTextView(int resId){
		return getView(resId);
	}

	public ImageView getImageView(int resId) {
		return getView(resId);
	}
	
	/**
	 * Returns null when the view is missing or is not a TextView, whereas getTextAsString returns
	 * an empty string.
	 */
	public CharSequence getText(int resId){
		
		CharSequence theString = null;
		
		View theView = getView(resId);
		
		if(theView instanceof TextView){
			theString = ((TextView)theView).getText();
		}
		
		return theString;
	}
	
	public String getTextAsString(int resId){
		
		String str = "";
		
		TextView tv = getTextView(resId);
		
		if(tv != null && tv.getText() != null){
			str = tv.getText().toString();
		}
		
		return str;
	}
	
	public void setEnabled(int resId, boolean enabled){
		View theView = getView(resId);
		if(theView != null){
			theView.setEnabled(enabled);
		}
	}
	
	public void setBackgroundDrawable(int resId, Drawable background){
		View theView = getView(resId);
		if(theView != null){
			theView.setBackgroundDrawable(background);
		}
	}
	
	public void setTextSize(int resId, int size){
		TextView theView = getTextView(resId);
		if(theView != null){
			theView.setTextSize(size);
		}
	}
	
	public void setBackgroundResource(int resId, int backgroundResId){
		View theView = getView(resId);
		if(theView != null){
			theView.setBackgroundResource(backgroundResId);
		}
	}
	
	public void setLayoutParams(int resId, ViewGroup.LayoutParams params){
		View theView = getView(resId);
		if(theView != null){
			theView.setLayoutParams(params);
		}
	}
	
	/**
	 * Expects the entry to be cached already; each caller fetches the view first.
	 */
	private void setListener(int resId, String listenerName){
		items.get(resId).setListener(listenerName);
	}
	
	/**
	 * Attaches only if no click listener was recorded for this view, either by this method or by
	 * setOnClickListener. If the view is missing nothing is recorded, so a later call tries again.
	 */
	public void firstTimeSetOnClickListener(int resId, View.OnClickListener listener){

		if(internalGetView(resId, ON_CLICK_LISTENER)){
			View theView = getView(resId);
			if(theView != null){
				theView.setOnClickListener(listener);
				setListener(resId, ON_CLICK_LISTENER);
			}
		}
	}
	
	public void firstTimeSetOnTouchListener(int resId, View.OnTouchListener listener){

		if(internalGetView(resId, ON_TOUCH_LISTENER)){
			View theView = getView(resId);
			if(theView != null){
				theView.setOnTouchListener(listener);
				setListener(resId, ON_TOUCH_LISTENER);
			}
		}
	}
	
	public void firstTimeSetOnCheckedChangeListener(int resId, CompoundButton.OnCheckedChangeListener listener){
		
		if(internalGetView(resId, ON_CHECKED_CHANGE_LISTENER)){
			// Throws ClassCastException if the id belongs to a view that is not a CompoundButton.
			CompoundButton theView = (CompoundButton)getView(resId);
			if(theView != null){
				theView.setOnCheckedChangeListener(listener);
				setListener(resId, ON_CHECKED_CHANGE_LISTENER);
			}
		}
	}
	
	/**
	 * Always replaces the click listener and records it, so any later firstTimeSetOnClickListener
	 * for this id is skipped.
	 */
	public void setOnClickListener(int resId, View.OnClickListener listener){
		View theView = getView(resId);
		if(theView != null){
			theView.setOnClickListener(listener);
			setListener(resId, ON_CLICK_LISTENER);
		}
	}
	
	public void firstTimeAddTextChangedListener(int resId, TextWatcher listener){
		
		if(internalGetView(resId, ADD_TEXT_CHANGE_LISTENER)){
			TextView theView = getTextView(resId);
			if(theView != null){
				theView.addTextChangedListener(listener);
				setListener(resId, ADD_TEXT_CHANGE_LISTENER);
			}
		}
	}
	/**
	 * Adds one more watcher on each call, since TextView keeps a list of them. It also records the
	 * kind, so firstTimeAddTextChangedListener is skipped afterwards.
	 */
	public void addTextChangedListener(int resId, TextWatcher listener){
			TextView theView = getTextView(resId);
			if(theView != null){
				theView.addTextChangedListener(listener);
				setListener(resId, ADD_TEXT_CHANGE_LISTENER);
			}
	}
	
	
	public void setVisibility(int resId, int visibility){
		View theView = getView(resId);
		if(theView != null){
			theView.setVisibility(visibility);
		}
	}
	
	/**
	 * TextSwitcher is not a TextView, so it needs its own branch; other view types are ignored.
	 */
	public void setText(int resId, String text){
		View theView = getView(resId);
		if(theView != null){
			if(theView instanceof TextView){
				((TextView)theView).setText(text);
			} else if(theView instanceof TextSwitcher){
				((TextSwitcher)theView).setText(text);
			}
		}
	}
	
	public void setText(int resId, int text) {
		TextView theView = getTextView(resId);
		if(theView != null){
			theView.setText(text);
		}
	}
	
	public void setImageDrawable(int resId, Drawable drawable){
		ImageView theView = getImageView(resId);
		if(theView != null){
			theView.setImageDrawable(drawable);
		}
	}
	
	public void getHitRect(int resId, Rect outFrame){
		View theView = getView(resId);
		if(theView != null){
			theView.getHitRect(outFrame);
		}
	}
	
	/**
	 * Cached lookup result; the view is null when the id was not found.
	 */
	private class ViewContainerEntry {
		
		private View view;
		private Set<String> setListeners;
		
		public ViewContainerEntry(View view){
			this.view = view;
			this.setListeners = new HashSet<String>();
		}
		
		void setListener(String listenerName){
			setListeners.add(listenerName);
		}
		
		boolean isListenerSet(String listenerName){
			return setListeners.contains(listenerName);
		}

		public View getView() {
			return this.view;
		}
		
		
	}

	public void setTag(int resId, Object tag) {
		View theView = getView(resId);
		if(theView != null){
			theView.setTag(tag);
		}	
	}
	
	public void setTag(int resId, int tagKey, Object tag) {
		View theView = getView(resId);
		if(theView != null){
			getView(resId).setTag(tagKey, tag);
		}	
	}

	public void setImageBitmap(int resId, Bitmap bmp) {
		ImageView theView = getImageView(resId);
		if(theView != null){
			getImageView(resId).setImageBitmap(bmp);
		}
	}

	public Object getTag(int resId) {
		return getView(resId).getTag();
	}

	public void setTextColor(int resId, int color) {
		TextView theView = getTextView(resId);
		if(theView != null){
			theView.setTextColor(color);
		}
	}

	public void setChecked(int id, boolean checked) {
		CompoundButton chb = (CompoundButton)getView(id);
		if(chb != null) {
			chb.setChecked(checked);
		}
	}

	public void setImageResource(int resId, int backgroundResId) {
		ImageView theView = getImageView(resId);
		if(theView != null){
			theView.setImageResource(backgroundResId);
		}
	}

	/**
	 * A missing view reports GONE; isEnabled and requestFocus likewise report false for it.
	 */
	public int getVisibility(int resId) {
		int result = View.GONE;
		View theView = getView(resId);
		
		if(theView != null) {
			result = theView.getVisibility();
		}
		
		return result;
	}

	public boolean isEnabled(int resId) {
		boolean result = false;
		View theView = getView(resId);
		
		if(theView != null) {
			result = theView.isEnabled();
		}
		
		return result;
	}

	public boolean requestFocus(int resId) {
		boolean result = false;
		View theView = getView(resId);
		
		if(theView != null) {
			result = theView.requestFocus();
		}
		
		return result;
	}

	public void clearFocus(int resId) {
		View theView = getView(resId);
		if(theView != null){
			theView.clearFocus();
		}
	}

	public void startAnimation(int resId,
			Animation animation) {
		View theView = getView(resId);
		if(theView != null){
			theView.startAnimation(animation);
		}
	}

	public void setBackgroundColor(int resId,
			int color) {
		View theView = getView(resId);
		if(theView != null){
			theView.setBackgroundColor(color);
		}
		
	}

	public void setClickable(int categoriesListLayout, boolean clickable) {
		View theView = getView(categoriesListLayout);
		if(theView != null){
			theView.setClickable(clickable);
		}
	}

	public void setPadding(int resId, int left, int top,
			int right, int bottom) {
		View theView = getView(resId);
		if(theView != null){
			theView.setPadding(left, top, right, bottom);
		}
		
	}
}
