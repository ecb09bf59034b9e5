/*
 * Holds a typed, non-null reference to every view in the activity_gateway layout, so callers can
 * use them without repeated lookups. Both inflate overloads build the view tree and pass its root
 * to bind. bind is the only place that finds each child by id, wraps the nine status rows in
 * ItemGatewayStatusBinding objects, and then calls the private constructor. All fields are final
 * and set once, so a binding always describes the tree it was bound to. If a required child is
 * absent, bind throws before any instance exists and names the missing id.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.chip.Chip;

/**
 * The constructor is private, so instances come only from bind or inflate, and every public
 * reference has passed bind's null check.
 */
public final class ActivityGatewayBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton btnGatewayAction;

  @NonNull
  public final MaterialButton btnOpenSettings;

  @NonNull
  public final Chip chipOverallStatus;

  @NonNull
  public final LinearLayout gatewayRoot;

  /**
   * Each row field is a nested binding over an included status row rather than a bare View, so the
   * row's inner views are reached through it.
   */
  @NonNull
  public final ItemGatewayStatusBinding rowBackground;

  @NonNull
  public final ItemGatewayStatusBinding rowBlePermission;

  @NonNull
  public final ItemGatewayStatusBinding rowBluetooth;

  @NonNull
  public final ItemGatewayStatusBinding rowDetection;

  @NonNull
  public final ItemGatewayStatusBinding rowLocation;

  @NonNull
  public final ItemGatewayStatusBinding rowLocationPermission;

  @NonNull
  public final ItemGatewayStatusBinding rowNotificationPermission;

  @NonNull
  public final ItemGatewayStatusBinding rowOutbox;

  @NonNull
  public final ItemGatewayStatusBinding rowUpload;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvSummaryBody;

  @NonNull
  public final TextView tvSummaryTitle;

  /**
   * Only stores values; all lookup and null checking happens in bind before this runs.
   */
  private ActivityGatewayBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton btnGatewayAction, @NonNull MaterialButton btnOpenSettings,
      @NonNull Chip chipOverallStatus, @NonNull LinearLayout gatewayRoot,
      @NonNull ItemGatewayStatusBinding rowBackground,
      @NonNull ItemGatewayStatusBinding rowBlePermission,
      @NonNull ItemGatewayStatusBinding rowBluetooth,
      @NonNull ItemGatewayStatusBinding rowDetection,
      @NonNull ItemGatewayStatusBinding rowLocation,
      @NonNull ItemGatewayStatusBinding rowLocationPermission,
      @NonNull ItemGatewayStatusBinding rowNotificationPermission,
      @NonNull ItemGatewayStatusBinding rowOutbox, @NonNull ItemGatewayStatusBinding rowUpload,
      @NonNull MaterialToolbar toolbar, @NonNull TextView tvSummaryBody,
      @NonNull TextView tvSummaryTitle) {
    this.rootView = rootView;
    this.btnGatewayAction = btnGatewayAction;
    this.btnOpenSettings = btnOpenSettings;
    this.chipOverallStatus = chipOverallStatus;
    this.gatewayRoot = gatewayRoot;
    this.rowBackground = rowBackground;
    this.rowBlePermission = rowBlePermission;
    this.rowBluetooth = rowBluetooth;
    this.rowDetection = rowDetection;
    this.rowLocation = rowLocation;
    this.rowLocationPermission = rowLocationPermission;
    this.rowNotificationPermission = rowNotificationPermission;
    this.rowOutbox = rowOutbox;
    this.rowUpload = rowUpload;
    this.toolbar = toolbar;
    this.tvSummaryBody = tvSummaryBody;
    this.tvSummaryTitle = tvSummaryTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the layout's top-level view, the object an activity hands to setContentView; it is
    // the same view that bind received.
    return rootView;
  }

  @NonNull
  public static ActivityGatewayBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no parent-derived layout params and stays detached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityGatewayBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation always uses false for attachment, so the returned View is the layout root itself
    // rather than the parent; the parent, when given, still supplies the root's layout params.
    View root = inflater.inflate(R.layout.activity_gateway, parent, false);
    if (attachToParent) {
      // Attachment is done by hand after inflation; passing attachToParent true with a null parent
      // throws a NullPointerException here.
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityGatewayBinding bind(@NonNull View rootView) {
    // This is reassigned just before each lookup, so when a check breaks out of the block it still
    // holds the id that was not found.
    int id;
    // A failed check breaks out of this labeled block and skips the return, landing on the error
    // path below; a full successful pass returns from inside the block.
    missingId: {
      id = R.id.btnGatewayAction;
      // findChildViewById searches rootView's descendants and returns null when none has the id,
      // and that null is what each check tests.
      MaterialButton btnGatewayAction = ViewBindings.findChildViewById(rootView, id);
      if (btnGatewayAction == null) {
        break missingId;
      }

      id = R.id.btnOpenSettings;
      MaterialButton btnOpenSettings = ViewBindings.findChildViewById(rootView, id);
      if (btnOpenSettings == null) {
        break missingId;
      }

      id = R.id.chipOverallStatus;
      Chip chipOverallStatus = ViewBindings.findChildViewById(rootView, id);
      if (chipOverallStatus == null) {
        break missingId;
      }

      // The root itself serves as gatewayRoot, so no lookup is made; a root that is not a
      // LinearLayout throws ClassCastException here instead of the missing-view error.
      LinearLayout gatewayRoot = (LinearLayout) rootView;

      id = R.id.rowBackground;
      View rowBackground = ViewBindings.findChildViewById(rootView, id);
      if (rowBackground == null) {
        break missingId;
      }
      // The nested binding is created only after the row's null check, so it is never built over a
      // missing row.
      ItemGatewayStatusBinding binding_rowBackground = ItemGatewayStatusBinding.bind(rowBackground);

      id = R.id.rowBlePermission;
      View rowBlePermission = ViewBindings.findChildViewById(rootView, id);
      if (rowBlePermission == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowBlePermission = ItemGatewayStatusBinding.bind(rowBlePermission);

      id = R.id.rowBluetooth;
      View rowBluetooth = ViewBindings.findChildViewById(rootView, id);
      if (rowBluetooth == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowBluetooth = ItemGatewayStatusBinding.bind(rowBluetooth);

      id = R.id.rowDetection;
      View rowDetection = ViewBindings.findChildViewById(rootView, id);
      if (rowDetection == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowDetection = ItemGatewayStatusBinding.bind(rowDetection);

      id = R.id.rowLocation;
      View rowLocation = ViewBindings.findChildViewById(rootView, id);
      if (rowLocation == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowLocation = ItemGatewayStatusBinding.bind(rowLocation);

      id = R.id.rowLocationPermission;
      View rowLocationPermission = ViewBindings.findChildViewById(rootView, id);
      if (rowLocationPermission == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowLocationPermission = ItemGatewayStatusBinding.bind(rowLocationPermission);

      id = R.id.rowNotificationPermission;
      View rowNotificationPermission = ViewBindings.findChildViewById(rootView, id);
      if (rowNotificationPermission == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowNotificationPermission = ItemGatewayStatusBinding.bind(rowNotificationPermission);

      id = R.id.rowOutbox;
      View rowOutbox = ViewBindings.findChildViewById(rootView, id);
      if (rowOutbox == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowOutbox = ItemGatewayStatusBinding.bind(rowOutbox);

      id = R.id.rowUpload;
      View rowUpload = ViewBindings.findChildViewById(rootView, id);
      if (rowUpload == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowUpload = ItemGatewayStatusBinding.bind(rowUpload);

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvSummaryBody;
      TextView tvSummaryBody = ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryBody == null) {
        break missingId;
      }

      id = R.id.tvSummaryTitle;
      TextView tvSummaryTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvSummaryTitle == null) {
        break missingId;
      }

      // Reached only when all fifteen lookups succeed; rootView is cast again for the private root
      // field, so rootView and gatewayRoot end up as one object.
      return new ActivityGatewayBinding((LinearLayout) rootView, btnGatewayAction,
          btnOpenSettings, chipOverallStatus, gatewayRoot, binding_rowBackground,
          binding_rowBlePermission, binding_rowBluetooth, binding_rowDetection,
          binding_rowLocation, binding_rowLocationPermission, binding_rowNotificationPermission,
          binding_rowOutbox, binding_rowUpload, toolbar, tvSummaryBody, tvSummaryTitle);
    }
    // Turns the numeric id into its resource name of the form package:id/toolbar, so the message
    // points at the layout entry rather than at an opaque integer.
    String missingId = rootView.getResources().getResourceName(id);
    // Only the first missing view in lookup order is reported, because the later lookups never
    // run.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
