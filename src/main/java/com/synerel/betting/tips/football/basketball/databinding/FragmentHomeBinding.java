/*
 * Binds ten views of the fragment_home layout under a RelativeLayout root: a bottom menu, a
 * FrameLayout, five AppCompatButtons, an ImageView, a horizontal scroll menu and a coin TextView.
 * The inflate overloads produce the view tree and delegate to bind. bind resolves each id in a
 * fixed order and either builds the binding or throws, naming the first id it could not find.
 * Callers reach the views through the final fields, and the binding keeps no other state.
 */
package com.synerel.betting.tips.football.basketball.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.synerel.betting.tips.football.basketball.R;

public final class FragmentHomeBinding implements ViewBinding {
    @NonNull
    private final RelativeLayout rootView;

    /**
     * The field name differs from its id, bottom_menu, so search the layout by the id when tracing
     * this view.
     */
    @NonNull
    public final RelativeLayout bottomMenu;

    /**
     * Only the FrameLayout reference is held; whatever is later placed inside it is not tracked by
     * this binding.
     */
    @NonNull
    public final FrameLayout fragmentLayout;

    @NonNull
    public final AppCompatButton freeBtn;

    @NonNull
    public final ImageView imageView2;

    @NonNull
    public final AppCompatButton paidBtn;

    @NonNull
    public final HorizontalScrollView sectionMenu;

    @NonNull
    public final AppCompatButton shopBtn;

    /**
     * The binding never writes to this TextView; any text shown comes from callers using this
     * field.
     */
    @NonNull
    public final TextView userCoin;

    @NonNull
    public final AppCompatButton vipBtn;

    @NonNull
    public final AppCompatButton wonBtn;

    private FragmentHomeBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout bottomMenu,
                                @NonNull FrameLayout fragmentLayout, @NonNull AppCompatButton freeBtn,
                                @NonNull ImageView imageView2, @NonNull AppCompatButton paidBtn,
                                @NonNull HorizontalScrollView sectionMenu, @NonNull AppCompatButton shopBtn,
                                @NonNull TextView userCoin, @NonNull AppCompatButton vipBtn,
                                @NonNull AppCompatButton wonBtn) {
        this.rootView = rootView;
        this.bottomMenu = bottomMenu;
        this.fragmentLayout = fragmentLayout;
        this.freeBtn = freeBtn;
        this.imageView2 = imageView2;
        this.paidBtn = paidBtn;
        this.sectionMenu = sectionMenu;
        this.shopBtn = shopBtn;
        this.userCoin = userCoin;
        this.vipBtn = vipBtn;
        this.wonBtn = wonBtn;
    }

    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    @NonNull
    public static FragmentHomeBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
                                              boolean attachToParent) {
        // Inflating with false keeps the returned view as this layout's own root; the parent, if
        // any, only supplies layout parameters.
        View root = inflater.inflate(R.layout.fragment_home, parent, false);
        if (attachToParent) {
            // Attaching is done by hand, so a true flag with a null parent throws
            // NullPointerException here.
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static FragmentHomeBinding bind(@NonNull View rootView) {
        // Breaks out with the id of the first required view that is missing.
        int id;
        missingId: {
            // There are ten checks in a fixed order: a layout lacking both shopBtn and wonBtn
            // reports shopBtn, because shopBtn is checked seventh and wonBtn tenth.
            id = R.id.bottom_menu;
            RelativeLayout bottomMenu = ViewBindings.findChildViewById(rootView, id);
            if (bottomMenu == null) {
                break missingId;
            }

            id = R.id.fragmentLayout;
            FrameLayout fragmentLayout = ViewBindings.findChildViewById(rootView, id);
            if (fragmentLayout == null) {
                break missingId;
            }

            id = R.id.freeBtn;
            AppCompatButton freeBtn = ViewBindings.findChildViewById(rootView, id);
            if (freeBtn == null) {
                break missingId;
            }

            id = R.id.imageView2;
            ImageView imageView2 = ViewBindings.findChildViewById(rootView, id);
            if (imageView2 == null) {
                break missingId;
            }

            id = R.id.paidBtn;
            AppCompatButton paidBtn = ViewBindings.findChildViewById(rootView, id);
            if (paidBtn == null) {
                break missingId;
            }

            id = R.id.sectionMenu;
            HorizontalScrollView sectionMenu = ViewBindings.findChildViewById(rootView, id);
            if (sectionMenu == null) {
                break missingId;
            }

            id = R.id.shopBtn;
            AppCompatButton shopBtn = ViewBindings.findChildViewById(rootView, id);
            if (shopBtn == null) {
                break missingId;
            }

            id = R.id.userCoin;
            TextView userCoin = ViewBindings.findChildViewById(rootView, id);
            if (userCoin == null) {
                break missingId;
            }

            id = R.id.vipBtn;
            AppCompatButton vipBtn = ViewBindings.findChildViewById(rootView, id);
            if (vipBtn == null) {
                break missingId;
            }

            id = R.id.wonBtn;
            AppCompatButton wonBtn = ViewBindings.findChildViewById(rootView, id);
            if (wonBtn == null) {
                break missingId;
            }

            // The root and the ten views go to the constructor in the order of its parameters; the
            // RelativeLayout cast throws ClassCastException for a root of another type.
            return new FragmentHomeBinding((RelativeLayout) rootView, bottomMenu, fragmentLayout, freeBtn, imageView2,
                    paidBtn, sectionMenu, shopBtn, userCoin, vipBtn, wonBtn);
        }
        // getResourceName maps the id left by the break, such as R.id.sectionMenu, to its readable
        // name for the message.
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
