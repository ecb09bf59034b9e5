/*
 * Wraps the card from item_site and its four text views so site rows can be filled through fields.
 * Both inflate overloads lead to bind, which checks each child id in turn and only then calls the
 * private constructor; a missing child ends in an exception naming its id.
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

public final class ItemSiteBinding implements ViewBinding {
  @NonNull
  private final MaterialCardView rootView;

  @NonNull
  public final TextView siteActivity;

  @NonNull
  public final TextView siteAttention;

  @NonNull
  public final TextView siteName;

  @NonNull
  public final TextView siteSummary;

  /**
   * Reached only from bind, after every view has passed the null check.
   */
  private ItemSiteBinding(@NonNull MaterialCardView rootView, @NonNull TextView siteActivity,
      @NonNull TextView siteAttention, @NonNull TextView siteName, @NonNull TextView siteSummary) {
    this.rootView = rootView;
    this.siteActivity = siteActivity;
    this.siteAttention = siteAttention;
    this.siteName = siteName;
    this.siteSummary = siteSummary;
  }

  @Override
  @NonNull
  public MaterialCardView getRoot() {
    return rootView;
  }

  @NonNull
  public static ItemSiteBinding inflate(@NonNull LayoutInflater inflater) {
    // Equivalent to inflate with a null parent and no attaching, so the card has no parent-derived
    // layout params.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ItemSiteBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    // The inflater never attaches; parent only informs layout params. attachToParent true calls
    // addView on it, so parent must then be non-null.
    View root = inflater.inflate(R.layout.item_site, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ItemSiteBinding bind(@NonNull View rootView) {
    // A missing view breaks out with its id so the error can name it.
    int id;
    missingId: {
      id = R.id.siteActivity;
      // Ids are checked in the order siteActivity, siteAttention, siteName, siteSummary; the first
      // one not found is what the exception reports.
      TextView siteActivity = ViewBindings.findChildViewById(rootView, id);
      if (siteActivity == null) {
        break missingId;
      }

      id = R.id.siteAttention;
      TextView siteAttention = ViewBindings.findChildViewById(rootView, id);
      if (siteAttention == null) {
        break missingId;
      }

      id = R.id.siteName;
      TextView siteName = ViewBindings.findChildViewById(rootView, id);
      if (siteName == null) {
        break missingId;
      }

      id = R.id.siteSummary;
      TextView siteSummary = ViewBindings.findChildViewById(rootView, id);
      if (siteSummary == null) {
        break missingId;
      }

      // Throws ClassCastException if the layout root is not a MaterialCardView.
      return new ItemSiteBinding((MaterialCardView) rootView, siteActivity, siteAttention, siteName,
          siteSummary);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
