/*
 * Gathers typed references to every view of the settings screen, including two nested row
 * bindings, so the account, gateway, permission and local-config sections can be driven without id
 * lookups. inflate builds the tree from the settings layout and hands it to bind, and callers
 * holding an existing tree call bind directly. bind resolves each view in a fixed order, turns the
 * two row views into their own bindings as it goes, and throws on the first required view it
 * cannot find. A successful instance therefore has every field set. It keeps no other state, so it
 * stays meaningful only while its view tree is in use.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;

public final class ActivitySettingsBinding implements ViewBinding {
  /**
   * Same object as settingsRoot; getRoot returns this one.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final MaterialButton accountConnect;

  @NonNull
  public final TextView accountDetails;

  @NonNull
  public final TextView accountError;

  @NonNull
  public final MaterialButton accountLogout;

  @NonNull
  public final TextView accountName;

  @NonNull
  public final ProgressBar accountProgress;

  @NonNull
  public final MaterialButton accountRefresh;

  @NonNull
  public final TextView accountStatus;

  @NonNull
  public final MaterialCardView cardGateway;

  @NonNull
  public final MaterialCardView cardLocalConfig;

  @NonNull
  public final MaterialCardView cardPermissions;

  @NonNull
  public final MaterialButton openBleScanner;

  /**
   * Nested binding built from the row view with id rowAppName; the row's inner views are reached
   * through this object, not through fields of this class.
   */
  @NonNull
  public final ItemGatewayStatusBinding rowAppName;

  /**
   * Built the same way as rowAppName, from the view with id rowVersion, and it shares the same
   * nested binding type.
   */
  @NonNull
  public final ItemGatewayStatusBinding rowVersion;

  @NonNull
  public final LinearLayout settingsRoot;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final TextView tvGatewayState;

  @NonNull
  public final TextView tvLocalConfig;

  @NonNull
  public final TextView tvPermissionState;

  private ActivitySettingsBinding(@NonNull LinearLayout rootView,
      @NonNull MaterialButton accountConnect, @NonNull TextView accountDetails,
      @NonNull TextView accountError, @NonNull MaterialButton accountLogout,
      @NonNull TextView accountName, @NonNull ProgressBar accountProgress,
      @NonNull MaterialButton accountRefresh, @NonNull TextView accountStatus,
      @NonNull MaterialCardView cardGateway, @NonNull MaterialCardView cardLocalConfig,
      @NonNull MaterialCardView cardPermissions, @NonNull MaterialButton openBleScanner,
      @NonNull ItemGatewayStatusBinding rowAppName, @NonNull ItemGatewayStatusBinding rowVersion,
      @NonNull LinearLayout settingsRoot, @NonNull MaterialToolbar toolbar,
      @NonNull TextView tvGatewayState, @NonNull TextView tvLocalConfig,
      @NonNull TextView tvPermissionState) {
    this.rootView = rootView;
    this.accountConnect = accountConnect;
    this.accountDetails = accountDetails;
    this.accountError = accountError;
    this.accountLogout = accountLogout;
    this.accountName = accountName;
    this.accountProgress = accountProgress;
    this.accountRefresh = accountRefresh;
    this.accountStatus = accountStatus;
    this.cardGateway = cardGateway;
    this.cardLocalConfig = cardLocalConfig;
    this.cardPermissions = cardPermissions;
    this.openBleScanner = openBleScanner;
    this.rowAppName = rowAppName;
    this.rowVersion = rowVersion;
    this.settingsRoot = settingsRoot;
    this.toolbar = toolbar;
    this.tvGatewayState = tvGatewayState;
    this.tvLocalConfig = tvLocalConfig;
    this.tvPermissionState = tvPermissionState;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view passed to bind, whether or not inflate attached it to a parent.
    return rootView;
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater) {
    // No parent is supplied, so the root gets no container layout params and stays detached until
    // someone adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false: with true, LayoutInflater would return the parent rather than
    // the inflated root, and bind would search the wrong view. The parent, when present, still
    // shapes the root's layout params. Passing attachToParent as true with a null parent throws a
    // NullPointerException at addView.
    View root = inflater.inflate(R.layout.activity_settings, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySettingsBinding bind(@NonNull View rootView) {
    int id;
    // id is assigned before every lookup, so after any break it holds the id that failed and only
    // the first missing view in this order is reported. For example, if accountConnect and
    // accountDetails exist but accountError does not, id equals R.id.accountError when the block
    // exits.
    missingId: {
      id = R.id.accountConnect;
      MaterialButton accountConnect = ViewBindings.findChildViewById(rootView, id);
      if (accountConnect == null) {
        break missingId;
      }

      id = R.id.accountDetails;
      TextView accountDetails = ViewBindings.findChildViewById(rootView, id);
      if (accountDetails == null) {
        break missingId;
      }

      id = R.id.accountError;
      TextView accountError = ViewBindings.findChildViewById(rootView, id);
      if (accountError == null) {
        break missingId;
      }

      id = R.id.accountLogout;
      MaterialButton accountLogout = ViewBindings.findChildViewById(rootView, id);
      if (accountLogout == null) {
        break missingId;
      }

      id = R.id.accountName;
      TextView accountName = ViewBindings.findChildViewById(rootView, id);
      if (accountName == null) {
        break missingId;
      }

      id = R.id.accountProgress;
      ProgressBar accountProgress = ViewBindings.findChildViewById(rootView, id);
      if (accountProgress == null) {
        break missingId;
      }

      id = R.id.accountRefresh;
      MaterialButton accountRefresh = ViewBindings.findChildViewById(rootView, id);
      if (accountRefresh == null) {
        break missingId;
      }

      id = R.id.accountStatus;
      TextView accountStatus = ViewBindings.findChildViewById(rootView, id);
      if (accountStatus == null) {
        break missingId;
      }

      id = R.id.cardGateway;
      MaterialCardView cardGateway = ViewBindings.findChildViewById(rootView, id);
      if (cardGateway == null) {
        break missingId;
      }

      id = R.id.cardLocalConfig;
      MaterialCardView cardLocalConfig = ViewBindings.findChildViewById(rootView, id);
      if (cardLocalConfig == null) {
        break missingId;
      }

      id = R.id.cardPermissions;
      MaterialCardView cardPermissions = ViewBindings.findChildViewById(rootView, id);
      if (cardPermissions == null) {
        break missingId;
      }

      id = R.id.openBleScanner;
      MaterialButton openBleScanner = ViewBindings.findChildViewById(rootView, id);
      if (openBleScanner == null) {
        break missingId;
      }

      id = R.id.rowAppName;
      // Looked up as a plain View because it is handed straight to ItemGatewayStatusBinding.bind
      // to build the nested binding. Any exception thrown inside that call passes through
      // unchanged and skips the message built below.
      View rowAppName = ViewBindings.findChildViewById(rootView, id);
      if (rowAppName == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowAppName = ItemGatewayStatusBinding.bind(rowAppName);

      id = R.id.rowVersion;
      View rowVersion = ViewBindings.findChildViewById(rootView, id);
      if (rowVersion == null) {
        break missingId;
      }
      ItemGatewayStatusBinding binding_rowVersion = ItemGatewayStatusBinding.bind(rowVersion);

      // The root is cast instead of searched for, since lookups only reach views below rootView. A
      // root that is not a LinearLayout throws ClassCastException here, after the row bindings
      // have already been built.
      LinearLayout settingsRoot = (LinearLayout) rootView;

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.tvGatewayState;
      TextView tvGatewayState = ViewBindings.findChildViewById(rootView, id);
      if (tvGatewayState == null) {
        break missingId;
      }

      id = R.id.tvLocalConfig;
      TextView tvLocalConfig = ViewBindings.findChildViewById(rootView, id);
      if (tvLocalConfig == null) {
        break missingId;
      }

      id = R.id.tvPermissionState;
      TextView tvPermissionState = ViewBindings.findChildViewById(rootView, id);
      if (tvPermissionState == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the two rows arrive as their bindings, not as raw
      // views.
      return new ActivitySettingsBinding((LinearLayout) rootView, accountConnect, accountDetails,
          accountError, accountLogout, accountName, accountProgress, accountRefresh, accountStatus,
          cardGateway, cardLocalConfig, cardPermissions, openBleScanner, binding_rowAppName,
          binding_rowVersion, settingsRoot, toolbar, tvGatewayState, tvLocalConfig,
          tvPermissionState);
    }
    // getResourceName turns the failing numeric id into its package:type/entry name for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
