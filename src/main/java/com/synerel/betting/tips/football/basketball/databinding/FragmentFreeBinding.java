/*
 * Gives typed access to the list, the loading indicators and the swipe-refresh container in the
 * fragment_free layout, whose root is a ConstraintLayout. Inflation always goes through bind,
 * which checks five ids in a fixed order. bind either returns a fully populated binding or throws,
 * naming the first id it could not resolve. The binding only keeps references; it sets no
 * listeners or values on the views.
 */
package com.synerel.betting.tips.football.basketball.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synerel.betting.tips.football.basketball.R;

public final class FragmentFreeBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView RCview;

    @NonNull
    public final RelativeLayout loadingLayout;

    /**
     * loadingMore and progressbar have the same type but separate ids, so each field refers to its
     * own ProgressBar.
     */
    @NonNull
    public final ProgressBar loadingMore;

    @NonNull
    public final ProgressBar progressbar;

    @NonNull
    public final SwipeRefreshLayout swiperefresh;

    private FragmentFreeBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView RCview,
                                @NonNull RelativeLayout loadingLayout, @NonNull ProgressBar loadingMore,
                                @NonNull ProgressBar progressbar, @NonNull SwipeRefreshLayout swiperefresh) {
        this.rootView = rootView;
        this.RCview = RCview;
        this.loadingLayout = loadingLayout;
        this.loadingMore = loadingMore;
        this.progressbar = progressbar;
        this.swiperefresh = swiperefresh;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentFreeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentFreeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Passing false keeps the returned view as this layout's root, not the parent; attaching,
        // if requested, is done by hand and needs a non-null parent.
        View root = inflater.inflate(R.layout.fragment_free, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentFreeBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            // The first failing lookup wins: if RCview is found but loadingLayout is not, the
            // break leaves id equal to R.id.loadingLayout and the later ids are never checked.
            id = R.id.RCview;
            RecyclerView RCview = ViewBindings.findChildViewById(rootView, id);
            if (RCview == null) {
                break missingId;
            }

            id = R.id.loadingLayout;
            RelativeLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
            if (loadingLayout == null) {
                break missingId;
            }

            id = R.id.loadingMore;
            ProgressBar loadingMore = ViewBindings.findChildViewById(rootView, id);
            if (loadingMore == null) {
                break missingId;
            }

            id = R.id.progressbar;
            ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
            if (progressbar == null) {
                break missingId;
            }

            id = R.id.swiperefresh;
            // Checked last, so an absent swiperefresh is reported only when the four views before
            // it were all found.
            SwipeRefreshLayout swiperefresh = ViewBindings.findChildViewById(rootView, id);
            if (swiperefresh == null) {
                break missingId;
            }

            // The root is cast to ConstraintLayout, which throws ClassCastException if the layout
            // root has another type.
            return new FragmentFreeBinding((ConstraintLayout) rootView, RCview, loadingLayout, loadingMore, progressbar,
                    swiperefresh);
        }
        // Converts the remembered id into a resource name for the exception message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
