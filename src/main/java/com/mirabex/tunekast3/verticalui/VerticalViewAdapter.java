/*
 * Adapts a list of BlockLine entries to a ListView, giving each distinct pair of content type and
 * elements-in-view its own view type so that recycled views are reused only for matching layouts.
 * updateViewTypesCount assigns those indices and writes them onto the lines, and getItemViewType
 * and getView read them back. notifyDataSetChanged is throttled: it only sets a flag, and a
 * one-second Timer posts the real notification through the activity's handler wrapper, hiding
 * AdMarvel views while the list rebinds. Out-of-range positions yield a fallback line rather than
 * failing. pause and resume stop and restart that timer.
 */
package com.mirabex.tunekast3.verticalui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.admarvel.android.ads.AdMarvelView;
import com.mirabex.tunekast3.R;
import com.mirabex.tunekast3.activities.MainActivity;
import com.mirabex.tunekast3.utils.HandlerWrapper;
import com.axhive.logging.LogFactory;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class VerticalViewAdapter extends ArrayAdapter<BlockLine> {
    public static final int INVALID_LOCAL_ITEM_TYPE = -1;

    /**
     * Tag key under which each created view records the local type index it was built for, checked
     * by getView before reuse.
     */
    public static final int TAG_LOCAL_ID = R.id.block_local_id_tag;
    public static final int TAG_VIEW_BLOCK = 1;

    public static final int TAG_ITEM = 0;

    private VerticalViewFactory viewFactory;
    /**
     * Scratch key reused for every lookup; a fresh copy is stored on insert because this instance
     * is overwritten on the next iteration.
     */
    private ShortPair pair = new ShortPair();
    private HashMap<ShortPair, Integer> itemTypes;
    /**
     * Next index to hand out; indices are never reused, so the map only grows.
     */
    private int lastLocalType = 0;
    private BlockLine errorFakeBlockLine;
    private HandlerWrapper handlerWrapper;
    private Timer updateTimer;
    private boolean needUpdate = false;
    private ListView listView;

    public VerticalViewAdapter(MainActivity activity, int layoutResId, List<BlockLine> objects, VerticalViewFactory viewFactory,
                               BlockLine errorFakeBlockLine, ListView listView) {
        super(activity, layoutResId, objects);
        handlerWrapper = activity.getHandler();
        this.viewFactory = viewFactory;
        itemTypes = new HashMap<>();
        this.errorFakeBlockLine = errorFakeBlockLine;
        this.listView = listView;
        updateViewTypesCount();
    }

    @Override
    public void notifyDataSetChanged() {
        needUpdate = true;
        // Calls made while a timer exists only set the flag, so several changes within one second
        // collapse into a single refresh.
        if(updateTimer == null) {
            startUpdateTimer();
        }
    }

    private void startUpdateTimer() {
        cancelUpdateTimer();
        updateTimer = new Timer();
        // First check one second after starting, then every second until cancelled; an idle tick
        // with needUpdate false does nothing.
        updateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if(needUpdate) {
                    needUpdate = false;
                    // The timer runs on its own background thread, so the real notification is
                    // handed to the activity's handler wrapper.
                    handlerWrapper.post(new Runnable() {
                        @Override
                        public void run() {
                            final ListView listView = VerticalViewAdapter.this.listView;
                            // AdMarvel views are hidden before the superclass notification and
                            // shown again right after, inside the same posted runnable.
                            update(listView, View.INVISIBLE);
                            VerticalViewAdapter.super.notifyDataSetChanged();
                            update(listView, View.VISIBLE);
                        }
                    });
                }
            }

            // Walks the view tree depth-first and does not descend into an AdMarvelView itself.
            void update(ViewGroup vg, int visibility) {
                for(int i=0; i<vg.getChildCount(); i++) {
                    final View v = vg.getChildAt(i);
                    if(v instanceof  AdMarvelView) {
                        v.setVisibility(visibility);
                    } else if(v instanceof  ViewGroup){
                        update((ViewGroup) v, visibility);
                    }
                }
            }
        },     1000, 1000);
    }

    private void cancelUpdateTimer() {
        if(updateTimer != null) {
            updateTimer.cancel();
            updateTimer = null;
        }
    }

    public void resume() {
       // The needUpdate flag survives a pause, so a change made while paused is applied on the
       // first tick after resuming.
       startUpdateTimer();
    }

    public void pause() {
        cancelUpdateTimer();
    }

    /**
     * Count difference combinations of view types and elements in view type.<br>
     * Push type index to line;
     */
    public synchronized void updateViewTypesCount() {
        // Indices follow first-seen order across calls: lines with pairs (2,1), (5,3), (2,1) get
        // 0, 1, 0, and a later new pair gets 2. This is not called from notifyDataSetChanged, so
        // new combinations need an explicit call.
        for(int i=0; i<getCount(); i++) {
            BlockLine blockLine = getItem(i);
            pair.setKey(blockLine.getViewContentType());
            pair.setValue(blockLine.getElementsInView());
            Integer typeIndex = itemTypes.get(pair);
            if(typeIndex == null) {
                typeIndex = lastLocalType;
                itemTypes.put(new ShortPair(pair.getKey(), pair.getValue()), typeIndex);
                lastLocalType++;
            }
            blockLine.setLocalViewId(typeIndex);
        }
    }

    @Override
    public int getViewTypeCount() {
        // Reports at least one type, even before any line has been counted.
        return itemTypes != null ? Math.max(1, itemTypes.size()) : 1;
    }

    @Override
    public BlockLine getItem(int position) {
        BlockLine result;
        // Any position outside 0..count-1 returns errorFakeBlockLine, so callers below never get
        // null for a bad index.
        if(position < getCount() && position >= 0) {
            result = super.getItem(position);
        } else {
            result = errorFakeBlockLine;
        }
        return result;
    }

    @Override
    public int getItemViewType(int position) {
        BlockLine blockLine = getItem(position);
        return blockLine.getLocalViewId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Only logged; the fallback line from getItem is still used to build the view.
        if(position >= getCount()) {
            LogFactory.get().e(VerticalViewAdapter.class, "GetView Index is out of bound! Get view pos=" + position + ", count=" + getCount());
        }
        boolean needCreate = false;
        BlockLine blockLine = getItem(position);
        if(convertView == null) {
            LogFactory.get().i(VerticalViewAdapter.class, "no view, need create");
            needCreate = true;
        } else {
            // A recycled view is reused only when its tag is an Integer equal to this line's type
            // index; a missing or different tag forces a new view.
            Object viewLocalIdTag = convertView.getTag(TAG_LOCAL_ID);
            if(viewLocalIdTag != null && viewLocalIdTag instanceof Integer) {
                int viewLocalId = (int) viewLocalIdTag;
                if(blockLine.getLocalViewId() != viewLocalId) {
                    needCreate = true;
                    LogFactory.get().i(VerticalViewAdapter.class, "Have view and id, but not equals: view=" +viewLocalId + ", line=" +blockLine.getLocalViewId()) ;
                } else {
                       LogFactory.get().i(VerticalViewAdapter.class, "View and line are equals: view=" +viewLocalId + ", line=" +blockLine.getLocalViewId()) ;
                }
            } else {
                LogFactory.get().i(VerticalViewAdapter.class, "Have view, but no local id, need create");
                needCreate = true;
            }
        }
        VerticalItemView result;
        if(needCreate) {
            result = blockLine.getBlock().createView(viewFactory, blockLine);
            LogFactory.get().i(VerticalViewAdapter.class, "Create view = " + VerticalItemView.logViewTypes(result));
        } else {
            // Reuse assumes convertView is a VerticalItemView; its old block data is cleared
            // before the line sets it up again.
            result = (VerticalItemView) convertView;
            LogFactory.get().i(VerticalViewAdapter.class, "Set view = " + VerticalItemView.logViewTypes(result));
            result.clearBlockData();
        }

        // If createView returns null, the passed convertView is returned unchanged.
        if(result != null) {
            blockLine.getBlock().setupView(blockLine, result);
            result.setTag(TAG_LOCAL_ID, blockLine.getLocalViewId());
            convertView = result;
        }
        return convertView;

    }

    /**
     * Mutable map key of two shorts; int arguments are truncated by the casts, so 70000 is stored
     * as 4464.
     */
    public static class ShortPair {
        private short key;
        private short value;

        public ShortPair(int key, int value) {
            this.key = (short) key;
            this.value = (short) value;
        }

        public void set(short key, short value) {
            this.key = key;
            this.value = value;
        }

        public void set(int key, int value) {
            this.key = (short) key;
            this.value = (short) value;
        }

        public ShortPair() {
            this.key = 0;
            this.value = 0;
        }


        public int getKey() {
            return key;
        }

        public void setKey(int key) {
            this.key = (short) key;
        }

        public int getValue() {
            return value;
        }

        public void setValue(int value) {
            this.value = (short) value;
        }

        @Override
        public String toString() {
            return "{ key : " + key + ", value : " + value + " }";
        }

        @Override
        public int hashCode() {
            // For a short key, shifting right by 16 gives 0 when the key is non-negative and -1
            // when negative, so (2,1) and (5,1) both hash to 1; equals still tells them apart.
            return (key >> 16) + value;
        }

        @Override
        public boolean equals(Object obj) {
            boolean result;
            if(obj != null && obj instanceof ShortPair) {
                ShortPair pair = (ShortPair) obj;
                result = pair.getKey() == this.getKey() && pair.getValue() == this.getValue();
            } else {
                // For anything other than a ShortPair, this falls back to identity comparison,
                // which is false here.
                result = super.equals(obj);
            }
            return result;
        }
    }
}
