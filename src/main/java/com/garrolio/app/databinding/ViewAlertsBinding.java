/*
 * Binds the layout from view_alerts: a count label, a ChipGroup, three named chips and a
 * RecyclerView, all under a LinearLayout root. inflate creates the views, and bind looks each one
 * up by id, constructing the binding only when all six are found. The fields then give callers
 * direct access to these views without further lookups.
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
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

public final class ViewAlertsBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView alertCount;

  @NonNull
  public final ChipGroup alertFilters;

  @NonNull
  public final RecyclerView alertList;

  /**
   * Each chip is found by searching from rootView, not from alertFilters, so bind does not depend
   * on where the chips sit in the hierarchy.
   */
  @NonNull
  public final Chip filterAllAlerts;

  @NonNull
  public final Chip filterCritical;

  @NonNull
  public final Chip filterUnread;

  private ViewAlertsBinding(@NonNull LinearLayout rootView, @NonNull TextView alertCount,
      @NonNull ChipGroup alertFilters, @NonNull RecyclerView alertList,
      @NonNull Chip filterAllAlerts, @NonNull Chip filterCritical, @NonNull Chip filterUnread) {
    this.rootView = rootView;
    this.alertCount = alertCount;
    this.alertFilters = alertFilters;
    this.alertList = alertList;
    this.filterAllAlerts = filterAllAlerts;
    this.filterCritical = filterCritical;
    this.filterUnread = filterUnread;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewAlertsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent, so the root LinearLayout is returned detached and without parent-derived layout
    // params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewAlertsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attaching is done by hand below, so the inflater uses parent only for layout params;
    // attachToParent true needs a non-null parent.
    View root = inflater.inflate(R.layout.view_alerts, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewAlertsBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.alertCount;
      // Six lookups run in a fixed order. If alertList were absent, the block breaks with id set
      // to R.id.alertList, and the three chips are never searched.
      TextView alertCount = ViewBindings.findChildViewById(rootView, id);
      if (alertCount == null) {
        break missingId;
      }

      id = R.id.alertFilters;
      ChipGroup alertFilters = ViewBindings.findChildViewById(rootView, id);
      if (alertFilters == null) {
        break missingId;
      }

      id = R.id.alertList;
      RecyclerView alertList = ViewBindings.findChildViewById(rootView, id);
      if (alertList == null) {
        break missingId;
      }

      id = R.id.filterAllAlerts;
      Chip filterAllAlerts = ViewBindings.findChildViewById(rootView, id);
      if (filterAllAlerts == null) {
        break missingId;
      }

      id = R.id.filterCritical;
      Chip filterCritical = ViewBindings.findChildViewById(rootView, id);
      if (filterCritical == null) {
        break missingId;
      }

      id = R.id.filterUnread;
      Chip filterUnread = ViewBindings.findChildViewById(rootView, id);
      if (filterUnread == null) {
        break missingId;
      }

      // The cast requires a LinearLayout root; any other root type throws ClassCastException
      // instead of the missing-view error.
      return new ViewAlertsBinding((LinearLayout) rootView, alertCount, alertFilters, alertList,
          filterAllAlerts, filterCritical, filterUnread);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
