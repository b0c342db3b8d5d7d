/*
 * Binds the five purchase buttons of the dialog_purchase_wand layout, under a RelativeLayout root,
 * to public final fields. The inflate overloads inflate the layout, optionally attach it and hand
 * it to bind. bind looks the buttons up one by one and either builds the binding in a single
 * constructor call or throws a NullPointerException naming the first id it could not find. Each
 * call yields a new binding, and instances share no state.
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

public final class DialogPurchaseWandBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final Button purchase100;

    @NonNull
    public final Button purchase1000;

    @NonNull
    public final Button purchase10000;

    @NonNull
    public final Button purchase500;

    @NonNull
    public final Button purchase5000;

    /**
     * Private, so a binding can only come from bind after every button has been checked non-null.
     */
    private DialogPurchaseWandBinding(@NonNull RelativeLayout rootView, @NonNull Button purchase100,
                                      @NonNull Button purchase1000, @NonNull Button purchase10000, @NonNull Button purchase500,
                                      @NonNull Button purchase5000) {
        this.rootView = rootView;
        this.purchase100 = purchase100;
        this.purchase1000 = purchase1000;
        this.purchase10000 = purchase10000;
        this.purchase500 = purchase500;
        this.purchase5000 = purchase5000;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static DialogPurchaseWandBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static DialogPurchaseWandBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                                    boolean attachToParent) {
        // Parent is used only for layout parameters; letting the inflater attach would make it
        // return the parent instead of this layout's root.
        View root = inflater.inflate(R.layout.dialog_purchase_wand, parent, false);
        if (attachToParent) {
            // When attachToParent is true the parent must be non-null, or this call throws
            // NullPointerException.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static DialogPurchaseWandBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            // Lookups run 100, 1000, 10000, 500, 5000 rather than by amount, so with both
            // purchase500 and purchase10000 absent the error names purchase10000.
            id = R.id.purchase100;
            Button purchase100 = ViewBindings.findChildViewById(rootView, id);
            if (purchase100 == null) {
                break missingId;
            }

            id = R.id.purchase1000;
            Button purchase1000 = ViewBindings.findChildViewById(rootView, id);
            if (purchase1000 == null) {
                break missingId;
            }

            id = R.id.purchase10000;
            Button purchase10000 = ViewBindings.findChildViewById(rootView, id);
            if (purchase10000 == null) {
                break missingId;
            }

            id = R.id.purchase500;
            Button purchase500 = ViewBindings.findChildViewById(rootView, id);
            if (purchase500 == null) {
                break missingId;
            }

            id = R.id.purchase5000;
            Button purchase5000 = ViewBindings.findChildViewById(rootView, id);
            if (purchase5000 == null) {
                break missingId;
            }

            // Reached only when all five lookups succeeded; the RelativeLayout cast still throws
            // ClassCastException for a root of another type.
            return new DialogPurchaseWandBinding((RelativeLayout) rootView, purchase100, purchase1000, purchase10000,
                    purchase500, purchase5000);
        }
        // The id left by the break is turned into its resource name so the exception says which
        // button is absent.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
