package com.almevel.m4dplayer;

import android.text.Editable;
import android.text.TextWatcher;

/**
 * Typing in a preference dialog counts as a touch for the inactivity timer.
 */
class PreferenceTextWatcher implements TextWatcher {
    final TouchEditTextPreference preference;

    PreferenceTextWatcher(TouchEditTextPreference preference) {
        this.preference = preference;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        M4DConfigActivity.resetTouchTimer();
    }

    @Override
    public void afterTextChanged(Editable s) {
    }
}
