/*
 * Holds typed, final references to every view the advanced-settings layout must contain, so screen
 * code reads fields instead of repeating id lookups. Either inflate overload inflates
 * R.layout.activity_advanced_settings and hands its root to bind, and bind can also be called
 * directly on a view inflated elsewhere. bind searches under the root for each required id in a
 * fixed order. The first id it cannot find aborts the whole binding with a NullPointerException
 * naming that id. When every view is found, the private constructor stores them all and getRoot
 * exposes the root, which must be a CoordinatorLayout.
 */
package com.solsator.proxywrapper.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.widget.NestedScrollView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.card.MaterialCardView;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;
import com.solsator.proxywrapper.R;

/**
 * Instances cannot change: every field is final and set once in the constructor, so a binding
 * stays tied to the one view tree it was made from, and inflating again yields a new binding over
 * new views.
 */
public final class ActivityAdvancedSettingsBinding implements ViewBinding {
  /**
   * Kept private and typed as CoordinatorLayout; callers reach it only through getRoot, which
   * returns this exact object.
   */
  @NonNull
  private final CoordinatorLayout rootView;

  @NonNull
  public final NestedScrollView advancedSettingsScroll;

  @NonNull
  public final BottomNavigationView bottomNavigation;

  /**
   * Typed LinearLayout rather than Button because the field type must match the layout element
   * with this id; if that element changes type, this declaration must change with it, or the
   * assignment in bind throws a ClassCastException.
   */
  @NonNull
  public final LinearLayout btnGithubLink;

  @NonNull
  public final LinearLayout btnLicense;

  @NonNull
  public final Button btnReset;

  @NonNull
  public final Button btnSave;

  @NonNull
  public final Button btnShowReadme;

  @NonNull
  public final MaterialCardView cvReadmeContainer;

  @NonNull
  public final TextView debugHeader;

  /**
   * The field name dnsInSettingsHeader differs from its id dnsinsettings_header, as with several
   * other header fields, so search the layout by id, not by field name, when changing it.
   */
  @NonNull
  public final TextView dnsInSettingsHeader;

  /**
   * Bound from the id et_a_p_i_proxy, and tilAPIProxy from til_a_p_i_proxy; the field spelling
   * differs from these ids.
   */
  @NonNull
  public final TextInputEditText etAPIProxy;

  @NonNull
  public final TextInputEditText etApiAddress;

  @NonNull
  public final TextInputEditText etBindAddress;

  @NonNull
  public final TextInputEditText etBindLoginPass;

  @NonNull
  public final TextInputEditText etBootstrapDns;

  @NonNull
  public final TextInputEditText etCmdPreview;

  @NonNull
  public final TextInputEditText etFakeSni;

  @NonNull
  public final TextInputEditText etTestUrl;

  @NonNull
  public final TextInputEditText etUpstreamProxy;

  @NonNull
  public final TextView issuesHelpHeader;

  @NonNull
  public final ImageView ivHelpBypassLan;

  @NonNull
  public final ImageView ivHelpDnsStrategy;

  @NonNull
  public final ImageView ivHelpEnableIpv6;

  @NonNull
  public final ImageView ivHelpManualMode;

  @NonNull
  public final ImageView ivHelpProxyOnly;

  @NonNull
  public final ImageView ivHelpSocksMode;

  @NonNull
  public final TextView localNetworkHeader;

  @NonNull
  public final TextView localSecurityHeader;

  @NonNull
  public final TextView runArgsHeader;

  /**
   * Both spinners are plain references; this class sets no adapter, selection or listener on them
   * or on any other view.
   */
  @NonNull
  public final Spinner spDnsStrategy;

  @NonNull
  public final Spinner spVerbosity;

  @NonNull
  public final SwitchMaterial swBypassLan;

  @NonNull
  public final SwitchMaterial swDisableAuth;

  @NonNull
  public final SwitchMaterial swEnableIpv6;

  @NonNull
  public final SwitchMaterial swManualLoginPassword;

  @NonNull
  public final SwitchMaterial swManualMode;

  @NonNull
  public final SwitchMaterial swProxyOnly;

