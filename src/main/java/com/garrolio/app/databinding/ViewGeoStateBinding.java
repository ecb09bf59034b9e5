/*
 * Binds the title, body, mark image, progress bar and action button of view_geo_state, which is
 * inflated straight into a parent view. inflate adds the layout's views to parent and then binds
 * parent. The binding's root is therefore the parent itself, and callers reach the five children
 * through the public fields.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.google.android.material.button.MaterialButton;

public final class ViewGeoStateBinding implements ViewBinding {
  /**
   * This is the parent given to inflate or the view given to bind, not a view created from the
   * layout.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final MaterialButton stateAction;

  @NonNull
  public final TextView stateBody;

  @NonNull
  public final ImageView stateMark;

  @NonNull
  public final ProgressBar stateProgress;

  @NonNull
  public final TextView stateTitle;

  private ViewGeoStateBinding(@NonNull View rootView, @NonNull MaterialButton stateAction,
      @NonNull TextView stateBody, @NonNull ImageView stateMark, @NonNull ProgressBar stateProgress,
      @NonNull TextView stateTitle) {
    this.rootView = rootView;
    this.stateAction = stateAction;
    this.stateBody = stateBody;
    this.stateMark = stateMark;
    this.stateProgress = stateProgress;
    this.stateTitle = stateTitle;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewGeoStateBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // A null parent would leave nothing to attach to or search, so it is rejected up front,
    // despite the annotation, with the argument's name as the message.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // Inflating with a non-null parent and no flag attaches the views to parent, so they exist
    // there before bind searches it.
    inflater.inflate(R.layout.view_geo_state, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewGeoStateBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // id always holds the ID currently being checked, so after a break it names the missing view.
    // The lookups stop at the first miss, with stateAction checked first.
    missingId: {
      id = R.id.stateAction;
      MaterialButton stateAction = ViewBindings.findChildViewById(rootView, id);
      if (stateAction == null) {
        break missingId;
      }

      id = R.id.stateBody;
      TextView stateBody = ViewBindings.findChildViewById(rootView, id);
      if (stateBody == null) {
        break missingId;
      }

      id = R.id.stateMark;
      ImageView stateMark = ViewBindings.findChildViewById(rootView, id);
      if (stateMark == null) {
        break missingId;
      }

      id = R.id.stateProgress;
      ProgressBar stateProgress = ViewBindings.findChildViewById(rootView, id);
      if (stateProgress == null) {
        break missingId;
      }

      id = R.id.stateTitle;
      TextView stateTitle = ViewBindings.findChildViewById(rootView, id);
      if (stateTitle == null) {
        break missingId;
      }

      // Reached only when all five lookups found a view; rootView is stored without a cast, so any
      // View type is accepted as root.
      return new ViewGeoStateBinding(rootView, stateAction, stateBody, stateMark, stateProgress,
          stateTitle);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
