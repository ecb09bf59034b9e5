/*
 * Binds the card from item_business_alert to five text views and an unreadMark view, giving
 * callers direct field access once every child is known to exist. Inflation and binding run in one
 * path: inflate creates the views, optionally adds them to a parent, then bind checks every id
 * before the private constructor stores the references. getRoot returns the card that holds them.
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

public final class ItemBusinessAlertBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView alertContext;

  @NonNull
  public final TextView alertEquipment;

  @NonNull
  public final TextView alertPriority;

  @NonNull
  public final TextView alertRead;

  @NonNull
  public final TextView alertTitle;

  /**
   * Typed as a plain View, so bind accepts any view class under this id, unlike the TextView
   * fields.
   */
  @NonNull
  public final View unreadMark;

  private ItemBusinessAlertBinding(@NonNull MaterialCardView rootView,
      @NonNull TextView alertContext, @NonNull TextView alertEquipment,
      @NonNull TextView alertPriority, @NonNull TextView alertRead, @NonNull TextView alertTitle,
      @NonNull View unreadMark) {
    this.rootView = rootView;
    this.alertContext = alertContext;
    this.alertEquipment = alertEquipment;
    this.alertPriority = alertPriority;
    this.alertRead = alertRead;
    this.alertTitle = alertTitle;
    this.unreadMark = unreadMark;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemBusinessAlertBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the card detached and without parent-derived layout params; the caller adds it later.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemBusinessAlertBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false keeps the inflater from attaching, yet a non-null parent still shapes the
    // root's layout params; attachToParent true requires a non-null parent, since addView is
    // called on it.
    View root = inflater.inflate(R.layout.item_business_alert, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemBusinessAlertBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.alertContext;
      // findChildViewById searches the views under rootView. Ids are checked in order and the
      // first miss ends the block, so with alertPriority absent the message names alertPriority
      // even if later views are missing too.
      TextView alertContext = ViewBindings.findChildViewById(rootView, id);
      if (alertContext == null) {
        break missingId;
      }

      id = R.id.alertEquipment;
      TextView alertEquipment = ViewBindings.findChildViewById(rootView, id);
      if (alertEquipment == null) {
        break missingId;
      }

      id = R.id.alertPriority;
      TextView alertPriority = ViewBindings.findChildViewById(rootView, id);
      if (alertPriority == null) {
        break missingId;
      }

      id = R.id.alertRead;
      TextView alertRead = ViewBindings.findChildViewById(rootView, id);
      if (alertRead == null) {
        break missingId;
      }

      id = R.id.alertTitle;
      TextView alertTitle = ViewBindings.findChildViewById(rootView, id);
      if (alertTitle == null) {
        break missingId;
      }

      id = R.id.unreadMark;
      View unreadMark = ViewBindings.findChildViewById(rootView, id);
      if (unreadMark == null) {
        break missingId;
      }

      // A root that is not a MaterialCardView throws ClassCastException here, not the missing-view
      // error.
      return new ItemBusinessAlertBinding((MaterialCardView) rootView, alertContext, alertEquipment,
          alertPriority, alertRead, alertTitle, unreadMark);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
