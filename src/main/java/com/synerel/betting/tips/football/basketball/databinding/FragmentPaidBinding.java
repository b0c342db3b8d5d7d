/*
 * Gives typed access to the list, two progress bars, a loading container and a swipe-refresh
 * container in the fragment_paid layout, under a ConstraintLayout root. It follows the same
 * structure as the free-list binding but uses its own ids RCviewPaid, loadingMorePaid and
 * swiperefreshpaid. It also reuses the id names loadingLayout and progressbar. Each inflate or
 * bind call returns a new binding, or throws naming the first id it could not resolve.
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

public final class FragmentPaidBinding implements ViewBinding {
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final RecyclerView RCviewPaid;

    /**
     * Looked up through R.id.loadingLayout, the same id name the free-list binding uses; each
     * binding searches only its own root, so the two do not collide.
     */
    @NonNull
    public final RelativeLayout loadingLayout;

    @NonNull
    public final ProgressBar loadingMorePaid;

    @NonNull
    public final ProgressBar progressbar;

    @NonNull
    public final SwipeRefreshLayout swiperefreshpaid;

    private FragmentPaidBinding(@NonNull ConstraintLayout rootView, @NonNull RecyclerView RCviewPaid,
                                @NonNull RelativeLayout loadingLayout, @NonNull ProgressBar loadingMorePaid,
                                @NonNull ProgressBar progressbar, @NonNull SwipeRefreshLayout swiperefreshpaid) {
        this.rootView = rootView;
        this.RCviewPaid = RCviewPaid;
        this.loadingLayout = loadingLayout;
        this.loadingMorePaid = loadingMorePaid;
        this.progressbar = progressbar;
        this.swiperefreshpaid = swiperefreshpaid;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentPaidBinding inflate(@NonNull LayoutInflater inflater) {
        // With no parent, the root gets no container layout parameters and is not attached
        // anywhere.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentPaidBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Passing false makes the inflater return this layout's root, which bind needs, rather
        // than the parent.
        View root = inflater.inflate(R.layout.fragment_paid, parent, false);
        if (attachToParent) {
            // Attaching needs a non-null parent; a true flag with null throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentPaidBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            // If RCviewPaid is present but loadingMorePaid is not, the break leaves id at
            // R.id.loadingMorePaid, and progressbar and swiperefreshpaid are never checked.
            id = R.id.RCviewPaid;
            RecyclerView RCviewPaid = ViewBindings.findChildViewById(rootView, id);
            if (RCviewPaid == null) {
                break missingId;
            }

            id = R.id.loadingLayout;
            RelativeLayout loadingLayout = ViewBindings.findChildViewById(rootView, id);
            if (loadingLayout == null) {
                break missingId;
            }

            id = R.id.loadingMorePaid;
            ProgressBar loadingMorePaid = ViewBindings.findChildViewById(rootView, id);
            if (loadingMorePaid == null) {
                break missingId;
            }

            id = R.id.progressbar;
            ProgressBar progressbar = ViewBindings.findChildViewById(rootView, id);
            if (progressbar == null) {
                break missingId;
            }

            id = R.id.swiperefreshpaid;
            SwipeRefreshLayout swiperefreshpaid = ViewBindings.findChildViewById(rootView, id);
            if (swiperefreshpaid == null) {
                break missingId;
            }

            // Reached only when all five views were found; the cast throws ClassCastException
            // unless the root is a ConstraintLayout.
            return new FragmentPaidBinding((ConstraintLayout) rootView, RCviewPaid, loadingLayout, loadingMorePaid,
                    progressbar, swiperefreshpaid);
        }
        // The id is turned into its resource name so the exception names the absent view.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
