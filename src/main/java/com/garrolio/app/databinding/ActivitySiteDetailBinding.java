/*
 * Collects typed references to the site detail screen's views: the inventory list and its state
 * view, the filter chip group with its four chips, the summary and activity text, and the toolbar.
 * inflate builds the tree from the site detail layout and then calls bind, which also works on a
 * tree inflated elsewhere. bind looks each view up in a fixed order and throws on the first one
 * missing, so every field of a returned instance is set. The binding keeps no state of its own
 * beyond these references.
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
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class ActivitySiteDetailBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final ChipGroup inventoryFilters;

  @NonNull
  public final RecyclerView inventoryList;

  @NonNull
  public final GeoStateView inventoryState;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView siteActivity;

  /**
   * The four chips are bound as separate references next to inventoryFilters. Each is searched for
   * on its own under the root, so binding does not depend on which parent in the tree holds them.
   */
  @NonNull
  public final Chip siteAll;

  @NonNull
  public final Chip siteMissing;

  @NonNull
  public final Chip sitePresent;

  @NonNull
  public final TextView siteSummary;

  @NonNull
  public final Chip siteUnexpected;

  @NonNull
  public final MaterialToolbar toolbar;

  private ActivitySiteDetailBinding(@NonNull LinearLayout rootView,
      @NonNull ChipGroup inventoryFilters, @NonNull RecyclerView inventoryList,
      @NonNull GeoStateView inventoryState, @NonNull LinearLayout root,
      @NonNull TextView siteActivity, @NonNull Chip siteAll, @NonNull Chip siteMissing,
      @NonNull Chip sitePresent, @NonNull TextView siteSummary, @NonNull Chip siteUnexpected,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.inventoryFilters = inventoryFilters;
    this.inventoryList = inventoryList;
    this.inventoryState = inventoryState;
    this.root = root;
    this.siteActivity = siteActivity;
    this.siteAll = siteAll;
    this.siteMissing = siteMissing;
    this.sitePresent = sitePresent;
    this.siteSummary = siteSummary;
    this.siteUnexpected = siteUnexpected;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view passed to bind, the same object as the public root field.
    return rootView;
  }

  @NonNull
  public static ActivitySiteDetailBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySiteDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot stays false so that the inflated root, not the parent, reaches bind; parent
    // only supplies layout params. If attachToParent is true, parent must be non-null, or addView
    // throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_site_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySiteDetailBinding bind(@NonNull View rootView) {
    int id;
    // Because id is set before each lookup, a break leaves id on the view that was missing; if,
    // say, siteSummary is absent, the exception names siteSummary even when later views are also
    // missing.
    missingId: {
      id = R.id.inventoryFilters;
      ChipGroup inventoryFilters = ViewBindings.findChildViewById(rootView, id);
      if (inventoryFilters == null) {
        break missingId;
      }

      id = R.id.inventoryList;
      RecyclerView inventoryList = ViewBindings.findChildViewById(rootView, id);
      if (inventoryList == null) {
        break missingId;
      }

      id = R.id.inventoryState;
      GeoStateView inventoryState = ViewBindings.findChildViewById(rootView, id);
      if (inventoryState == null) {
        break missingId;
      }

      // The root is cast rather than searched for, as lookups only reach views below rootView; a
      // non-LinearLayout root throws ClassCastException here.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.siteActivity;
      TextView siteActivity = ViewBindings.findChildViewById(rootView, id);
      if (siteActivity == null) {
        break missingId;
      }

      id = R.id.siteAll;
      Chip siteAll = ViewBindings.findChildViewById(rootView, id);
      if (siteAll == null) {
        break missingId;
      }

      id = R.id.siteMissing;
      Chip siteMissing = ViewBindings.findChildViewById(rootView, id);
      if (siteMissing == null) {
        break missingId;
      }

      id = R.id.sitePresent;
      Chip sitePresent = ViewBindings.findChildViewById(rootView, id);
      if (sitePresent == null) {
        break missingId;
      }

      id = R.id.siteSummary;
      TextView siteSummary = ViewBindings.findChildViewById(rootView, id);
      if (siteSummary == null) {
        break missingId;
      }

      id = R.id.siteUnexpected;
      Chip siteUnexpected = ViewBindings.findChildViewById(rootView, id);
      if (siteUnexpected == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only after every lookup succeeded; rootView fills both the private rootView and
      // the public root.
      return new ActivitySiteDetailBinding((LinearLayout) rootView, inventoryFilters, inventoryList,
          inventoryState, root, siteActivity, siteAll, siteMissing, sitePresent, siteSummary,
          siteUnexpected, toolbar);
    }
    // getResourceName converts the failing id into its package:type/entry name so the exception
    // names the view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
