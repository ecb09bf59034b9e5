/*
 * Gives typed access to the card from item_business_beacon, its three text views and the
 * beaconStatus chip. inflate builds the views and hands the root to bind, which resolves each id
 * and constructs the binding only if every child exists; otherwise it throws, naming the first
 * missing id.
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
import com.google.android.material.chip.Chip;

public final class ItemBusinessBeaconBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView beaconContext;

  @NonNull
  public final TextView beaconMeta;

  @NonNull
  public final TextView beaconName;

  /**
   * A Chip, so the view under beaconStatus must be a Chip; bind assigns the lookup result to this
   * type, and a view of a different class fails with ClassCastException.
   */
  @NonNull
  public final Chip beaconStatus;

  private ItemBusinessBeaconBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView beaconContext, @NonNull TextView beaconMeta, @NonNull TextView beaconName,
      @NonNull Chip beaconStatus) {
    this.rootView = rootView;
    this.beaconContext = beaconContext;
    this.beaconMeta = beaconMeta;
    this.beaconName = beaconName;
    this.beaconStatus = beaconStatus;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBusinessBeaconBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBusinessBeaconBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The parent is used only for the root's layout params; adding the root to it is done below,
    // which needs a non-null parent when attachToParent is true.
    View root = inflater.inflate(R.layout.item_business_beacon, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBusinessBeaconBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.beaconContext;
      // Order matters only for the error: the first null lookup decides which id the message
      // reports.
      TextView beaconContext = ViewBindings.findChildViewById(rootView, id);
      if (beaconContext == null) {
        break missingId;
      }

      id = R.id.beaconMeta;
      TextView beaconMeta = ViewBindings.findChildViewById(rootView, id);
      if (beaconMeta == null) {
        break missingId;
      }

      id = R.id.beaconName;
      TextView beaconName = ViewBindings.findChildViewById(rootView, id);
      if (beaconName == null) {
        break missingId;
      }

      id = R.id.beaconStatus;
      Chip beaconStatus = ViewBindings.findChildViewById(rootView, id);
      if (beaconStatus == null) {
        break missingId;
      }

      return new ItemBusinessBeaconBinding((MaterialCardView) rootView, beaconContext, beaconMeta,
          beaconName, beaconStatus);
    }
    // The resource name, in package:id/name form, makes the message readable instead of a bare
    // integer.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
