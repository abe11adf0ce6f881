package com.almevel.m4dplayer;

import android.content.Context;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * Edit-text preference that watches the text of its dialog field while the user types.
 */
public class TouchEditTextPreference extends EditTextPreference {
    private final PreferenceTextWatcher watcher = new PreferenceTextWatcher(this);

    public TouchEditTextPreference(Context context) {
        super(context);
    }

    public TouchEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void showDialog(Bundle state) {
        super.showDialog(state);
        // The edit field is reused by each opening, so its one watcher is added once.
        getEditText().removeTextChangedListener(watcher);
        getEditText().addTextChangedListener(watcher);
    }
}
