/*
 * Holds typed references to the views of the view_beacons layout so callers reach them without
 * repeated lookups. Either inflate overload creates the layout and passes its root to bind, which
 * finds every required child by ID and builds the object only when all of them are present. bind
 * can also be called on a view that was inflated elsewhere. The fields never change after
 * construction, so one binding belongs to exactly one inflated view tree.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.garrolio.app.ui.components.GeoStateView;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ViewBeaconsBinding implements ViewBinding {
  /**
   * Kept private and exposed through getRoot; it is the same view that was passed to bind, already
   * cast to LinearLayout there.
   */
  @NonNull
  private final LinearLayout rootView;

  /**
   * Every public field below is set once from bind's lookups, so none is ever null once a binding
   * exists; a view missing from the layout stops construction instead.
   */
  @NonNull
  public final MaterialButtonToggleGroup beaconDisplayMode;

  @NonNull
  public final MaterialButton beaconFilterButton;

  @NonNull
  public final MaterialButton beaconGroupsButton;

  @NonNull
  public final RecyclerView beaconList;

  @NonNull
  public final FrameLayout beaconListPanel;

  @NonNull
  public final FrameLayout beaconMapContainer;

  @NonNull
  public final LinearLayout beaconMapControls;

  @NonNull
  public final TextView beaconMapCount;

  @NonNull
  public final MaterialButton beaconMapRecenter;

  @NonNull
  public final MaterialButton beaconModeList;

  @NonNull
  public final MaterialButton beaconModeMap;

  @NonNull
  public final TextView beaconNotice;

  @NonNull
  public final LinearLayout beaconQueryRow;

  @NonNull
  public final TextInputLayout beaconSearch;

  @NonNull
  public final TextInputEditText beaconSearchEdit;

  @NonNull
  public final MaterialButton beaconSearchToggle;

  /**
   * The lookup only checks that a view with this ID exists; assigning it to this type relies on
   * the layout declaring that class, or the assignment throws ClassCastException.
   */
  @NonNull
  public final GeoStateView beaconState;

  @NonNull
  public final MaterialButton refreshBeacons;

  @NonNull
  public final ProgressBar refreshProgress;

  @NonNull
  public final TextView resultCount;

  /**
   * Only bind calls this constructor, so every argument has already been checked for null. The
   * parameter order must match the call at the end of bind: many neighbouring parameters share a
   * type, so a swap would still compile.
   */
  private ViewBeaconsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButtonToggleGroup beaconDisplayMode,
      @NonNull MaterialButton beaconFilterButton, @NonNull MaterialButton beaconGroupsButton,
      @NonNull RecyclerView beaconList, @NonNull FrameLayout beaconListPanel,
      @NonNull FrameLayout beaconMapContainer, @NonNull LinearLayout beaconMapControls,
      @NonNull TextView beaconMapCount, @NonNull MaterialButton beaconMapRecenter,
      @NonNull MaterialButton beaconModeList, @NonNull MaterialButton beaconModeMap,
      @NonNull TextView beaconNotice, @NonNull LinearLayout beaconQueryRow,
      @NonNull TextInputLayout beaconSearch, @NonNull TextInputEditText beaconSearchEdit,
      @NonNull MaterialButton beaconSearchToggle, @NonNull GeoStateView beaconState,
      @NonNull MaterialButton refreshBeacons, @NonNull ProgressBar refreshProgress,
      @NonNull TextView resultCount) {
    this.rootView = rootView;
    this.beaconDisplayMode = beaconDisplayMode;
    this.beaconFilterButton = beaconFilterButton;
    this.beaconGroupsButton = beaconGroupsButton;
    this.beaconList = beaconList;
    this.beaconListPanel = beaconListPanel;
    this.beaconMapContainer = beaconMapContainer;
    this.beaconMapControls = beaconMapControls;
    this.beaconMapCount = beaconMapCount;
    this.beaconMapRecenter = beaconMapRecenter;
    this.beaconModeList = beaconModeList;
    this.beaconModeMap = beaconModeMap;
    this.beaconNotice = beaconNotice;
    this.beaconQueryRow = beaconQueryRow;
    this.beaconSearch = beaconSearch;
    this.beaconSearchEdit = beaconSearchEdit;
    this.beaconSearchToggle = beaconSearchToggle;
    this.beaconState = beaconState;
    this.refreshBeacons = refreshBeacons;
    this.refreshProgress = refreshProgress;
    this.resultCount = resultCount;
  }

  /**
   * The return type is narrowed to LinearLayout, so callers can use the root as one without a
   * cast.
   */
  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * Builds a detached tree: with a null parent nothing is attached and no parent-based layout
   * parameters are applied, so the caller must add getRoot to a container itself.
   */
  @NonNull
  public static ViewBeaconsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ViewBeaconsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // false is always passed so the inflater returns the layout's own root rather than parent,
    // which bind needs. Attaching is then done by hand, and a non-null parent here only supplies
    // layout parameters for root.
    View root = inflater.inflate(R.layout.view_beacons, parent, false);
    // parent must be non-null whenever attachToParent is true, since addView is called on it
    // directly.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ViewBeaconsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // Each step stores id before its lookup, so when a lookup yields null and control breaks out
    // of the block, id still names the missing view. The checks run in a fixed order and the first
    // miss ends the search. For example, if beaconList and resultCount were both absent, only
    // beaconList is reported, because it is checked fourth and resultCount last.
    missingId: {
      id = R.id.beaconDisplayMode;
      MaterialButtonToggleGroup beaconDisplayMode = ViewBindings.findChildViewById(rootView, id);
      if (beaconDisplayMode == null) {
        break missingId;
      }

      id = R.id.beaconFilterButton;
      MaterialButton beaconFilterButton = ViewBindings.findChildViewById(rootView, id);
      if (beaconFilterButton == null) {
        break missingId;
      }

      id = R.id.beaconGroupsButton;
      MaterialButton beaconGroupsButton = ViewBindings.findChildViewById(rootView, id);
      if (beaconGroupsButton == null) {
        break missingId;
      }

      id = R.id.beaconList;
      RecyclerView beaconList = ViewBindings.findChildViewById(rootView, id);
      if (beaconList == null) {
        break missingId;
      }

      id = R.id.beaconListPanel;
      FrameLayout beaconListPanel = ViewBindings.findChildViewById(rootView, id);
      if (beaconListPanel == null) {
        break missingId;
      }

      id = R.id.beaconMapContainer;
      FrameLayout beaconMapContainer = ViewBindings.findChildViewById(rootView, id);
      if (beaconMapContainer == null) {
        break missingId;
      }

      id = R.id.beaconMapControls;
      LinearLayout beaconMapControls = ViewBindings.findChildViewById(rootView, id);
      if (beaconMapControls == null) {
        break missingId;
      }

      id = R.id.beaconMapCount;
      TextView beaconMapCount = ViewBindings.findChildViewById(rootView, id);
      if (beaconMapCount == null) {
        break missingId;
      }

      id = R.id.beaconMapRecenter;
      MaterialButton beaconMapRecenter = ViewBindings.findChildViewById(rootView, id);
      if (beaconMapRecenter == null) {
        break missingId;
      }

      id = R.id.beaconModeList;
      MaterialButton beaconModeList = ViewBindings.findChildViewById(rootView, id);
      if (beaconModeList == null) {
        break missingId;
      }

      id = R.id.beaconModeMap;
      MaterialButton beaconModeMap = ViewBindings.findChildViewById(rootView, id);
      if (beaconModeMap == null) {
        break missingId;
      }

      id = R.id.beaconNotice;
      TextView beaconNotice = ViewBindings.findChildViewById(rootView, id);
      if (beaconNotice == null) {
        break missingId;
      }

      id = R.id.beaconQueryRow;
      LinearLayout beaconQueryRow = ViewBindings.findChildViewById(rootView, id);
      if (beaconQueryRow == null) {
        break missingId;
      }

      id = R.id.beaconSearch;
      TextInputLayout beaconSearch = ViewBindings.findChildViewById(rootView, id);
      if (beaconSearch == null) {
        break missingId;
      }

      id = R.id.beaconSearchEdit;
      TextInputEditText beaconSearchEdit = ViewBindings.findChildViewById(rootView, id);
      if (beaconSearchEdit == null) {
        break missingId;
      }

      id = R.id.beaconSearchToggle;
      MaterialButton beaconSearchToggle = ViewBindings.findChildViewById(rootView, id);
      if (beaconSearchToggle == null) {
        break missingId;
      }

      id = R.id.beaconState;
      GeoStateView beaconState = ViewBindings.findChildViewById(rootView, id);
      if (beaconState == null) {
        break missingId;
      }

      id = R.id.refreshBeacons;
      MaterialButton refreshBeacons = ViewBindings.findChildViewById(rootView, id);
      if (refreshBeacons == null) {
        break missingId;
      }

      id = R.id.refreshProgress;
      ProgressBar refreshProgress = ViewBindings.findChildViewById(rootView, id);
      if (refreshProgress == null) {
        break missingId;
      }

      id = R.id.resultCount;
      TextView resultCount = ViewBindings.findChildViewById(rootView, id);
      if (resultCount == null) {
        break missingId;
      }

      // Reached only when all twenty lookups succeeded. The cast assumes the layout's top element
      // is a LinearLayout; any other root type raises ClassCastException here instead of the
      // missing-ID error below.
      return new ViewBeaconsBinding((LinearLayout) rootView, beaconDisplayMode, beaconFilterButton,
          beaconGroupsButton, beaconList, beaconListPanel, beaconMapContainer, beaconMapControls,
          beaconMapCount, beaconMapRecenter, beaconModeList, beaconModeMap, beaconNotice,
          beaconQueryRow, beaconSearch, beaconSearchEdit, beaconSearchToggle, beaconState,
          refreshBeacons, refreshProgress, resultCount);
    }
    // getResourceName turns the numeric ID into its package-qualified resource name, so the
    // exception message is readable.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
