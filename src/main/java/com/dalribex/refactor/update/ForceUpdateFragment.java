/*
 * Shows a forced-update screen whose single button either hands the update to a listener or opens
 * the app store. updateState, either UPDATE or GO_TO_SETTINGS, is set by updateUi from the
 * write-storage permission. This happens when the view is created and on each resume, and the
 * state drops to GO_TO_SETTINGS when a permission request is denied. A click logs analytics and
 * then acts on the current updateState. The listener is attached only through newInstance.
 */
package com.dalribex.refactor.update;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import butterknife.BindView;
import butterknife.OnClick;

import app.session.AuthFacade;

import base.BaseFragment;

import com.dalribex.R;

import util.DeepLinkUtils;

import di.FragmentInjector;

import org.jetbrains.annotations.NotNull;

public class ForceUpdateFragment extends BaseFragment {

  /**
   * Request code matched in onRequestPermissionsResult to recognise this fragment's permission
   * request.
   */
  private static final int PERMISSION_WRITE_EXTERNAL_STORAGE = 100;

  private static final int UPDATE = 1, GO_TO_SETTINGS = 2;

  @BindView(R.id.logo) protected ImageView mLogoImage;

  @BindView(R.id.title) protected TextView mTitleText;

  @BindView(R.id.description) protected TextView mDescriptionText;

  @BindView(R.id.bottom_hint) protected TextView mBottomHintText;

  @BindView(R.id.button) protected TextView mGoToButton;

  AuthFacade analytics;

  private UpdateListener updateListener;

  /**
   * Set in onStart and never cleared; onStart precedes onResume, so the check in onResume passes
   * on every resume.
   */
  private boolean resumed;

  /**
   * UPDATE until updateUi first runs from onViewCreated; afterwards it always equals the last
   * action passed to updateUi.
   */
  private int updateState = UPDATE;

  @Override
  protected void injectDependencies(FragmentInjector injector) {
    injector.inject(this);
  }

  @Override
  public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    return inflater.inflate(R.layout.fragment_suggest_update, container, false);
  }

  @Override
  public void onViewCreated(@NotNull View view, Bundle savedInstanceState) {
    super.onViewCreated(view, savedInstanceState);
    showViews();
    updateStateFromPermission();
  }

  private void notifyUpdateListener() {
    if (updateListener != null) updateListener.onUpdate();
  }

  /**
   * For UPDATE only the upper details are shown. Otherwise the upper and lower details are joined
   * through the two_newlines_between_strings format.
   */
  private String getDetailsText(boolean isUpdate) {
    if (isUpdate) {
      return getString(R.string.force_update_dialog_upper_details);
    }
    return String.format(
        getString(R.string.two_newlines_between_strings),
        getString(R.string.force_update_dialog_upper_details),
        getString(R.string.force_update_dialog_lower_details));
  }

  /**
   * Despite the GO_TO_SETTINGS label, this branch opens the app store intent built from the
   * activity.
   */
  private void openAppStore() {
    Intent intent = DeepLinkUtils.getAppStoreIntent(requireActivity());
    startActivity(intent);
  }

  private boolean hasStoragePermission() {
    return ContextCompat.checkSelfPermission(requireContext(), WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;
  }

  public static ForceUpdateFragment newInstance(UpdateListener updateListener) {
    ForceUpdateFragment fragment = new ForceUpdateFragment();
    // The listener is held only in this field; with none attached, notifyUpdateListener does
    // nothing.
    fragment.updateListener = updateListener;
    return fragment;
  }

  private void requestStoragePermission() {
    requestPermissions(new String[] {WRITE_EXTERNAL_STORAGE}, PERMISSION_WRITE_EXTERNAL_STORAGE);
  }

  private void showViews() {
    mLogoImage.setVisibility(View.VISIBLE);
    mBottomHintText.setVisibility(View.VISIBLE);
  }

  private void updateStateFromPermission() {
    // Permission granted gives UPDATE; not granted gives GO_TO_SETTINGS.
    updateUi(hasStoragePermission() ? UPDATE : GO_TO_SETTINGS);
  }

  /**
   * updateAction is boxed, so equals compares it by value with the autoboxed int constants. Title
   * and body never change; the hint, the button label and the "saw" settings event depend on the
   * action.
   */
  private void updateUi(Integer updateAction) {

    updateState = updateAction;

    mTitleText.setText(getString(R.string.force_update_dialog_title));
    mDescriptionText.setText(getString(R.string.force_update_dialog_body));
    if(updateAction.equals(GO_TO_SETTINGS)){
      analytics.logChatEvent("saw",
        getString(R.string.ga_force_update_go_to_settings_label),
        getString(R.string.ga_force_update_cd3));
    }
    mBottomHintText.setText(getDetailsText(updateAction.equals(UPDATE)));
    mGoToButton.setText(updateAction.equals(UPDATE) ? R.string.update_button : R.string.settings_button);
  }

  @OnClick
  protected void onUpdateClicked() {
    String gaLabel, gaCD3;
    // Acts on the state from the last updateUi, not on a fresh permission check.
    boolean isUpdateAction = (updateState == UPDATE);

    gaLabel = getString(isUpdateAction ? R.string.ga_dialog_update_update_label
        : R.string.ga_force_update_go_to_settings_label);
    gaCD3 = getString(isUpdateAction ? R.string.ga_dialog_force_update_cd3
        : R.string.ga_force_update_cd3);
    analytics.logChatEvent("clicked",gaLabel,gaCD3);
    // The same label and cd3 values are sent to both the chat event and the custom event.
    analytics.logCustomEvent("clicked",gaLabel,gaCD3,null,"FORCED_UPDATE_CLICKED");

    // Example: denied permission sets GO_TO_SETTINGS, so a click logs the settings label and opens
    // the app store.
    switch (updateState) {
      case UPDATE:
        handleUpdateAction();
        break;
      case GO_TO_SETTINGS:
        openAppStore();
        break;
    }
  }

  /**
   * With permission the listener runs at once; otherwise the result arrives later in
   * onRequestPermissionsResult.
   */
  private void handleUpdateAction() {
    if (hasStoragePermission()) {
      notifyUpdateListener();
    } else {
      requestStoragePermission();
    }
  }

  @Override
  public void onStart() {
    super.onStart();
    resumed = true;
  }

  @Override
  public void onRequestPermissionsResult(
      int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
    if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE) {
      // An empty grantResults is treated as a denial, switching the screen to GO_TO_SETTINGS.
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
        notifyUpdateListener();
      else updateUi(GO_TO_SETTINGS);
    }
  }

  @Override
  public void onResume() {
    super.onResume();
    // Both events are logged on every resume, including returns from the permission dialog or the
    // store.
    analytics.logCustomEvent("opened",
        getString(R.string.ga_dialog_force_update_opened_label),
        getString(R.string.ga_dialog_force_update_cd3),
        null,
        null);

    analytics.logCustomEvent("saw",
        getString(R.string.ga_dialog_force_update_opened_label),
        getString(R.string.ga_dialog_force_update_cd3),
        null,
        "FORCED_UPDATE_OPENED");


    // Re-reading the permission on return picks up a grant made outside the app, for example in
    // system settings.
    if (resumed) updateStateFromPermission();
  }

  public interface UpdateListener {
    void onUpdate();
  }
}
