/*
 * Binds the add-beacon layout to typed fields: text inputs, text views, two card panels, a toolbar
 * and several buttons, all under a LinearLayout root. inflate creates the tree from
 * R.layout.activity_add_beacon and passes the root to bind. bind looks up twenty children in a
 * fixed order and stops at the first absent one with a NullPointerException naming its id. Only
 * when all are found does it call the private constructor, so every public field is non-null for
 * the life of the instance. The top element must be a LinearLayout, because bind casts it without
 * checking.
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
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityAddBeaconBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextInputEditText beaconName;

  @NonNull
  public final TextInputEditText category;

  @NonNull
  public final LinearLayout form;

  @NonNull
  public final TextView formError;

  @NonNull
  public final TextInputEditText format;

  @NonNull
  public final TextInputEditText identifier;

  @NonNull
  public final MaterialButton manualEntry;

  @NonNull
  public final MaterialButton manualFromResolution;

  @NonNull
  public final TextView parseMessage;

  @NonNull
  public final TextView parseTitle;

  @NonNull
  public final TextView rawPayload;

  /**
   * Written with the fully qualified MaterialCardView name even though the class is imported; both
   * spellings name the same type.
   */
  @NonNull
  public final com.google.android.material.card.MaterialCardView resolutionPanel;

  @NonNull
  public final TextView resolutionStatus;

  @NonNull
  public final TextView resolvedDetails;

  @NonNull
  public final com.google.android.material.card.MaterialCardView resultPanel;

  @NonNull
  public final MaterialButton retryResolution;

  /**
   * Public alias of the root view, identical to what getRoot returns.
   */
  @NonNull
  public final LinearLayout root;

  @NonNull
  public final MaterialButton scanQr;

  @NonNull
  public final MaterialButton submit;

  @NonNull
  public final MaterialToolbar toolbar;

  @NonNull
  public final MaterialButton usePayload;

  /**
   * After rootView, arguments arrive in alphabetical order of field name, the same order bind
   * collects them. Adding a view means updating the parameter list, the assignments and the call
   * in bind together.
   */
  private ActivityAddBeaconBinding(@NonNull LinearLayout rootView,
      @NonNull TextInputEditText beaconName, @NonNull TextInputEditText category,
      @NonNull LinearLayout form, @NonNull TextView formError, @NonNull TextInputEditText format,
      @NonNull TextInputEditText identifier, @NonNull MaterialButton manualEntry,
      @NonNull MaterialButton manualFromResolution, @NonNull TextView parseMessage,
      @NonNull TextView parseTitle, @NonNull TextView rawPayload,
      @NonNull com.google.android.material.card.MaterialCardView resolutionPanel,
      @NonNull TextView resolutionStatus, @NonNull TextView resolvedDetails,
      @NonNull com.google.android.material.card.MaterialCardView resultPanel,
      @NonNull MaterialButton retryResolution, @NonNull LinearLayout root,
      @NonNull MaterialButton scanQr, @NonNull MaterialButton submit,
      @NonNull MaterialToolbar toolbar, @NonNull MaterialButton usePayload) {
    this.rootView = rootView;
    this.beaconName = beaconName;
    this.category = category;
    this.form = form;
    this.formError = formError;
    this.format = format;
    this.identifier = identifier;
    this.manualEntry = manualEntry;
    this.manualFromResolution = manualFromResolution;
    this.parseMessage = parseMessage;
    this.parseTitle = parseTitle;
    this.rawPayload = rawPayload;
    this.resolutionPanel = resolutionPanel;
    this.resolutionStatus = resolutionStatus;
    this.resolvedDetails = resolvedDetails;
    this.resultPanel = resultPanel;
    this.retryResolution = retryResolution;
    this.root = root;
    this.scanQr = scanQr;
    this.submit = submit;
    this.toolbar = toolbar;
    this.usePayload = usePayload;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Satisfies ViewBinding, so generic code can get the top view without knowing this class.
    return rootView;
  }

  @NonNull
  public static ActivityAddBeaconBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root detached and without layout params derived from a container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAddBeaconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false here, so the inflater returns the inflated root; the addView below
    // attaches it only when asked, and then parent must be non-null.
    View root = inflater.inflate(R.layout.activity_add_beacon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAddBeaconBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before searching, so a break leaves the failing id in place for the
    // message. For example, if only scanQr were absent, every earlier lookup succeeds, the break
    // happens with id equal to R.id.scanQr, and submit, toolbar and usePayload are never searched.
    missingId: {
      id = R.id.beaconName;
      TextInputEditText beaconName = ViewBindings.findChildViewById(rootView, id);
      if (beaconName == null) {
        break missingId;
      }

      id = R.id.category;
      TextInputEditText category = ViewBindings.findChildViewById(rootView, id);
      if (category == null) {
        break missingId;
      }

      id = R.id.form;
      LinearLayout form = ViewBindings.findChildViewById(rootView, id);
      if (form == null) {
        break missingId;
      }

      id = R.id.formError;
      TextView formError = ViewBindings.findChildViewById(rootView, id);
      if (formError == null) {
        break missingId;
      }

      id = R.id.format;
      TextInputEditText format = ViewBindings.findChildViewById(rootView, id);
      if (format == null) {
        break missingId;
      }

      id = R.id.identifier;
      TextInputEditText identifier = ViewBindings.findChildViewById(rootView, id);
      if (identifier == null) {
        break missingId;
      }

      id = R.id.manualEntry;
      MaterialButton manualEntry = ViewBindings.findChildViewById(rootView, id);
      if (manualEntry == null) {
        break missingId;
      }

      id = R.id.manualFromResolution;
      MaterialButton manualFromResolution = ViewBindings.findChildViewById(rootView, id);
      if (manualFromResolution == null) {
        break missingId;
      }

      id = R.id.parseMessage;
      TextView parseMessage = ViewBindings.findChildViewById(rootView, id);
      if (parseMessage == null) {
        break missingId;
      }

      id = R.id.parseTitle;
      TextView parseTitle = ViewBindings.findChildViewById(rootView, id);
      if (parseTitle == null) {
        break missingId;
      }

      id = R.id.rawPayload;
      TextView rawPayload = ViewBindings.findChildViewById(rootView, id);
      if (rawPayload == null) {
        break missingId;
      }

      id = R.id.resolutionPanel;
      // findChildViewById searches beneath rootView, so this id and the others must belong to
      // descendants, not to the root itself.
      com.google.android.material.card.MaterialCardView resolutionPanel = ViewBindings.findChildViewById(rootView, id);
      if (resolutionPanel == null) {
        break missingId;
      }

      id = R.id.resolutionStatus;
      TextView resolutionStatus = ViewBindings.findChildViewById(rootView, id);
      if (resolutionStatus == null) {
        break missingId;
      }

      id = R.id.resolvedDetails;
      TextView resolvedDetails = ViewBindings.findChildViewById(rootView, id);
      if (resolvedDetails == null) {
        break missingId;
      }

      id = R.id.resultPanel;
      com.google.android.material.card.MaterialCardView resultPanel = ViewBindings.findChildViewById(rootView, id);
      if (resultPanel == null) {
        break missingId;
      }

      id = R.id.retryResolution;
      MaterialButton retryResolution = ViewBindings.findChildViewById(rootView, id);
      if (retryResolution == null) {
        break missingId;
      }

      // The root is cast rather than looked up, which is why id is not reassigned here. A failure
      // at this step throws ClassCastException, not the missing-view exception.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.scanQr;
      MaterialButton scanQr = ViewBindings.findChildViewById(rootView, id);
      if (scanQr == null) {
        break missingId;
      }

      id = R.id.submit;
      MaterialButton submit = ViewBindings.findChildViewById(rootView, id);
      if (submit == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.usePayload;
      MaterialButton usePayload = ViewBindings.findChildViewById(rootView, id);
      if (usePayload == null) {
        break missingId;
      }

      // rootView is cast again for the rootView parameter; it is the same object as root, so both
      // fields point at one view.
      return new ActivityAddBeaconBinding((LinearLayout) rootView, beaconName, category, form,
          formError, format, identifier, manualEntry, manualFromResolution, parseMessage,
          parseTitle, rawPayload, resolutionPanel, resolutionStatus, resolvedDetails, resultPanel,
          retryResolution, root, scanQr, submit, toolbar, usePayload);
    }
    // Reached only through a break, so id is always one of the child ids checked above, never the
    // root's. The NullPointerException carries the full resource name, such as the package's
    // id/usePayload entry when that view is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
