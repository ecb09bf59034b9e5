/*
 * Binds the five navigation entries of view_bottom_navigation, whose views are inflated directly
 * into a caller-supplied parent rather than under a root of their own. inflate attaches the
 * layout's views to parent and then binds against parent, so parent itself becomes the root that
 * getRoot returns.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;

public final class ViewBottomNavigationBinding implements ViewBinding {
  /**
   * Typed as View rather than a specific layout, because it is whatever parent or view the caller
   * supplied.
   */
  @NonNull
  private final View rootView;

  @NonNull
  public final LinearLayout navBeacons;

  @NonNull
  public final LinearLayout navDashboard;

  @NonNull
  public final LinearLayout navMaterials;

  @NonNull
  public final LinearLayout navScanner;

  @NonNull
  public final LinearLayout navSites;

  private ViewBottomNavigationBinding(@NonNull View rootView, @NonNull LinearLayout navBeacons,
      @NonNull LinearLayout navDashboard, @NonNull LinearLayout navMaterials,
      @NonNull LinearLayout navScanner, @NonNull LinearLayout navSites) {
    this.rootView = rootView;
    this.navBeacons = navBeacons;
    this.navDashboard = navDashboard;
    this.navMaterials = navMaterials;
    this.navScanner = navScanner;
    this.navSites = navSites;
  }

  @Override
  @NonNull
  public View getRoot() {
    return rootView;
  }

  @NonNull
  public static ViewBottomNavigationBinding inflate(@NonNull LayoutInflater inflater,
      @NonNull ViewGroup parent) {
    // The @NonNull annotation is not enforced at run time, so this explicit check gives a clear
    // NullPointerException that names the argument.
    if (parent == null) {
      throw new NullPointerException("parent");
    }
    // The two-argument inflate attaches the views to parent, which is why there is no
    // attachToParent choice. Call it once per parent, since a second call adds a second set of
    // children.
    inflater.inflate(R.layout.view_bottom_navigation, parent);
    return bind(parent);
  }

  @NonNull
  public static ViewBottomNavigationBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    int id;
    // The first ID in the fixed order that has no matching view ends the block, and that ID is the
    // one reported below.
    missingId: {
      id = R.id.nav_beacons;
      LinearLayout navBeacons = ViewBindings.findChildViewById(rootView, id);
      if (navBeacons == null) {
        break missingId;
      }

      id = R.id.nav_dashboard;
      LinearLayout navDashboard = ViewBindings.findChildViewById(rootView, id);
      if (navDashboard == null) {
        break missingId;
      }

      id = R.id.nav_materials;
      LinearLayout navMaterials = ViewBindings.findChildViewById(rootView, id);
      if (navMaterials == null) {
        break missingId;
      }

      id = R.id.nav_scanner;
      LinearLayout navScanner = ViewBindings.findChildViewById(rootView, id);
      if (navScanner == null) {
        break missingId;
      }

      id = R.id.nav_sites;
      LinearLayout navSites = ViewBindings.findChildViewById(rootView, id);
      if (navSites == null) {
        break missingId;
      }

      return new ViewBottomNavigationBinding(rootView, navBeacons, navDashboard, navMaterials,
          navScanner, navSites);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
