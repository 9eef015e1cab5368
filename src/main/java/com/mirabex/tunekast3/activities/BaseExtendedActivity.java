package com.mirabex.tunekast3.activities;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;

import java.util.HashSet;
import java.util.Set;

/**
 * Hosts child activities as stacked views in one content frame; the last child view is the one
 * shown, and Back pops it before the host itself may exit.
 */
public abstract class BaseExtendedActivity extends BaseActivityGroup
{
    private LocalActivityManager activityManager;
    private ViewGroup contentViewLayout;
    private ViewGroup.LayoutParams contentViewLayoutParams;
    private Set<PopActivityListener> popActivityListeners;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        popActivityListeners = new HashSet<PopActivityListener>();

        // Must run before setContentView and the lookups below, since launch and pop rely on these
        // fields; the content view id must name a FrameLayout or the cast throws.
        activityManager = getLocalActivityManager();
        setContentView(getExtendedActivityLayoutId());
        contentViewLayout = (FrameLayout)findViewById(getContentViewId());
        contentViewLayoutParams = getContentViewLayoutParams();
    }

    protected abstract int getExtendedActivityLayoutId();

    protected abstract int getContentViewId();

    protected abstract ViewGroup.LayoutParams getContentViewLayoutParams();

    /**
     * Counts child views, not manager entries, so a view removed without destroying its activity
     * no longer counts as open.
     */
    protected boolean hasOpenedActivities()
    {
        return contentViewLayout.getChildCount() > 0;
    }

    /**
     * Returning false makes Back with no open child consumed here, so the host stays open.
     */
    protected boolean onExiting()
    {
        return true;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event)
    {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            switch (event.getKeyCode())
            {
                case KeyEvent.KEYCODE_BACK:
                    if (hasOpenedActivities())
                    {
                        // A child that owns its close (for example to animate out first) is asked
                        // to close and must pop itself; otherwise the top child is popped at once.
                        Activity activity = activityManager.getActivity((String)contentViewLayout.getChildAt(contentViewLayout.getChildCount() - 1).getTag());
                        if (activity instanceof ResponsibleForClose)
                        {
                            ((ResponsibleForClose)activity).closeActivity();
                        } else
                        {
                            popActivity();
                        }

                        return true;
                    } else
                    {
                        if (!onExiting()) return true;
                    }
                    break;
            }
        }

        return super.dispatchKeyEvent(event);
    }

    public void launchActivity(String activityTag, Intent activityIntent)
    {
        // CLEAR_TOP is set on the caller's intent, so the same intent object is changed for the
        // caller too.
        activityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        Window activityWindow = activityManager.startActivity(activityTag, activityIntent);
        View activityView = activityWindow.getDecorView();
        activityView.setTag(activityTag);
        contentViewLayout.addView(activityView, contentViewLayoutParams);
    }

    /**
     * Launches the activity with the given id and intent if no activity is shown.
     * Otherwise closes the activity with the given id, if it is open.
     *
     * @param className the id of the activity
     * @param intent    the intent to start the new activity with.
     */
    public void launchSingleActivity(String className, Intent intent)
    {
        // When anything is open, this never launches; it only closes the named activity if
        // present, so calling it twice toggles open and closed.
        if (hasOpenedActivities())
        {
            // An activity is already shown, close the one with this id if it is open.
            Activity activity = activityManager.getActivity(className);

            if (activity != null)
            {
                if (activity instanceof ResponsibleForClose)
                {
                    ((ResponsibleForClose)activity).closeActivity();
                } else
                {
                    popActivityById(className);
                }
            }
        } else
        {
            launchActivity(className, intent);
        }
    }

    /**
     * Remove the currently shown activity from the context.
     */
    public void popActivity()
    {
        if (hasOpenedActivities())
        {
            // The top view carries its own activity id, since the manager's current id is not
            // moved down once it destroys a child.
            View activityViewToRemove = contentViewLayout.getChildAt(contentViewLayout.getChildCount() - 1);

            String currentActiveActivityId = (String)activityViewToRemove.getTag();
            
            Activity activity = activityManager.getActivity(currentActiveActivityId);

            activityManager.destroyActivity(currentActiveActivityId, true);

            contentViewLayout.removeView(activityViewToRemove);
            firePopActivityListeners(activity);
        }
    }

    /**
     * Remove activity with given id from the context.
     *
     * @param activityId the id of the activity to pop.
     */
    public void popActivityById(String activityId)
    {
        if (hasOpenedActivities())
        {
            Activity activity = activityManager.getActivity(activityId);

            if (activity != null)
            {
                activityManager.destroyActivity(activityId, true);
                // Removes that activity's own decor view, so a popped entry below the top leaves
                // the order of the rest unchanged.
                contentViewLayout.removeView(activity.getWindow().getDecorView());
                firePopActivityListeners(activity);
            }
        }
    }

    protected String getCurrentActivityId()
    {
        return activityManager.getCurrentId();
    }

    private void firePopActivityListeners(Activity activity)
    {
        // Listeners sit in a HashSet, so each is called once in no set order; adding or removing
        // one from inside activityPopped would break this loop.
        for (PopActivityListener listener : popActivityListeners)
        {
            if (listener != null)
            {
                listener.activityPopped(activity);
            }
        }
    }

    public void addPopActivityListener(PopActivityListener listener)
    {
        popActivityListeners.add(listener);
    }

    public void removePopActivityListener(PopActivityListener listener)
    {
        popActivityListeners.remove(listener);
    }

    /**
     * Use this method for expand touch area of small view to big view
     * @param bigView View which touch area will be expanded
     * @param smallView View which receives the touches of the expanded area
     */
    public static void expandTouchArea(final View bigView, final View smallView)
    {
        // Posted so the size is read after layout; before then width and height would be 0 and the
        // delegate area empty.
        bigView.post(new Runnable() {
            public void run() {
                Rect bigRect = new Rect(0, 0, bigView.getWidth(), bigView.getHeight());
                bigView.setTouchDelegate(new TouchDelegate(bigRect , smallView));
            }
        });
    }
}
