/*
 * Holds the count label, list, search field and state view of the view_sites layout. inflate
 * creates the layout, optionally adds it to a parent, and hands its root to bind. bind resolves
 * the four children by ID and returns a binding only when all of them are present, otherwise it
 * throws naming the missing ID.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.garrolio.app.ui.components.GeoStateView;
import com.google.android.material.textfield.TextInputEditText;

public final class ViewSitesBinding implements ViewBinding {
  /**
   * Narrowed to LinearLayout by the cast in bind, which requires the layout's top element to be
   * one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView siteCount;

  @NonNull
  public final RecyclerView siteList;

  @NonNull
  public final TextInputEditText siteSearchEdit;

  @NonNull
  public final GeoStateView siteState;

  private ViewSitesBinding(@NonNull LinearLayout rootView, @NonNull TextView siteCount,
      @NonNull RecyclerView siteList, @NonNull TextInputEditText siteSearchEdit,
      @NonNull GeoStateView siteState) {
    this.rootView = rootView;
    this.siteCount = siteCount;
    this.siteList = siteList;
    this.siteSearchEdit = siteSearchEdit;
    this.siteState = siteState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewSitesBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-based layout parameters and is not attached; the
    // caller adds getRoot to a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewSitesBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so it returns the layout root itself, which bind
    // needs. A true attachToParent requires a non-null parent for the addView call.
    View root = inflater.inflate(R.layout.view_sites, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewSitesBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The lookups run in the order siteCount, siteList, siteSearchEdit, siteState, and the first
    // one that returns null is the ID named in the exception.
    missingId: {
      id = R.id.siteCount;
      TextView siteCount = ViewBindings.findChildViewById(rootView, id);
      if (siteCount == null) {
        break missingId;
      }

      id = R.id.siteList;
      RecyclerView siteList = ViewBindings.findChildViewById(rootView, id);
      if (siteList == null) {
        break missingId;
      }

      id = R.id.siteSearchEdit;
      TextInputEditText siteSearchEdit = ViewBindings.findChildViewById(rootView, id);
      if (siteSearchEdit == null) {
        break missingId;
      }

      id = R.id.siteState;
      GeoStateView siteState = ViewBindings.findChildViewById(rootView, id);
      if (siteState == null) {
        break missingId;
      }

      return new ViewSitesBinding((LinearLayout) rootView, siteCount, siteList, siteSearchEdit,
          siteState);
    }
    // Only reached through a break, so id holds the missing view's ID.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
