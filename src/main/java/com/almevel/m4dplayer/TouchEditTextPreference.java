package com.almevel.m4dplayer;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit-text preference that watches the text of its dialog field while the user types.
 */
public class TouchEditTextPreference extends EditTextPreference {
    public TouchEditTextPreference(Context context) {
        super(context);
    }

    public TouchEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // A new watcher is added every time the dialog opens.
        getEditText().addTextChangedListener(new PreferenceTextWatcher(this));
    }
}
