/*
 * Gives typed access to the beacon detail layout: twelve text views, two inner LinearLayouts and a
 * toolbar, under a LinearLayout root. inflate builds the tree from R.layout.activity_beacon_detail
 * and delegates to bind. bind resolves each child by id in alphabetical order and stops at the
 * first one it cannot find, throwing with that id's resource name. On success it calls the private
 * constructor, so every field is non-null and fixed. The root is exposed both through getRoot and
 * through the root field, which hold the same object.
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

public final class ActivityBeaconDetailBinding implements ViewBinding {
  /**
   * Returned by getRoot and set from the same cast as root, so either can be used to reach the top
   * view.
   */
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView detailActivity;

  @NonNull
  public final TextView detailBattery;

  @NonNull
  public final TextView detailContext;

  @NonNull
  public final TextView detailDiagnostics;

  @NonNull
  public final TextView detailFormat;

  @NonNull
  public final TextView detailIdentifier;

  @NonNull
  public final TextView detailLastSeen;

  @NonNull
  public final TextView detailMac;

  @NonNull
  public final TextView detailName;

  @NonNull
  public final TextView detailStatus;

  @NonNull
  public final TextView detailTemperature;

  @NonNull
  public final LinearLayout root;

  @NonNull
  public final TextView technicalChevron;

  /**
   * Required like every other child: a layout without this id makes bind throw with
   * technicalContent named in the message.
   */
  @NonNull
  public final LinearLayout technicalContent;

  @NonNull
  public final LinearLayout technicalHeader;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only stores references and does no checks of its own; it relies on bind having confirmed every
   * argument is non-null. Parameter order must stay in step with the call in bind.
   */
  private ActivityBeaconDetailBinding(@NonNull LinearLayout rootView,
      @NonNull TextView detailActivity, @NonNull TextView detailBattery,
      @NonNull TextView detailContext, @NonNull TextView detailDiagnostics,
      @NonNull TextView detailFormat, @NonNull TextView detailIdentifier,
      @NonNull TextView detailLastSeen, @NonNull TextView detailMac, @NonNull TextView detailName,
      @NonNull TextView detailStatus, @NonNull TextView detailTemperature,
      @NonNull LinearLayout root, @NonNull TextView technicalChevron,
      @NonNull LinearLayout technicalContent, @NonNull LinearLayout technicalHeader,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.detailActivity = detailActivity;
    this.detailBattery = detailBattery;
    this.detailContext = detailContext;
    this.detailDiagnostics = detailDiagnostics;
    this.detailFormat = detailFormat;
    this.detailIdentifier = detailIdentifier;
    this.detailLastSeen = detailLastSeen;
    this.detailMac = detailMac;
    this.detailName = detailName;
    this.detailStatus = detailStatus;
    this.detailTemperature = detailTemperature;
    this.root = root;
    this.technicalChevron = technicalChevron;
    this.technicalContent = technicalContent;
    this.technicalHeader = technicalHeader;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Satisfies ViewBinding, so code holding only the interface can still reach the top view.
    return rootView;
  }

  @NonNull
  public static ActivityBeaconDetailBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the returned root is unattached and has no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityBeaconDetailBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent but attach false gives the root layout params from parent while keeping the
    // inflated root as the return value. If attachToParent is true, parent must not be null,
    // because addView is then called on it.
    View root = inflater.inflate(R.layout.activity_beacon_detail, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityBeaconDetailBinding bind(@NonNull View rootView) {
    int id;
    // Any lookup that returns null breaks to the code after this block, with id naming the view
    // that was missing. For example, if detailMac is absent, detailActivity through detailLastSeen
    // have already been found, and the break leaves id equal to R.id.detailMac, so that name
    // appears in the message.
    missingId: {
      id = R.id.detailActivity;
      TextView detailActivity = ViewBindings.findChildViewById(rootView, id);
      if (detailActivity == null) {
        break missingId;
      }

      id = R.id.detailBattery;
      TextView detailBattery = ViewBindings.findChildViewById(rootView, id);
      if (detailBattery == null) {
        break missingId;
      }

      id = R.id.detailContext;
      TextView detailContext = ViewBindings.findChildViewById(rootView, id);
      if (detailContext == null) {
        break missingId;
      }

      id = R.id.detailDiagnostics;
      TextView detailDiagnostics = ViewBindings.findChildViewById(rootView, id);
      if (detailDiagnostics == null) {
        break missingId;
      }

      id = R.id.detailFormat;
      TextView detailFormat = ViewBindings.findChildViewById(rootView, id);
      if (detailFormat == null) {
        break missingId;
      }

      id = R.id.detailIdentifier;
      TextView detailIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (detailIdentifier == null) {
        break missingId;
      }

      id = R.id.detailLastSeen;
      TextView detailLastSeen = ViewBindings.findChildViewById(rootView, id);
      if (detailLastSeen == null) {
        break missingId;
      }

      id = R.id.detailMac;
      TextView detailMac = ViewBindings.findChildViewById(rootView, id);
      if (detailMac == null) {
        break missingId;
      }

      id = R.id.detailName;
      TextView detailName = ViewBindings.findChildViewById(rootView, id);
      if (detailName == null) {
        break missingId;
      }

      id = R.id.detailStatus;
      TextView detailStatus = ViewBindings.findChildViewById(rootView, id);
      if (detailStatus == null) {
        break missingId;
      }

      id = R.id.detailTemperature;
      TextView detailTemperature = ViewBindings.findChildViewById(rootView, id);
      if (detailTemperature == null) {
        break missingId;
      }

      // The root is taken by casting rather than searching, since the lookups below only search
      // beneath rootView. A non-LinearLayout root throws ClassCastException here, after the detail
      // views have already been found.
      LinearLayout root = (LinearLayout) rootView;

      id = R.id.technicalChevron;
      TextView technicalChevron = ViewBindings.findChildViewById(rootView, id);
      if (technicalChevron == null) {
        break missingId;
      }

      id = R.id.technicalContent;
      LinearLayout technicalContent = ViewBindings.findChildViewById(rootView, id);
      if (technicalContent == null) {
        break missingId;
      }

      id = R.id.technicalHeader;
      LinearLayout technicalHeader = ViewBindings.findChildViewById(rootView, id);
      if (technicalHeader == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all fifteen child lookups succeeded and both root casts held.
      return new ActivityBeaconDetailBinding((LinearLayout) rootView, detailActivity, detailBattery,
          detailContext, detailDiagnostics, detailFormat, detailIdentifier, detailLastSeen,
          detailMac, detailName, detailStatus, detailTemperature, root, technicalChevron,
          technicalContent, technicalHeader, toolbar);
    }
    // id still holds the last value assigned before the break, and getResourceName turns it into
    // its readable package:type/entry form.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
