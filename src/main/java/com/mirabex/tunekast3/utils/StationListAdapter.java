/*
 * Shows each MultistationItem as a row of the select_station_item layout, with its display name,
 * its address and an icon that AtlasCache loads in the background. getView reuses row views
 * through a ViewHolder kept as the view's tag. It puts a placeholder bitmap in the icon and then
 * starts a load marked with a random token. The load callback applies its drawable only if the
 * ImageView still carries that token, so a recycled row never receives another station's icon.
 * Failed loads are retried on the HandlerWrapper after 500 ms. setProperties must run before the
 * first getView, because the inflater, cache, listener and handler are only assigned there.
 */
package com.mirabex.tunekast3.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.PlaylistActivity;
import com.mirabex.tunekast3.activities.SelectStationActivity;
import com.mirabex.tunekast3.models.MultistationItem;
import com.axhive.cache.atlas.AtlasCache;
import com.axhive.logging.LogFactory;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Random;

public class StationListAdapter extends ArrayAdapter<MultistationItem>{
    /**
     * Number of retries after the first failed load: the counter goes 5, 4, … 0, so one icon is
     * requested at most six times.
     */
    protected static final int MAX_TRIES_COUNT = 5;
    private LayoutInflater inflater;
    private View.OnClickListener onItemClick;
    private AtlasCache atlasCache;
    /**
     * Source of the per-load tokens stored under R.id.random_number; a token only needs to differ
     * from the previous one on the same ImageView.
     */
    private Random random = new Random(System.currentTimeMillis());;
    private HandlerWrapper handlerWrapper;
    private int itemImageWidth;
    private int itemImageHeight;

    public StationListAdapter(Context context, int resource, List<MultistationItem> items) {
        super(context, resource, items);
    }
    
    /**
     * Call this before the adapter is attached. getDimension returns pixels as a float, and the
     * int cast truncates it, so 80.7 becomes 80.
     */
    public void setProperties(HandlerWrapper handlerWrapper, LayoutInflater inflater, View.OnClickListener onItemClick, AtlasCache atlasCache) {
        this.handlerWrapper = handlerWrapper;
        this.inflater = inflater;
        this.onItemClick = onItemClick;
        this.atlasCache = atlasCache;
        itemImageWidth = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_width);
        itemImageHeight = (int) getContext().getResources().getDimension(R.dimen.multistation_item_image_height);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        ViewHolder holder;
        MultistationItem item = getItem(position);
        if (view == null) {
            holder = new ViewHolder();
            view = inflater.inflate(R.layout.select_station_item, null);
            // The listener is attached only when a view is inflated; recycled views keep it.
            view.setOnClickListener(onItemClick);
            holder.label = (TextView)view.findViewById(R.id.select_station_item_label);
            holder.description = (TextView)view.findViewById(R.id.select_station_item_descr);
            holder.icon = (ImageView)view.findViewById(R.id.select_station_item_icon);
            view.setTag(holder);
        } else {
            holder = (ViewHolder) view.getTag();
        }
        holder.label.setText(item.getDisplayStationName());
        holder.description.setText(item.getAddress());
        // The placeholder replaces whatever a recycled row was showing, so the old station's icon
        // does not stay visible while the new one loads.
        holder.icon.setImageBitmap(atlasCache.getEmptyBitmap());
        holder.stationId = item.getStationId();
        loadImage(item, holder.icon, itemImageWidth, itemImageHeight);
        return view;
    }
    
    public static class ViewHolder {
        public TextView label;
        public TextView description;
        public ImageView icon;
        public int stationId = -1;
    }
    
    private void loadImage(final MultistationItem item, final ImageView imageView, final int width, final int height) {
        // Writing a fresh token makes every callback still pending for this ImageView's previous
        // item fail the token check. Resetting left_tries gives the new item the full retry
        // budget.
        final long randomNumber = random.nextLong();
        imageView.setTag(R.id.random_number, Long.valueOf(randomNumber));
        imageView.setTag(R.id.left_tries, MAX_TRIES_COUNT);
        internalLoadImage(item, imageView, width, height, randomNumber);
    }

    /**
     * Retries pass the original token rather than a new one, so a delayed retry keeps applying
     * only while the view has not been rebound.
     */
    private void internalLoadImage(final MultistationItem item, final ImageView imageView, final int width, final int height, final long randomNumber) {
        // Passes the icon URL, its URL-encoded form from encode, the icon MD5 and the target size.
        // The callback is delivered through the HandlerWrapper's handler, so it can touch the
        // ImageView directly.
        atlasCache.loadOrGetDrawable(item.getIcon(), encode(item), item.getIconMd5(), width, height, true, null, new AtlasCache.LoadDrawableCallback() {

            @Override
            public void loaded(Drawable drawable, Object data) {
                // ignore results for a view that has since been rebound to another item
                if (imageView.getTag(R.id.random_number) instanceof Long) {
                    long localRandomNumber = (Long)imageView.getTag(R.id.random_number);
                    if (localRandomNumber == randomNumber) {
                        if (drawable != null) {
                            imageView.setImageDrawable(drawable);
                        } else {
                            LogFactory.get().i(PlaylistActivity.class, "Bitmap is not loaded");
                            boolean canRetry = false;
                            // A missing or non-Integer counter is set to 0, which allows exactly
                            // this one retry and then stops at the leftTries <= 0 branch.
                            if (!(imageView.getTag(R.id.left_tries) instanceof Integer)) {
                                LogFactory.get().w(PlaylistActivity.class, "Left tries not found. Trying only once");
                                imageView.setTag(R.id.left_tries, 0);
                                canRetry = true;
                            } else {
                                int leftTries = (Integer)imageView.getTag(R.id.left_tries);
                                if (leftTries <= 0) {
                                    LogFactory.get().i(PlaylistActivity.class, "Can't load image. Skipping.");
                                } else {
                                    imageView.setTag(R.id.left_tries, leftTries - 1);
                                    LogFactory.get().i(PlaylistActivity.class, "Left " + (leftTries - 1) + " tries. Retrying");
                                    canRetry = true;
                                }
                            }
                            if (canRetry) {
                                // The retry runs after 500 ms and re-enters internalLoadImage with
                                // the same token, so the token check above is applied again on its
                                // result.
                                handlerWrapper.postDelayed(new Runnable() {
                                    
                                    @Override
                                    public void run() {
                                        internalLoadImage(item, imageView, width, height, randomNumber);
                                        
                                    }
                                }, 500);
                            }
                        }
                    }
                }
            }
        }, handlerWrapper.getHandler());
    }
    
    /**
     * UTF-8 is a charset every Java platform must support, so in practice the catch is never
     * reached; if it were, an empty string would be returned.
     */
    private String encode(MultistationItem item) {
        String result = "";
        try {
            result = URLEncoder.encode(item.getIcon(), "utf-8");
        } catch (UnsupportedEncodingException e) {
            LogFactory.get().e(SelectStationActivity.class, "can't find UTF-8", e);
        }
        return result;
    }
}
