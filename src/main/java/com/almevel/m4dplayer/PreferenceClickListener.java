/*
 * Click listener that forwards each click, along with the clicked view, to the preference's
 * onConfirmClick.
 */
package com.almevel.m4dplayer;

import android.view.View;

/**
 * PreferenceClickListener
 */
class PreferenceClickListener implements View.OnClickListener {
    final ValidatedTouchEditTextPreference preference;

    PreferenceClickListener(ValidatedTouchEditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public void onClick(View view) {
        preference.onConfirmClick(view);
    }
}
