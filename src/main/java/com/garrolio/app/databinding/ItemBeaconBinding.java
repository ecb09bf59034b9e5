/*
 * Holds typed references to the card inflated from item_beacon and its six text views, so a row
 * can be filled without repeated id lookups. Both inflate overloads end in bind, which finds each
 * child by id and builds the binding only when all of them are present; getRoot hands back the
 * card.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.google.android.material.card.MaterialCardView;

public final class ItemBeaconBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView tvIdentificationStatus;

  @NonNull
  public final TextView tvIdentifier;

  @NonNull
  public final TextView tvLastSeen;

  @NonNull
  public final TextView tvMac;

  @NonNull
  public final TextView tvName;

  @NonNull
  public final TextView tvSignal;

  /**
   * Private, so instances come only from bind, which has already checked every view for null.
   */
  private ItemBeaconBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView tvIdentificationStatus, @NonNull TextView tvIdentifier,
      @NonNull TextView tvLastSeen, @NonNull TextView tvMac, @NonNull TextView tvName,
      @NonNull TextView tvSignal) {
    this.rootView = rootView;
    this.tvIdentificationStatus = tvIdentificationStatus;
    this.tvIdentifier = tvIdentifier;
    this.tvLastSeen = tvLastSeen;
    this.tvMac = tvMac;
    this.tvName = tvName;
    this.tvSignal = tvSignal;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBeaconBinding inflate(@NonNull LayoutInflater inflater) {
    // With no parent, the root gets no layout params from a ViewGroup, and nothing is attached.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBeaconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches here; the parent only supplies layout params for the root.
    // Attaching is done by hand below, which needs a non-null parent.
    View root = inflater.inflate(R.layout.item_beacon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBeaconBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.tvIdentificationStatus;
      // Lookups run in this order, so the first absent id is the one reported: if tvLastSeen is
      // missing, id still holds R.id.tvLastSeen at the break, and tvMac, tvName and tvSignal are
      // never searched.
      TextView tvIdentificationStatus = ViewBindings.findChildViewById(rootView, id);
      if (tvIdentificationStatus == null) {
        break missingId;
      }

      id = R.id.tvIdentifier;
      TextView tvIdentifier = ViewBindings.findChildViewById(rootView, id);
      if (tvIdentifier == null) {
        break missingId;
      }

      id = R.id.tvLastSeen;
      TextView tvLastSeen = ViewBindings.findChildViewById(rootView, id);
      if (tvLastSeen == null) {
        break missingId;
      }

      id = R.id.tvMac;
      TextView tvMac = ViewBindings.findChildViewById(rootView, id);
      if (tvMac == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      id = R.id.tvSignal;
      TextView tvSignal = ViewBindings.findChildViewById(rootView, id);
      if (tvSignal == null) {
        break missingId;
      }

      // Requires the layout root to be a MaterialCardView; any other root throws
      // ClassCastException here instead of the missing-view error.
      return new ItemBeaconBinding((MaterialCardView) rootView, tvIdentificationStatus,
          tvIdentifier, tvLastSeen, tvMac, tvName, tvSignal);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
