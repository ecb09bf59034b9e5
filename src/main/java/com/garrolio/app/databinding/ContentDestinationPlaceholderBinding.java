/*
 * Binds the four views of a placeholder content block, a title, a description, a status chip and a
 * state view, to typed fields. inflate builds the tree from the placeholder layout and passes it
 * to bind, or a caller binds an existing tree directly. bind fails with an exception naming the
 * first missing view, so a returned instance always has all four references set.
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
import com.garrolio.app.ui.components.GeoStateView;
import com.google.android.material.chip.Chip;

public final class ContentDestinationPlaceholderBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView placeholderDescription;

  @NonNull
  public final GeoStateView placeholderState;

  @NonNull
  public final Chip placeholderStatus;

  @NonNull
  public final TextView placeholderTitle;

  private ContentDestinationPlaceholderBinding(@NonNull LinearLayout rootView,
      @NonNull TextView placeholderDescription, @NonNull GeoStateView placeholderState,
      @NonNull Chip placeholderStatus, @NonNull TextView placeholderTitle) {
    this.rootView = rootView;
    this.placeholderDescription = placeholderDescription;
    this.placeholderState = placeholderState;
    this.placeholderStatus = placeholderStatus;
    this.placeholderTitle = placeholderTitle;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    // Returns the same view bind received, attached to a parent only if inflate was asked to
    // attach it.
    return rootView;
  }

  @NonNull
  public static ContentDestinationPlaceholderBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ContentDestinationPlaceholderBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflation never attaches, so bind always receives the inflated root rather than the parent.
    // attachToParent set to true with a null parent throws a NullPointerException at addView.
    View root = inflater.inflate(R.layout.content_destination_placeholder, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ContentDestinationPlaceholderBinding bind(@NonNull View rootView) {
    int id;
    // Each step sets id before its lookup, so a break leaves id on the first view missing in this
    // order, which is the one the exception names.
    missingId: {
      id = R.id.placeholderDescription;
      TextView placeholderDescription = ViewBindings.findChildViewById(rootView, id);
      if (placeholderDescription == null) {
        break missingId;
      }

      id = R.id.placeholderState;
      GeoStateView placeholderState = ViewBindings.findChildViewById(rootView, id);
      if (placeholderState == null) {
        break missingId;
      }

      id = R.id.placeholderStatus;
      Chip placeholderStatus = ViewBindings.findChildViewById(rootView, id);
      if (placeholderStatus == null) {
        break missingId;
      }

      id = R.id.placeholderTitle;
      TextView placeholderTitle = ViewBindings.findChildViewById(rootView, id);
      if (placeholderTitle == null) {
        break missingId;
      }

      // Reached only when all four lookups succeeded; the root is cast to LinearLayout only here,
      // so a root of another type fails with ClassCastException.
      return new ContentDestinationPlaceholderBinding((LinearLayout) rootView,
          placeholderDescription, placeholderState, placeholderStatus, placeholderTitle);
    }
    // getResourceName turns the numeric id into its package:type/entry name for the exception
    // text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
