/*
 * Binds the activity_main layout's three TextViews to typed fields so callers skip repeated
 * lookups. Both inflate overloads build the view tree and pass it to bind, which finds each child
 * by resource id and throws if one is missing; getRoot returns the LinearLayout root for use as
 * screen content.
 */
package com.symefen.nzproxy.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.symefen.nzproxy.R;

public final class ActivityMainBinding implements ViewBinding {
    public final TextView detailText;
    public final TextView logText;
    private final LinearLayout rootView;
    public final TextView statusText;

    private ActivityMainBinding(LinearLayout rootView, TextView detailText, TextView logText, TextView statusText) {
        this.rootView = rootView;
        this.detailText = detailText;
        this.logText = logText;
        this.statusText = statusText;
    }

    @Override
    public LinearLayout getRoot() {
        return this.rootView;
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    public static ActivityMainBinding inflate(LayoutInflater inflater, ViewGroup parent, boolean attachToParent) {
        // Passing parent with attach false still lets the parent supply layout params; attaching
        // happens separately below.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        if (attachToParent) {
            // parent must be non-null whenever attachToParent is true, or this throws.
            parent.addView(root);
        }
        return bind(root);
    }

    public static ActivityMainBinding bind(View rootView) {
        // id records the failed lookup: it is reassigned only when a later lookup fails, so the
        // exception names the first missing view.
        int id = R.id.detailText;
        TextView detailText = ViewBindings.findChildViewById(rootView, id);
        if (detailText != null) {
            int logTextId = R.id.logText;
            TextView logText = ViewBindings.findChildViewById(rootView, logTextId);
            if (logText != null) {
                int statusTextId = R.id.statusText;
                TextView statusText = ViewBindings.findChildViewById(rootView, statusTextId);
                if (statusText != null) {
                    // The cast requires the root to be a LinearLayout; another root type throws
                    // ClassCastException.
                    return new ActivityMainBinding((LinearLayout) rootView, detailText, logText, statusText);
                }
                id = statusTextId;
            } else {
                id = logTextId;
            }
        }
        // Example: if logText is absent, id holds R.id.logText, so the message reports that
        // resource's name.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: " + missingId);
    }
}