  @NonNull
  public final SwitchMaterial swSocksMode;

  @NonNull
  public final TextInputLayout tilAPIProxy;

  @NonNull
  public final TextInputLayout tilApiAddress;

  @NonNull
  public final TextInputLayout tilBindAddress;

  @NonNull
  public final TextInputLayout tilBootstrapDns;

  @NonNull
  public final TextInputLayout tilCmdPreview;

  @NonNull
  public final TextInputLayout tilFakeSni;

  @NonNull
  public final TextInputLayout tilLoginPass;

  @NonNull
  public final TextInputLayout tilTestUrl;

  @NonNull
  public final TextInputLayout tilUpstreamProxy;

  /**
   * The id toolbar is also used by the logs layout; each binding looks it up only under its own
   * root, so the two screens' toolbars are never confused.
   */
  @NonNull
  public final Toolbar toolbar;

  @NonNull
  public final TextView trfficAndMaskHeader;

  @NonNull
  public final TextView tvReadmeContent;

  /**
   * Private, so a binding is built only by bind after every view has been found; it copies
   * references without any checks and sets no text, listeners or adapters.
   */
  private ActivityAdvancedSettingsBinding(@NonNull CoordinatorLayout rootView,
      @NonNull NestedScrollView advancedSettingsScroll,
      @NonNull BottomNavigationView bottomNavigation, @NonNull LinearLayout btnGithubLink,
      @NonNull LinearLayout btnLicense, @NonNull Button btnReset, @NonNull Button btnSave,
      @NonNull Button btnShowReadme, @NonNull MaterialCardView cvReadmeContainer,
      @NonNull TextView debugHeader, @NonNull TextView dnsInSettingsHeader,
      @NonNull TextInputEditText etAPIProxy, @NonNull TextInputEditText etApiAddress,
      @NonNull TextInputEditText etBindAddress, @NonNull TextInputEditText etBindLoginPass,
      @NonNull TextInputEditText etBootstrapDns, @NonNull TextInputEditText etCmdPreview,
      @NonNull TextInputEditText etFakeSni, @NonNull TextInputEditText etTestUrl,
      @NonNull TextInputEditText etUpstreamProxy, @NonNull TextView issuesHelpHeader,
      @NonNull ImageView ivHelpBypassLan, @NonNull ImageView ivHelpDnsStrategy,
      @NonNull ImageView ivHelpEnableIpv6, @NonNull ImageView ivHelpManualMode,
      @NonNull ImageView ivHelpProxyOnly, @NonNull ImageView ivHelpSocksMode,
      @NonNull TextView localNetworkHeader, @NonNull TextView localSecurityHeader,
      @NonNull TextView runArgsHeader, @NonNull Spinner spDnsStrategy, @NonNull Spinner spVerbosity,
      @NonNull SwitchMaterial swBypassLan, @NonNull SwitchMaterial swDisableAuth,
      @NonNull SwitchMaterial swEnableIpv6, @NonNull SwitchMaterial swManualLoginPassword,
      @NonNull SwitchMaterial swManualMode, @NonNull SwitchMaterial swProxyOnly,
      @NonNull SwitchMaterial swSocksMode, @NonNull TextInputLayout tilAPIProxy,
      @NonNull TextInputLayout tilApiAddress, @NonNull TextInputLayout tilBindAddress,
      @NonNull TextInputLayout tilBootstrapDns, @NonNull TextInputLayout tilCmdPreview,
      @NonNull TextInputLayout tilFakeSni, @NonNull TextInputLayout tilLoginPass,
      @NonNull TextInputLayout tilTestUrl, @NonNull TextInputLayout tilUpstreamProxy,
      @NonNull Toolbar toolbar, @NonNull TextView trfficAndMaskHeader,
      @NonNull TextView tvReadmeContent) {
    // Parameters and assignments follow field names in sorted order. Adding a view needs a field,
    // a parameter, a lookup in bind and an argument at the matching position in the constructor
    // call there. Many neighbouring parameters share a type, such as the nine TextInputEditText
    // ones, so swapping two arguments would compile and silently bind the wrong views.
    this.rootView = rootView;
    this.advancedSettingsScroll = advancedSettingsScroll;
    this.bottomNavigation = bottomNavigation;
    this.btnGithubLink = btnGithubLink;
    this.btnLicense = btnLicense;
    this.btnReset = btnReset;
    this.btnSave = btnSave;
    this.btnShowReadme = btnShowReadme;
    this.cvReadmeContainer = cvReadmeContainer;
    this.debugHeader = debugHeader;
    this.dnsInSettingsHeader = dnsInSettingsHeader;
    this.etAPIProxy = etAPIProxy;
    this.etApiAddress = etApiAddress;
    this.etBindAddress = etBindAddress;
    this.etBindLoginPass = etBindLoginPass;
    this.etBootstrapDns = etBootstrapDns;
    this.etCmdPreview = etCmdPreview;
    this.etFakeSni = etFakeSni;
    this.etTestUrl = etTestUrl;
    this.etUpstreamProxy = etUpstreamProxy;
    this.issuesHelpHeader = issuesHelpHeader;
    this.ivHelpBypassLan = ivHelpBypassLan;
    this.ivHelpDnsStrategy = ivHelpDnsStrategy;
    this.ivHelpEnableIpv6 = ivHelpEnableIpv6;
    this.ivHelpManualMode = ivHelpManualMode;
    this.ivHelpProxyOnly = ivHelpProxyOnly;
    this.ivHelpSocksMode = ivHelpSocksMode;
    this.localNetworkHeader = localNetworkHeader;
    this.localSecurityHeader = localSecurityHeader;
    this.runArgsHeader = runArgsHeader;
    this.spDnsStrategy = spDnsStrategy;
    this.spVerbosity = spVerbosity;
    this.swBypassLan = swBypassLan;
    this.swDisableAuth = swDisableAuth;
    this.swEnableIpv6 = swEnableIpv6;
    this.swManualLoginPassword = swManualLoginPassword;
    this.swManualMode = swManualMode;
    this.swProxyOnly = swProxyOnly;
    this.swSocksMode = swSocksMode;
    this.tilAPIProxy = tilAPIProxy;
    this.tilApiAddress = tilApiAddress;
    this.tilBindAddress = tilBindAddress;
    this.tilBootstrapDns = tilBootstrapDns;
    this.tilCmdPreview = tilCmdPreview;
    this.tilFakeSni = tilFakeSni;
    this.tilLoginPass = tilLoginPass;
    this.tilTestUrl = tilTestUrl;
    this.tilUpstreamProxy = tilUpstreamProxy;
    this.toolbar = toolbar;
    this.trfficAndMaskHeader = trfficAndMaskHeader;
    this.tvReadmeContent = tvReadmeContent;
  }

