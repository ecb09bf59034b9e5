/*
 * Gives the main activity typed, non-null references to every view in the activity_main layout:
 * the scanner list and its controls, the search and filter widgets, the status texts, and the
 * destination views that share the content area. inflate builds the tree and passes the root to
 * bind. bind looks up each child by id in a fixed order and builds the binding through the private
 * constructor only if every lookup succeeds. Fields are final, so the object stays tied to the
 * tree it was bound to. If any required view is absent, no binding is created and the error names
 * the first missing id.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.garrolio.app.ui.beacons.BeaconsView;
import com.garrolio.app.ui.catalog.CatalogView;
import com.garrolio.app.ui.components.DestinationPlaceholderView;
import com.garrolio.app.ui.components.GeoBottomNavigationView;
import com.garrolio.app.ui.dashboard.DashboardView;
import com.garrolio.app.ui.records.MaterialCreationView;
import com.garrolio.app.ui.records.RecordView;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

/**
 * The constructor is private, so callers obtain instances only through inflate or bind.
 */
public final class ActivityMainBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final BeaconsView beaconsContent;

  @NonNull
  public final LinearLayout bottomActions;

  @NonNull
  public final GeoBottomNavigationView bottomNavigation;

  @NonNull
  public final MaterialButton btnFreeze;

  @NonNull
  public final MaterialButton btnSort;

  @NonNull
  public final MaterialButton btnStartStop;

  @NonNull
  public final CatalogView catalogContent;

  /**
   * The chips are looked up one by one across the whole tree, not reached through chipGroupFilter,
   * so each chip needs its own id in the layout.
   */
  @NonNull
  public final Chip chipAll;

  @NonNull
  public final ChipGroup chipGroupFilter;

  @NonNull
  public final Chip chipIdentified;

  @NonNull
  public final Chip chipUnknown;

  @NonNull
  public final FrameLayout contentHost;

  @NonNull
  public final MaterialCreationView createMaterialContent;

  @NonNull
  public final DashboardView dashboardContent;

  @NonNull
  public final DestinationPlaceholderView destinationPlaceholder;

  @NonNull
  public final LinearLayout emptyState;

  @NonNull
  public final TextInputEditText etSearch;

  @NonNull
  public final RecordView recordContent;

  /**
   * Unlike the other fields, root is not found by id; bind sets it to the root view itself, so it
   * is the same object getRoot returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final RecyclerView rvBeacons;

  @NonNull
  public final LinearLayout scannerContent;

  @NonNull
  public final TextInputLayout searchInput;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvFreezeBanner;

  @NonNull
  public final TextView tvGatewayStatus;

  @NonNull
  public final TextView tvLastSync;

  @NonNull
  public final TextView tvResultCount;

  @NonNull
  public final TextView tvSessionCount;

  @NonNull
  public final TextView tvStatus;

  /**
   * Only assigns fields; it checks nothing itself, so bind must have rejected any null before this
   * call.
   */
  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull BeaconsView beaconsContent, @NonNull LinearLayout bottomActions,
      @NonNull GeoBottomNavigationView bottomNavigation, @NonNull MaterialButton btnFreeze,
      @NonNull MaterialButton btnSort, @NonNull MaterialButton btnStartStop,
      @NonNull CatalogView catalogContent, @NonNull Chip chipAll,
      @NonNull ChipGroup chipGroupFilter, @NonNull Chip chipIdentified, @NonNull Chip chipUnknown,
      @NonNull FrameLayout contentHost, @NonNull MaterialCreationView createMaterialContent,
      @NonNull DashboardView dashboardContent,
      @NonNull DestinationPlaceholderView destinationPlaceholder, @NonNull LinearLayout emptyState,
      @NonNull TextInputEditText etSearch, @NonNull RecordView recordContent,
      @NonNull LinearLayout root, @NonNull RecyclerView rvBeacons,
      @NonNull LinearLayout scannerContent, @NonNull TextInputLayout searchInput,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvFreezeBanner,
      @NonNull TextView tvGatewayStatus, @NonNull TextView tvLastSync,
      @NonNull TextView tvResultCount, @NonNull TextView tvSessionCount, @NonNull TextView tvStatus) {
    this.rootView = rootView;
    this.beaconsContent = beaconsContent;
    this.bottomActions = bottomActions;
    this.bottomNavigation = bottomNavigation;
    this.btnFreeze = btnFreeze;
    this.btnSort = btnSort;
    this.btnStartStop = btnStartStop;
    this.catalogContent = catalogContent;
    this.chipAll = chipAll;
    this.chipGroupFilter = chipGroupFilter;
    this.chipIdentified = chipIdentified;
    this.chipUnknown = chipUnknown;
    this.contentHost = contentHost;
    this.createMaterialContent = createMaterialContent;
    this.dashboardContent = dashboardContent;
    this.destinationPlaceholder = destinationPlaceholder;
    this.emptyState = emptyState;
    this.etSearch = etSearch;
    this.recordContent = recordContent;
    this.root = root;
    this.rvBeacons = rvBeacons;
    this.scannerContent = scannerContent;
    this.searchInput = searchInput;
    this.toolbar = toolbar;
    this.tvFreezeBanner = tvFreezeBanner;
    this.tvGatewayStatus = tvGatewayStatus;
    this.tvLastSync = tvLastSync;
    this.tvResultCount = tvResultCount;
    this.tvSessionCount = tvSessionCount;
    this.tvStatus = tvStatus;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // The returned view is the one passed into bind; an activity typically hands it to
    // setContentView.
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    // Passes a null parent and no attachment, so the root is left detached and gets no
    // parent-derived layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater is never asked to attach, so this returns the layout root rather than the
    // parent, which bind needs as its search root.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      // A true attachToParent needs a non-null parent; with a null parent this call throws a
      // NullPointerException before bind runs.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    // This is set before every lookup, so after a break it identifies exactly which view was
    // missing.
    int id;
    // Any failed check breaks out of this labeled block past the return statement; only a complete
    // pass reaches the constructor.
    missingId: {
      id = R.id.beaconsContent;
      // The result is typed as the custom view class; if the layout entry with this id has another
      // type, the assignment throws ClassCastException rather than reaching the missing-view path.
      BeaconsView beaconsContent = ViewBindings.findChildViewById(rootView, id);
      if (beaconsContent == null) {
        break missingId;
      }

      id = R.id.bottomActions;
      LinearLayout bottomActions = ViewBindings.findChildViewById(rootView, id);
      if (bottomActions == null) {
        break missingId;
      }

      id = R.id.bottomNavigation;
      GeoBottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btnFreeze;
      MaterialButton btnFreeze = ViewBindings.findChildViewById(rootView, id);
      if (btnFreeze == null) {
        break missingId;
      }

      id = R.id.btnSort;
      MaterialButton btnSort = ViewBindings.findChildViewById(rootView, id);
      if (btnSort == null) {
        break missingId;
      }

      id = R.id.btnStartStop;
      MaterialButton btnStartStop = ViewBindings.findChildViewById(rootView, id);
      if (btnStartStop == null) {
        break missingId;
      }

      id = R.id.catalogContent;
      CatalogView catalogContent = ViewBindings.findChildViewById(rootView, id);
      if (catalogContent == null) {
        break missingId;
      }

      id = R.id.chipAll;
      Chip chipAll = ViewBindings.findChildViewById(rootView, id);
      if (chipAll == null) {
        break missingId;
      }

      id = R.id.chipGroupFilter;
      ChipGroup chipGroupFilter = ViewBindings.findChildViewById(rootView, id);
      if (chipGroupFilter == null) {
        break missingId;
      }

      id = R.id.chipIdentified;
      Chip chipIdentified = ViewBindings.findChildViewById(rootView, id);
      if (chipIdentified == null) {
        break missingId;
      }

      id = R.id.chipUnknown;
      Chip chipUnknown = ViewBindings.findChildViewById(rootView, id);
      if (chipUnknown == null) {
        break missingId;
      }

      id = R.id.contentHost;
      FrameLayout contentHost = ViewBindings.findChildViewById(rootView, id);
      if (contentHost == null) {
        break missingId;
      }

      id = R.id.createMaterialContent;
      MaterialCreationView createMaterialContent = ViewBindings.findChildViewById(rootView, id);
      if (createMaterialContent == null) {
        break missingId;
      }

      id = R.id.dashboardContent;
      DashboardView dashboardContent = ViewBindings.findChildViewById(rootView, id);
      if (dashboardContent == null) {
        break missingId;
      }

      id = R.id.destinationPlaceholder;
      DestinationPlaceholderView destinationPlaceholder = ViewBindings.findChildViewById(rootView, id);
      if (destinationPlaceholder == null) {
        break missingId;
      }

      id = R.id.emptyState;
      LinearLayout emptyState = ViewBindings.findChildViewById(rootView, id);
      if (emptyState == null) {
        break missingId;
      }

      id = R.id.etSearch;
      TextInputEditText etSearch = ViewBindings.findChildViewById(rootView, id);
      if (etSearch == null) {
        break missingId;
      }

      id = R.id.recordContent;
      RecordView recordContent = ViewBindings.findChildViewById(rootView, id);
      if (recordContent == null) {
        break missingId;
      }

      // The root is cast, not looked up, and only after eighteen lookups have passed; so if an
      // earlier view is missing, that is reported before the root's type is ever checked.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.rvBeacons;
      // The list is found like any other child; configuring it with an adapter or layout manager
      // is left to the caller.
      RecyclerView rvBeacons = ViewBindings.findChildViewById(rootView, id);
      if (rvBeacons == null) {
        break missingId;
      }

      id = R.id.scannerContent;
      LinearLayout scannerContent = ViewBindings.findChildViewById(rootView, id);
      if (scannerContent == null) {
        break missingId;
      }

      id = R.id.searchInput;
      TextInputLayout searchInput = ViewBindings.findChildViewById(rootView, id);
      if (searchInput == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvFreezeBanner;
      TextView tvFreezeBanner = ViewBindings.findChildViewById(rootView, id);
      if (tvFreezeBanner == null) {
        break missingId;
      }

      id = R.id.tvGatewayStatus;
      TextView tvGatewayStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvGatewayStatus == null) {
        break missingId;
      }

      id = R.id.tvLastSync;
      TextView tvLastSync = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSync == null) {
        break missingId;
      }

      id = R.id.tvResultCount;
      TextView tvResultCount = ViewBindings.findChildViewById(rootView, id);
      if (tvResultCount == null) {
        break missingId;
      }

      id = R.id.tvSessionCount;
      TextView tvSessionCount = ViewBindings.findChildViewById(rootView, id);
      if (tvSessionCount == null) {
        break missingId;
      }

      id = R.id.tvStatus;
      TextView tvStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvStatus == null) {
        break missingId;
      }

      // Reached only when all twenty-eight lookups return non-null; the second cast of rootView
      // gives the private rootView and the public root field the same object.
      return new ActivityMainBinding((LinearLayout) rootView, beaconsContent, bottomActions,
          bottomNavigation, btnFreeze, btnSort, btnStartStop, catalogContent, chipAll,
          chipGroupFilter, chipIdentified, chipUnknown, contentHost, createMaterialContent,
          dashboardContent, destinationPlaceholder, emptyState, etSearch, recordContent, root,
          rvBeacons, scannerContent, searchInput, toolbar, tvFreezeBanner, tvGatewayStatus,
          tvLastSync, tvResultCount, tvSessionCount, tvStatus);
    }
    // getResourceName maps the integer id back to its name, for example package:id/etSearch, so
    // the message names the layout entry instead of an opaque number.
    String missingId = rootView.getResources().getResourceName(id);
    // Lookups stop at the first failure, so when several views are missing only the earliest one
    // in lookup order appears in the message.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
