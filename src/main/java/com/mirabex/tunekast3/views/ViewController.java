/*
 * Base for objects that inflate a layout into a parent and receive activity lifecycle calls as
 * empty hooks for subclasses to override.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

public class ViewController
{
    protected Context context;
    protected ViewGroup viewGroup;
    protected View view;

    public ViewController(Context context) {
        this.context = context;
    }

    public void initializeUi(ViewGroup parent, int layoutId)
    {
        viewGroup = parent;
        // With a non-null parent, View.inflate attaches the layout and returns the parent, so view
        // and viewGroup refer to the same group.
        view = View.inflate(context, layoutId, parent);
    }

    public void onActivityResume() {}

    public void onActivityPause() {}

    public void onActivityDestroy() {}

    public ViewGroup getViewGroup() {
        return viewGroup;
    }

    public Context getContext() {
        return context;
    }

    public View getView() {
        return view;
    }
}
