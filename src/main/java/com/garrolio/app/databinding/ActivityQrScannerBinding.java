/*
 * Holds direct references to every view of the QR scanner screen, so the screen's code can reach
 * them without searching by id. A caller gets an instance from inflate, which builds the view tree
 * and passes it to bind, or calls bind itself on a tree that is already inflated. bind is the only
 * way to reach the private constructor, and it throws if any referenced view is absent, so a
 * returned instance never holds a null field. The object keeps nothing but these references and is
 * useful only while the view tree it wraps is in use.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.view.PreviewView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;

public final class ActivityQrScannerBinding implements ViewBinding {
  /**
   * Same LinearLayout object that bind received; the public root field points to it too, so both
   * lead to the top of the tree.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout detectedPanel;

  @NonNull
  public final MaterialButton manual;

  @NonNull
  public final MaterialButton manualBottom;

  @NonNull
  public final MaterialButton openSettings;

  @NonNull
  public final TextView permissionMessage;

  @NonNull
  public final LinearLayout permissionPanel;

  @NonNull
  public final PreviewView preview;

  @NonNull
  public final TextView rawPayload;

  @NonNull
  public final MaterialButton retryPermission;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialButton scanAgain;

  @NonNull
  public final TextView scanGuide;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton torch;

  @NonNull
  public final MaterialButton useQr;

  private ActivityQrScannerBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout detectedPanel, @NonNull MaterialButton manual,
      @NonNull MaterialButton manualBottom, @NonNull MaterialButton openSettings,
      @NonNull TextView permissionMessage, @NonNull LinearLayout permissionPanel,
      @NonNull PreviewView preview, @NonNull TextView rawPayload,
      @NonNull MaterialButton retryPermission, @NonNull LinearLayout root,
      @NonNull MaterialButton scanAgain, @NonNull TextView scanGuide,
      @NonNull MaterialToolbar toolbar, @NonNull MaterialButton torch,
      @NonNull MaterialButton useQr) {
    this.rootView = rootView;
    this.detectedPanel = detectedPanel;
    this.manual = manual;
    this.manualBottom = manualBottom;
    this.openSettings = openSettings;
    this.permissionMessage = permissionMessage;
    this.permissionPanel = permissionPanel;
    this.preview = preview;
    this.rawPayload = rawPayload;
    this.retryPermission = retryPermission;
    this.root = root;
    this.scanAgain = scanAgain;
    this.scanGuide = scanGuide;
    this.toolbar = toolbar;
    this.torch = torch;
    this.useQr = useQr;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the view handed to bind, whether or not inflate attached it to a parent.
    return rootView;
  }

  @NonNull
  public static ActivityQrScannerBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root gets no layout params from a container until some
    // container adds it.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityQrScannerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here: a non-null parent only supplies layout params, and
    // attaching is done by hand below. With attachToRoot true, LayoutInflater would return the
    // parent instead, and bind would search the wrong view. If attachToParent is true, parent must
    // be non-null or addView throws a NullPointerException.
    View root = inflater.inflate(R.layout.activity_qr_scanner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityQrScannerBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so when a break leaves this block, id still names the
    // view that was not found, and only the first absent view in this order is reported. For
    // example, if every view before torch exists but torch does not, id equals R.id.torch at the
    // break.
    missingId: {
      id = R.id.detectedPanel;
      LinearLayout detectedPanel = ViewBindings.findChildViewById(rootView, id);
      if (detectedPanel == null) {
        break missingId;
      }

      id = R.id.manual;
      MaterialButton manual = ViewBindings.findChildViewById(rootView, id);
      if (manual == null) {
        break missingId;
      }

      id = R.id.manualBottom;
      MaterialButton manualBottom = ViewBindings.findChildViewById(rootView, id);
      if (manualBottom == null) {
        break missingId;
      }

      id = R.id.openSettings;
      MaterialButton openSettings = ViewBindings.findChildViewById(rootView, id);
      if (openSettings == null) {
        break missingId;
      }

      id = R.id.permissionMessage;
      TextView permissionMessage = ViewBindings.findChildViewById(rootView, id);
      if (permissionMessage == null) {
        break missingId;
      }

      id = R.id.permissionPanel;
      LinearLayout permissionPanel = ViewBindings.findChildViewById(rootView, id);
      if (permissionPanel == null) {
        break missingId;
      }

      id = R.id.preview;
      PreviewView preview = ViewBindings.findChildViewById(rootView, id);
      if (preview == null) {
        break missingId;
      }

      id = R.id.rawPayload;
      TextView rawPayload = ViewBindings.findChildViewById(rootView, id);
      if (rawPayload == null) {
        break missingId;
      }

      id = R.id.retryPermission;
      MaterialButton retryPermission = ViewBindings.findChildViewById(rootView, id);
      if (retryPermission == null) {
        break missingId;
      }

      // The root is cast rather than looked up, because the id search covers only views below
      // rootView. A rootView that is not a LinearLayout fails here with ClassCastException, not
      // with the missing-view message.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scanAgain;
      MaterialButton scanAgain = ViewBindings.findChildViewById(rootView, id);
      if (scanAgain == null) {
        break missingId;
      }

      id = R.id.scanGuide;
      TextView scanGuide = ViewBindings.findChildViewById(rootView, id);
      if (scanGuide == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.torch;
      MaterialButton torch = ViewBindings.findChildViewById(rootView, id);
      if (torch == null) {
        break missingId;
      }

      id = R.id.useQr;
      MaterialButton useQr = ViewBindings.findChildViewById(rootView, id);
      if (useQr == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; rootView goes in twice, as the private rootView
      // and as the public root.
      return new ActivityQrScannerBinding((LinearLayout) rootView, detectedPanel, manual,
          manualBottom, openSettings, permissionMessage, permissionPanel, preview, rawPayload,
          retryPermission, root, scanAgain, scanGuide, toolbar, torch, useQr);
    }
    // getResourceName turns the numeric id into its package:type/entry name, so the exception
    // names the view as the layout does.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
