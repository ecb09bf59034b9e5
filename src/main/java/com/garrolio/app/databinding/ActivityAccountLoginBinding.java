/*
 * Keeps typed references to every view on the account login screen so callers can reach them
 * without repeated lookups. inflate builds the view tree from R.layout.activity_account_login and
 * hands the root to bind. bind finds each required child by id and either builds the holder or
 * throws an exception naming the first id it could not find. The layout's top element must be a
 * LinearLayout, because bind casts it without checking. Every field is set once in the private
 * constructor and never changes.
 */
package com.garrolio.app.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.garrolio.app.R;
import com.google.android.material.appbar.MaterialToolbar;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

public final class ActivityAccountLoginBinding implements ViewBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final LinearLayout accountLoginRoot;

  @NonNull
  public final TextInputEditText email;

  @NonNull
  public final TextInputLayout emailLayout;

  @NonNull
  public final TextView error;

  @NonNull
  public final TextInputEditText password;

  @NonNull
  public final TextInputLayout passwordLayout;

  @NonNull
  public final ProgressBar progress;

  @NonNull
  public final MaterialButton signIn;

  @NonNull
  public final MaterialToolbar toolbar;

  /**
   * Private, so instances only come from inflate or bind, and those build one only after every
   * lookup has succeeded.
   */
  private ActivityAccountLoginBinding(@NonNull LinearLayout rootView,
      @NonNull LinearLayout accountLoginRoot, @NonNull TextInputEditText email,
      @NonNull TextInputLayout emailLayout, @NonNull TextView error,
      @NonNull TextInputEditText password, @NonNull TextInputLayout passwordLayout,
      @NonNull ProgressBar progress, @NonNull MaterialButton signIn,
      @NonNull MaterialToolbar toolbar) {
    this.rootView = rootView;
    this.accountLoginRoot = accountLoginRoot;
    this.email = email;
    this.emailLayout = emailLayout;
    this.error = error;
    this.password = password;
    this.passwordLayout = passwordLayout;
    this.progress = progress;
    this.signIn = signIn;
    this.toolbar = toolbar;
  }

  @Override
  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityAccountLoginBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no container, so the root gets no layout params from a parent until the caller
    // adds it somewhere.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach set to false lets the inflater derive the root's layout params
    // from parent but still return the inflated root instead of parent. When attachToParent is
    // true, parent must be non-null, because addView is called on it.
    View root = inflater.inflate(R.layout.activity_account_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountLoginBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this labeled block to the throw below, with id still holding
    // the missing id. Checks run top to bottom: if email is found but emailLayout is absent, id is
    // R.id.emailLayout when the exception is built.
    missingId: {
      // The root itself is cast, not looked up, so a root that is not a LinearLayout fails here
      // with ClassCastException before any child is searched.
      LinearLayout accountLoginRoot = (LinearLayout) rootView;

      id = R.id.email;
      TextInputEditText email = ViewBindings.findChildViewById(rootView, id);
      if (email == null) {
        break missingId;
      }

      id = R.id.emailLayout;
      TextInputLayout emailLayout = ViewBindings.findChildViewById(rootView, id);
      if (emailLayout == null) {
        break missingId;
      }

      id = R.id.error;
      TextView error = ViewBindings.findChildViewById(rootView, id);
      if (error == null) {
        break missingId;
      }

      id = R.id.password;
      TextInputEditText password = ViewBindings.findChildViewById(rootView, id);
      if (password == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      TextInputLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      id = R.id.signIn;
      MaterialButton signIn = ViewBindings.findChildViewById(rootView, id);
      if (signIn == null) {
        break missingId;
      }

      id = R.id.toolbar;
      MaterialToolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      return new ActivityAccountLoginBinding((LinearLayout) rootView, accountLoginRoot, email,
          emailLayout, error, password, passwordLayout, progress, signIn, toolbar);
    }
    // getResourceName turns the int id into its package:type/entry form, so the message names the
    // view instead of showing a raw number.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
