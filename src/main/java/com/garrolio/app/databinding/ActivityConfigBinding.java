/*
 * Holds the configuration screen's views: a save button, seven text inputs, three switches and a
 * toolbar, under a ScrollView root instead of a LinearLayout. inflate builds the tree from
 * R.layout.activity_config and hands it to bind. bind checks each child in turn and throws a
 * NullPointerException naming the first missing id. When every view is found, bind constructs the
 * holder, so all fields are non-null afterwards. getRoot returns the ScrollView type, so callers
 * get scroll methods without a cast.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;

public final class ActivityConfigBinding implements ViewBinding {
  @NonNull
  private final ScrollView rootView;

  @NonNull
  public final MaterialButton btnSave;

  @NonNull
  public final ScrollView configRoot;

  @NonNull
  public final TextInputEditText etHttpUrl;

  @NonNull
  public final TextInputEditText etInterval;

  @NonNull
  public final TextInputEditText etMqttHost;

  @NonNull
  public final TextInputEditText etMqttPassword;

  @NonNull
  public final TextInputEditText etMqttPort;

  @NonNull
  public final TextInputEditText etMqttTopic;

  @NonNull
  public final TextInputEditText etMqttUsername;

  @NonNull
  public final SwitchMaterial switchHttp;

  @NonNull
  public final SwitchMaterial switchMqtt;

  @NonNull
  public final SwitchMaterial switchMqttTls;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Only assigns fields; every argument has already been checked for null in bind. Keep the
   * parameter order matched with the call at the end of bind.
   */
  private ActivityConfigBinding(@NonNull ScrollView rootView, @NonNull MaterialButton btnSave,
      @NonNull ScrollView configRoot, @NonNull TextInputEditText etHttpUrl,
      @NonNull TextInputEditText etInterval, @NonNull TextInputEditText etMqttHost,
      @NonNull TextInputEditText etMqttPassword, @NonNull TextInputEditText etMqttPort,
      @NonNull TextInputEditText etMqttTopic, @NonNull TextInputEditText etMqttUsername,
      @NonNull SwitchMaterial switchHttp, @NonNull SwitchMaterial switchMqtt,
      @NonNull SwitchMaterial switchMqttTls, @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.btnSave = btnSave;
    this.configRoot = configRoot;
    this.etHttpUrl = etHttpUrl;
    this.etInterval = etInterval;
    this.etMqttHost = etMqttHost;
    this.etMqttPassword = etMqttPassword;
    this.etMqttPort = etMqttPort;
    this.etMqttTopic = etMqttTopic;
    this.etMqttUsername = etMqttUsername;
    this.switchHttp = switchHttp;
    this.switchMqtt = switchMqtt;
    this.switchMqttTls = switchMqttTls;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public ScrollView getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater) {
    // Leaves the root unattached and without layout params from any container.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityConfigBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Attach is always false so the inflater returns the ScrollView itself rather than parent. The
    // explicit addView then attaches it on request, and in that case parent must be non-null.
    View root = inflater.inflate(R.layout.activity_config, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityConfigBinding bind(@NonNull View rootView) {
    int id;
    // btnSave is checked first and toolbar last. If both are missing, the break happens at btnSave
    // with id equal to R.id.btnSave, so only btnSave appears in the exception and toolbar is never
    // searched.
    missingId: {
      id = R.id.btnSave;
      MaterialButton btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      // A ScrollView can hold only one direct child, so the inputs below sit deeper in the tree.
      // findChildViewById searches each child's subtree, which still finds them. If the root is
      // not a ScrollView, this cast throws ClassCastException instead of the missing-view
      // exception.
      ScrollView configRoot = (ScrollView) rootView;

      id = R.id.etHttpUrl;
      TextInputEditText etHttpUrl = ViewBindings.findChildViewById(rootView, id);
      if (etHttpUrl == null) {
        break missingId;
      }

      id = R.id.etInterval;
      TextInputEditText etInterval = ViewBindings.findChildViewById(rootView, id);
      if (etInterval == null) {
        break missingId;
      }

      id = R.id.etMqttHost;
      TextInputEditText etMqttHost = ViewBindings.findChildViewById(rootView, id);
      if (etMqttHost == null) {
        break missingId;
      }

      id = R.id.etMqttPassword;
      TextInputEditText etMqttPassword = ViewBindings.findChildViewById(rootView, id);
      if (etMqttPassword == null) {
        break missingId;
      }

      id = R.id.etMqttPort;
      TextInputEditText etMqttPort = ViewBindings.findChildViewById(rootView, id);
      if (etMqttPort == null) {
        break missingId;
      }

      id = R.id.etMqttTopic;
      TextInputEditText etMqttTopic = ViewBindings.findChildViewById(rootView, id);
      if (etMqttTopic == null) {
        break missingId;
      }

      id = R.id.etMqttUsername;
      TextInputEditText etMqttUsername = ViewBindings.findChildViewById(rootView, id);
      if (etMqttUsername == null) {
        break missingId;
      }

      id = R.id.switchHttp;
      SwitchMaterial switchHttp = ViewBindings.findChildViewById(rootView, id);
      if (switchHttp == null) {
        break missingId;
      }

      id = R.id.switchMqtt;
      SwitchMaterial switchMqtt = ViewBindings.findChildViewById(rootView, id);
      if (switchMqtt == null) {
        break missingId;
      }

      id = R.id.switchMqttTls;
      SwitchMaterial switchMqttTls = ViewBindings.findChildViewById(rootView, id);
      if (switchMqttTls == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      // Reached only when all thirteen child lookups returned a view.
      return new ActivityConfigBinding((ScrollView) rootView, btnSave, configRoot, etHttpUrl,
          etInterval, etMqttHost, etMqttPassword, etMqttPort, etMqttTopic, etMqttUsername,
          switchHttp, switchMqtt, switchMqttTls, toolbar);
    }
    // The message carries the full resource name of the first id that failed, such as the
    // package's id/etMqttPort entry when only that input is missing.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
