/*
 * Binds seven AppCompatButtons of the fragment_shop layout, under a RelativeLayout root, to public
 * final fields. bind resolves them in the order buyDiamondBtn, htftBtn, oddsBtn, ovunBtn,
 * packet1btn, packet2btn, platBtn. It stops at the first id with no view and throws a
 * NullPointerException naming it. The inflate overloads only produce and optionally attach the
 * view tree before delegating to bind, so every binding has passed the same checks.
 */
package com.synerel.betting.tips.football.basketball.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synerel.betting.tips.football.basketball.R;

public final class FragmentShopBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final AppCompatButton buyDiamondBtn;

    @NonNull
    public final AppCompatButton htftBtn;

    @NonNull
    public final AppCompatButton oddsBtn;

    @NonNull
    public final AppCompatButton ovunBtn;

    @NonNull
    public final AppCompatButton packet1btn;

    @NonNull
    public final AppCompatButton packet2btn;

    @NonNull
    public final AppCompatButton platBtn;

    /**
     * Private, so instances exist only after bind has confirmed that all seven buttons are
     * present.
     */
    private FragmentShopBinding(@NonNull RelativeLayout rootView, @NonNull AppCompatButton buyDiamondBtn,
                                @NonNull AppCompatButton htftBtn, @NonNull AppCompatButton oddsBtn,
                                @NonNull AppCompatButton ovunBtn, @NonNull AppCompatButton packet1btn,
                                @NonNull AppCompatButton packet2btn, @NonNull AppCompatButton platBtn) {
        this.rootView = rootView;
        this.buyDiamondBtn = buyDiamondBtn;
        this.htftBtn = htftBtn;
        this.oddsBtn = oddsBtn;
        this.ovunBtn = ovunBtn;
        this.packet1btn = packet1btn;
        this.packet2btn = packet2btn;
        this.platBtn = platBtn;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentShopBinding inflate(@NonNull LayoutInflater inflater) {
        // A null parent gives the root no container layout parameters and never attaches it.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentShopBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // False keeps the returned view as this layout's root, not the parent, so the cast and
        // lookups in bind see the right tree.
        View root = inflater.inflate(R.layout.fragment_shop, parent, false);
        if (attachToParent) {
            // Attaching is done here by hand, which needs a non-null parent whenever
            // attachToParent is true.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentShopBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            // Order decides what is reported: if packet1btn and packet2btn are both absent, the
            // break happens at packet1btn with id set to R.id.packet1btn, and packet2btn and
            // platBtn are never looked up.
            id = R.id.buyDiamondBtn;
            AppCompatButton buyDiamondBtn = ViewBindings.findChildViewById(rootView, id);
            if (buyDiamondBtn == null) {
                break missingId;
            }

            id = R.id.htftBtn;
            AppCompatButton htftBtn = ViewBindings.findChildViewById(rootView, id);
            if (htftBtn == null) {
                break missingId;
            }

            id = R.id.oddsBtn;
            AppCompatButton oddsBtn = ViewBindings.findChildViewById(rootView, id);
            if (oddsBtn == null) {
                break missingId;
            }

            id = R.id.ovunBtn;
            AppCompatButton ovunBtn = ViewBindings.findChildViewById(rootView, id);
            if (ovunBtn == null) {
                break missingId;
            }

            id = R.id.packet1btn;
            AppCompatButton packet1btn = ViewBindings.findChildViewById(rootView, id);
            if (packet1btn == null) {
                break missingId;
            }

            id = R.id.packet2btn;
            AppCompatButton packet2btn = ViewBindings.findChildViewById(rootView, id);
            if (packet2btn == null) {
                break missingId;
            }

            id = R.id.platBtn;
            AppCompatButton platBtn = ViewBindings.findChildViewById(rootView, id);
            if (platBtn == null) {
                break missingId;
            }

            // All seven buttons were found; the RelativeLayout cast throws ClassCastException if
            // the layout root has a different type.
            return new FragmentShopBinding((RelativeLayout) rootView, buyDiamondBtn, htftBtn, oddsBtn, ovunBtn,
                    packet1btn, packet2btn, platBtn);
        }
        // getResourceName converts the int id into its package:type/entry name so the message
        // names the absent button.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
