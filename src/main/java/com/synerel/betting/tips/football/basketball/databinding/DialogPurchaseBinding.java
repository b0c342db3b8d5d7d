/*
 * Binds the four plan buttons of the dialog_purchase layout to fields on an object whose root is a
 * RelativeLayout. Callers either use an inflate overload, which always ends in bind, or call bind
 * on a view they already have. bind checks the buttons in the order monthly, six-month,
 * three-month, yearly and stops at the first it cannot find. So only one absent id is reported,
 * even when several are absent.
 */
package com.synerel.betting.tips.football.basketball.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synerel.betting.tips.football.basketball.R;

public final class DialogPurchaseBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button monthlyBtn;

    @NonNull
    public final Button sixMonthBtn;

    @NonNull
    public final Button threeMonthBtn;

    @NonNull
    public final Button yearlyBtn;

    private DialogPurchaseBinding(@NonNull RelativeLayout rootView, @NonNull Button monthlyBtn,
                                  @NonNull Button sixMonthBtn, @NonNull Button threeMonthBtn, @NonNull Button yearlyBtn) {
        this.rootView = rootView;
        this.monthlyBtn = monthlyBtn;
        this.sixMonthBtn = sixMonthBtn;
        this.threeMonthBtn = threeMonthBtn;
        this.yearlyBtn = yearlyBtn;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPurchaseBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent means the root gets no layout parameters from a container and is never
        // attached.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPurchaseBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                boolean attachToParent) {
        // With false, the inflater returns the layout's own root rather than the parent, which
        // bind needs for its lookups and cast; attaching happens separately below.
        View root = inflater.inflate(R.layout.dialog_purchase, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPurchaseBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            id = R.id.monthlyBtn;
            Button monthlyBtn = ViewBindings.findChildViewById(rootView, id);
            if (monthlyBtn == null) {
                break missingId;
            }

            id = R.id.sixMonthBtn;
            Button sixMonthBtn = ViewBindings.findChildViewById(rootView, id);
            if (sixMonthBtn == null) {
                break missingId;
            }

            id = R.id.threeMonthBtn;
            Button threeMonthBtn = ViewBindings.findChildViewById(rootView, id);
            if (threeMonthBtn == null) {
                break missingId;
            }

            id = R.id.yearlyBtn;
            Button yearlyBtn = ViewBindings.findChildViewById(rootView, id);
            if (yearlyBtn == null) {
                break missingId;
            }

            // A root that is not a RelativeLayout makes this cast throw ClassCastException even
            // though every button was found.
            return new DialogPurchaseBinding((RelativeLayout) rootView, monthlyBtn, sixMonthBtn, threeMonthBtn,
                    yearlyBtn);
        }
        // getResourceName turns the int left by the break into a readable name: with both the
        // three-month and yearly buttons absent, the message names threeMonthBtn because it is
        // checked first.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