  /**
   * Returns the root passed to bind; for the inflate overloads this is the layout's own top
   * element, never the parent it may have been added to.
   */
  @Override
  @NonNull
  public CoordinatorLayout getRoot() {
    return rootView;
  }

  /**
   * Passes no parent, so the root gets no layout parameters from a container and comes back
   * unattached; the caller must place it in a window or container itself.
   */
  @NonNull
  public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAdvancedSettingsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToRoot is always false here, even when attachToParent is true: with true,
    // LayoutInflater would return the parent instead of the layout's root, and bind needs the
    // root. parent is still passed so that the root gets layout parameters suited to it.
    View root = inflater.inflate(R.layout.activity_advanced_settings, parent, false);
    // parent is @Nullable, but attaching calls addView on it, so attachToParent true requires a
    // non-null parent; with null, a NullPointerException is thrown after inflation.
    if (attachToParent) {
      parent.addView(root);
    }
    // Binding runs after the optional attach, so if a required view is missing, bind throws while
    // the root is already added to parent.
    return bind(root);
  }

  /**
   * Accepts any view whose subtree holds this layout's ids, including one not inflated through
   * this class, but the final cast requires rootView itself to be a CoordinatorLayout.
   */
  @NonNull
  public static ActivityAdvancedSettingsBinding bind(@NonNull View rootView) {
    // The body of this method is generated in a way you would not otherwise write.
    // This is done to optimize the compiled bytecode for size and performance.
    int id;
    // The labeled block lets each failed lookup jump straight to the shared error code after it
    // with id still set; only the return inside the block ends the method normally.
    missingId: {
      // id is assigned before each lookup, not after, so at a break it names the view that was
      // just searched for.
      id = R.id.advanced_settings_scroll;
      NestedScrollView advancedSettingsScroll = ViewBindings.findChildViewById(rootView, id);
      if (advancedSettingsScroll == null) {
        break missingId;
      }

      id = R.id.bottom_navigation;
      BottomNavigationView bottomNavigation = ViewBindings.findChildViewById(rootView, id);
      if (bottomNavigation == null) {
        break missingId;
      }

      id = R.id.btn_github_link;
      LinearLayout btnGithubLink = ViewBindings.findChildViewById(rootView, id);
      if (btnGithubLink == null) {
        break missingId;
      }

      id = R.id.btn_license;
      LinearLayout btnLicense = ViewBindings.findChildViewById(rootView, id);
      if (btnLicense == null) {
        break missingId;
      }

      id = R.id.btn_reset;
      Button btnReset = ViewBindings.findChildViewById(rootView, id);
      if (btnReset == null) {
        break missingId;
      }

      id = R.id.btn_save;
      Button btnSave = ViewBindings.findChildViewById(rootView, id);
      if (btnSave == null) {
        break missingId;
      }

      id = R.id.btn_show_readme;
      Button btnShowReadme = ViewBindings.findChildViewById(rootView, id);
      if (btnShowReadme == null) {
        break missingId;
      }

      id = R.id.cv_readme_container;
      MaterialCardView cvReadmeContainer = ViewBindings.findChildViewById(rootView, id);
      if (cvReadmeContainer == null) {
        break missingId;
      }

      id = R.id.debug_header;
      TextView debugHeader = ViewBindings.findChildViewById(rootView, id);
      if (debugHeader == null) {
        break missingId;
      }

      id = R.id.dnsinsettings_header;
      TextView dnsInSettingsHeader = ViewBindings.findChildViewById(rootView, id);
      if (dnsInSettingsHeader == null) {
        break missingId;
      }

      id = R.id.et_a_p_i_proxy;
      TextInputEditText etAPIProxy = ViewBindings.findChildViewById(rootView, id);
      if (etAPIProxy == null) {
        break missingId;
      }

      id = R.id.et_api_address;
      TextInputEditText etApiAddress = ViewBindings.findChildViewById(rootView, id);
      if (etApiAddress == null) {
        break missingId;
      }

      id = R.id.et_bind_address;
      TextInputEditText etBindAddress = ViewBindings.findChildViewById(rootView, id);
      if (etBindAddress == null) {
        break missingId;
      }

      id = R.id.et_bind_login_pass;
      TextInputEditText etBindLoginPass = ViewBindings.findChildViewById(rootView, id);
      if (etBindLoginPass == null) {
        break missingId;
      }

      id = R.id.et_bootstrap_dns;
      TextInputEditText etBootstrapDns = ViewBindings.findChildViewById(rootView, id);
      if (etBootstrapDns == null) {
        break missingId;
      }

      id = R.id.et_cmd_preview;
      TextInputEditText etCmdPreview = ViewBindings.findChildViewById(rootView, id);
      if (etCmdPreview == null) {
        break missingId;
      }

      // The order of these checks decides which id is reported when several are absent: with both
      // et_fake_sni and toolbar missing, only et_fake_sni is named, because it is searched first
      // and the search stops there.
      id = R.id.et_fake_sni;
      TextInputEditText etFakeSni = ViewBindings.findChildViewById(rootView, id);
      if (etFakeSni == null) {
        break missingId;
      }

      id = R.id.et_test_url;
      TextInputEditText etTestUrl = ViewBindings.findChildViewById(rootView, id);
      if (etTestUrl == null) {
        break missingId;
      }

      id = R.id.et_upstream_proxy;
      TextInputEditText etUpstreamProxy = ViewBindings.findChildViewById(rootView, id);
      if (etUpstreamProxy == null) {
        break missingId;
      }

      id = R.id.issueshelp_header;
      TextView issuesHelpHeader = ViewBindings.findChildViewById(rootView, id);
      if (issuesHelpHeader == null) {
        break missingId;
      }

      id = R.id.iv_help_bypass_lan;
      ImageView ivHelpBypassLan = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpBypassLan == null) {
        break missingId;
      }

      id = R.id.iv_help_dns_strategy;
      ImageView ivHelpDnsStrategy = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpDnsStrategy == null) {
        break missingId;
      }

      id = R.id.iv_help_enable_ipv6;
      ImageView ivHelpEnableIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpEnableIpv6 == null) {
        break missingId;
      }

      id = R.id.iv_help_manual_mode;
      ImageView ivHelpManualMode = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpManualMode == null) {
        break missingId;
      }

      id = R.id.iv_help_proxy_only;
      ImageView ivHelpProxyOnly = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpProxyOnly == null) {
        break missingId;
      }

      id = R.id.iv_help_socks_mode;
      ImageView ivHelpSocksMode = ViewBindings.findChildViewById(rootView, id);
      if (ivHelpSocksMode == null) {
        break missingId;
      }

      id = R.id.localnetwork_header;
      TextView localNetworkHeader = ViewBindings.findChildViewById(rootView, id);
      if (localNetworkHeader == null) {
        break missingId;
      }

      id = R.id.localsecurity_header;
      TextView localSecurityHeader = ViewBindings.findChildViewById(rootView, id);
      if (localSecurityHeader == null) {
        break missingId;
      }

      id = R.id.runargs_header;
      TextView runArgsHeader = ViewBindings.findChildViewById(rootView, id);
      if (runArgsHeader == null) {
        break missingId;
      }

      // Every view here is required: removing either spinner from the layout makes every bind of
      // this layout throw, not only the settings that use it.
      id = R.id.sp_dns_strategy;
      Spinner spDnsStrategy = ViewBindings.findChildViewById(rootView, id);
      if (spDnsStrategy == null) {
        break missingId;
      }

      id = R.id.sp_verbosity;
      Spinner spVerbosity = ViewBindings.findChildViewById(rootView, id);
      if (spVerbosity == null) {
        break missingId;
      }

      // Seven switches follow, each required like the rest, so any layout variant must still
      // contain all of them; a view whose visibility is gone is still found by id and does not
      // trigger the error.
      id = R.id.sw_bypass_lan;
      SwitchMaterial swBypassLan = ViewBindings.findChildViewById(rootView, id);
      if (swBypassLan == null) {
        break missingId;
      }

      id = R.id.sw_disable_auth;
      SwitchMaterial swDisableAuth = ViewBindings.findChildViewById(rootView, id);
      if (swDisableAuth == null) {
        break missingId;
      }

      id = R.id.sw_enable_ipv6;
      SwitchMaterial swEnableIpv6 = ViewBindings.findChildViewById(rootView, id);
      if (swEnableIpv6 == null) {
        break missingId;
      }

      id = R.id.sw_manual_login_password;
      SwitchMaterial swManualLoginPassword = ViewBindings.findChildViewById(rootView, id);
      if (swManualLoginPassword == null) {
        break missingId;
      }

      id = R.id.sw_manual_mode;
      SwitchMaterial swManualMode = ViewBindings.findChildViewById(rootView, id);
      if (swManualMode == null) {
        break missingId;
      }

      id = R.id.sw_proxy_only;
      SwitchMaterial swProxyOnly = ViewBindings.findChildViewById(rootView, id);
      if (swProxyOnly == null) {
        break missingId;
      }

      id = R.id.sw_socks_mode;
      SwitchMaterial swSocksMode = ViewBindings.findChildViewById(rootView, id);
      if (swSocksMode == null) {
        break missingId;
      }

      id = R.id.til_a_p_i_proxy;
      TextInputLayout tilAPIProxy = ViewBindings.findChildViewById(rootView, id);
      if (tilAPIProxy == null) {
        break missingId;
      }

      id = R.id.til_api_address;
      TextInputLayout tilApiAddress = ViewBindings.findChildViewById(rootView, id);
      if (tilApiAddress == null) {
        break missingId;
      }

      id = R.id.til_bind_address;
      TextInputLayout tilBindAddress = ViewBindings.findChildViewById(rootView, id);
      if (tilBindAddress == null) {
        break missingId;
      }

      id = R.id.til_bootstrap_dns;
      TextInputLayout tilBootstrapDns = ViewBindings.findChildViewById(rootView, id);
      if (tilBootstrapDns == null) {
        break missingId;
      }

      id = R.id.til_cmd_preview;
      TextInputLayout tilCmdPreview = ViewBindings.findChildViewById(rootView, id);
      if (tilCmdPreview == null) {
        break missingId;
      }

      id = R.id.til_fake_sni;
      TextInputLayout tilFakeSni = ViewBindings.findChildViewById(rootView, id);
      if (tilFakeSni == null) {
        break missingId;
      }

      id = R.id.til_login_pass;
      TextInputLayout tilLoginPass = ViewBindings.findChildViewById(rootView, id);
      if (tilLoginPass == null) {
        break missingId;
      }

      id = R.id.til_test_url;
      TextInputLayout tilTestUrl = ViewBindings.findChildViewById(rootView, id);
      if (tilTestUrl == null) {
        break missingId;
      }

      id = R.id.til_upstream_proxy;
      TextInputLayout tilUpstreamProxy = ViewBindings.findChildViewById(rootView, id);
      if (tilUpstreamProxy == null) {
        break missingId;
      }

      // Same id as the logs layout's toolbar; the lookup stays within this root.
      id = R.id.toolbar;
      Toolbar toolbar = ViewBindings.findChildViewById(rootView, id);
      if (toolbar == null) {
        break missingId;
      }

      id = R.id.trfficandmask_header;
      TextView trfficAndMaskHeader = ViewBindings.findChildViewById(rootView, id);
      if (trfficAndMaskHeader == null) {
        break missingId;
      }

      // Last lookup: construction starts only after tv_readme_content is found, so a partly bound
      // instance never exists.
      id = R.id.tv_readme_content;
      TextView tvReadmeContent = ViewBindings.findChildViewById(rootView, id);
      if (tvReadmeContent == null) {
        break missingId;
      }

      // The cast happens only after every lookup has succeeded, so a root of another type fails
      // with a ClassCastException instead of the missing-view exception.
      return new ActivityAdvancedSettingsBinding((CoordinatorLayout) rootView,
          advancedSettingsScroll, bottomNavigation, btnGithubLink, btnLicense, btnReset, btnSave,
          btnShowReadme, cvReadmeContainer, debugHeader, dnsInSettingsHeader, etAPIProxy,
          etApiAddress, etBindAddress, etBindLoginPass, etBootstrapDns, etCmdPreview, etFakeSni,
          etTestUrl, etUpstreamProxy, issuesHelpHeader, ivHelpBypassLan, ivHelpDnsStrategy,
          ivHelpEnableIpv6, ivHelpManualMode, ivHelpProxyOnly, ivHelpSocksMode, localNetworkHeader,
          localSecurityHeader, runArgsHeader, spDnsStrategy, spVerbosity, swBypassLan,
          swDisableAuth, swEnableIpv6, swManualLoginPassword, swManualMode, swProxyOnly,
          swSocksMode, tilAPIProxy, tilApiAddress, tilBindAddress, tilBootstrapDns, tilCmdPreview,
          tilFakeSni, tilLoginPass, tilTestUrl, tilUpstreamProxy, toolbar, trfficAndMaskHeader,
          tvReadmeContent);
    }
    // Reached only through a break, with id holding the first missing view. The name has the
    // package:type/entry form. A missing save button, for example, yields "Missing required view
    // with ID: com.solsator.proxywrapper:id/btn_save".
    String missingId = rootView.getResources().getResourceName(id);
    // The error is a NullPointerException even though nothing was dereferenced, so code that wants
    // to catch a missing view must catch that type.
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
