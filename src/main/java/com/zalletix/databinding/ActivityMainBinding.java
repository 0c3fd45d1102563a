/*
 * Wires the activity_main layout's views into typed final fields, so callers reach each control
 * without repeated id lookups. Either inflate overload builds the view tree and passes its root to
 * bind. bind looks up ten ids in turn under that root, throws on the first one it cannot find,
 * then casts the root to ConstraintLayout and calls the private constructor. All fields are set
 * once there and never reassigned.
 */
package com.zalletix.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.zalletix.R;

/**
 * Generated binding class for activity_main.xml
 */
public final class ActivityMainBinding implements ViewBinding {

    /**
     * Returned by getRoot; it is bind's argument after the ConstraintLayout cast, so it is the top
     * of the layout, not any parent it was added to.
     */
    @NonNull private final ConstraintLayout rootView;

    /**
     * Each public field holds the view found under the id of the same name, and bind guarantees
     * none of them is null.
     */
    public final RecyclerView classificationsRecyclerView;
    public final TextView emptyText;
    public final MaterialButton importFolderButton;
    public final TextView recentLabel;
    public final TextInputEditText serverUrlInput;
    public final TextView serverUrlLabel;
    public final TextInputLayout serverUrlLayout;
    public final TextView statusLabel;
    public final TextView statusText;
    public final MaterialButton toggleServiceButton;

    /**
     * Private so that every instance comes through bind, after every required view has been found.
     */
    private ActivityMainBinding(@NonNull ConstraintLayout rootView,
            RecyclerView classificationsRecyclerView,
            TextView emptyText,
            MaterialButton importFolderButton,
            TextView recentLabel,
            TextInputEditText serverUrlInput,
            TextView serverUrlLabel,
            TextInputLayout serverUrlLayout,
            TextView statusLabel,
            TextView statusText,
            MaterialButton toggleServiceButton) {
        this.rootView = rootView;
        this.classificationsRecyclerView = classificationsRecyclerView;
        this.emptyText = emptyText;
        this.importFolderButton = importFolderButton;
        this.recentLabel = recentLabel;
        this.serverUrlInput = serverUrlInput;
        this.serverUrlLabel = serverUrlLabel;
        this.serverUrlLayout = serverUrlLayout;
        this.statusLabel = statusLabel;
        this.statusText = statusText;
        this.toggleServiceButton = toggleServiceButton;
    }

    /**
     * Hand this to setContentView or a parent; the field views are descendants of it.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
        // Null parent with false means the tree is created detached and no parent layout params
        // are applied to its root.
        return inflate(inflater, null, false);
    }

    @NonNull
    public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent,
            boolean attachToParent) {
        // Always inflated with attachToRoot false, because inflating with true would return the
        // parent rather than the layout's own root, which bind must receive.
        View root = inflater.inflate(R.layout.activity_main, parent, false);
        // A true flag needs a non-null parent, since addView is called on it directly; the
        // one-argument overload avoids this by pairing null with false.
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityMainBinding bind(@NonNull View rootView) {
        // Reused for every lookup so that each throw reports the id of the lookup that just
        // failed.
        int id;
        
        id = R.id.classificationsRecyclerView;
        // The type is unchecked against the layout, so a view with this id but another type throws
        // ClassCastException here, not the null check below.
        RecyclerView classificationsRecyclerView = ViewBindings.findChildViewById(rootView, id);
        if (classificationsRecyclerView == null) {
            // getResourceName turns the int id into its package:type/name form, so a missing
            // status view is reported as com.zalletix:id/statusText rather than as a bare number.
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.emptyText;
        TextView emptyText = ViewBindings.findChildViewById(rootView, id);
        if (emptyText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.importFolderButton;
        MaterialButton importFolderButton = ViewBindings.findChildViewById(rootView, id);
        if (importFolderButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.recentLabel;
        TextView recentLabel = ViewBindings.findChildViewById(rootView, id);
        if (recentLabel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.serverUrlInput;
        TextInputEditText serverUrlInput = ViewBindings.findChildViewById(rootView, id);
        if (serverUrlInput == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.serverUrlLabel;
        TextView serverUrlLabel = ViewBindings.findChildViewById(rootView, id);
        if (serverUrlLabel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.serverUrlLayout;
        TextInputLayout serverUrlLayout = ViewBindings.findChildViewById(rootView, id);
        if (serverUrlLayout == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.statusLabel;
        TextView statusLabel = ViewBindings.findChildViewById(rootView, id);
        if (statusLabel == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.statusText;
        TextView statusText = ViewBindings.findChildViewById(rootView, id);
        if (statusText == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        id = R.id.toggleServiceButton;
        MaterialButton toggleServiceButton = ViewBindings.findChildViewById(rootView, id);
        if (toggleServiceButton == null) {
            throw new NullPointerException("Missing required view with ID: " + rootView.getResources().getResourceName(id));
        }

        // Lookups run in field order, so when both classificationsRecyclerView and emptyText are
        // absent only the first is reported; a root that is not a ConstraintLayout throws
        // ClassCastException here, after all views have been found.
        return new ActivityMainBinding((ConstraintLayout) rootView,
            classificationsRecyclerView,
            emptyText,
            importFolderButton,
            recentLabel,
            serverUrlInput,
            serverUrlLabel,
            serverUrlLayout,
            statusLabel,
            statusText,
            toggleServiceButton);
    }
}
