/*
 * Extends the text preference with input rules read from XML attributes: a whole-string pattern, a
 * banned pattern, length bounds and a check for leading or trailing spaces. showDialog gives the
 * confirm button its own click listener, replacing the default one that would close the dialog.
 * onConfirmClick runs validate on the field's text; only a null result commits the value and
 * dismisses the dialog, otherwise the message is shown as the field's error.
 */
package com.almevel.m4dplayer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ValidatedTouchEditTextPreference extends TouchEditTextPreference {

    private String patternRegex;
    private String bannedRegex;
    private Boolean trimCheck;
    private Integer minLength;
    private Integer maxLength;

    /**
     * Built without attributes, every rule field stays null, so validate accepts any text.
     */
    public ValidatedTouchEditTextPreference(Context context) {
        super(context);
    }

    public ValidatedTouchEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs,
                R.styleable.ValidatedTouchEditTextPreference, 0, 0);
        try {
            // These are positional indexes into
            // R.styleable.ValidatedTouchEditTextPreference, so they must follow that
            // array's order.
            patternRegex = a.getString(4);
            bannedRegex = a.getString(0);
            trimCheck = a.getBoolean(3, false);
            // Missing length attributes default to -1: for maxLength that means no limit, and
            // every length is at least -1, so minLength passes too.
            minLength = a.getInteger(2, -1);
            maxLength = a.getInteger(1, -1);
        } finally {
            a.recycle();
        }
    }

    /**
     * On success the error is cleared, onClick records the positive button for the base
     * preference, and the dialog is dismissed by hand because the default dismissal was replaced.
     */
    final void onConfirmClick(View view) {
        String candidate = getEditText().getText().toString();
        String errorMessage = validate(candidate);
        if (errorMessage == null) {
            getEditText().setError(null);
            this.onClick(this.getDialog(), DialogInterface.BUTTON_POSITIVE);
            getDialog().dismiss();
        } else {
            // application of the error
            getEditText().setError(errorMessage);
        }
    }

    /**
     * Method called from the UI upon approval of the determined test
     *
     * @param candidate the value of the property `EditText.getText().toString()`
     * @return `null` if the string passes validation, or a message describing the failure condition otherwise
     */
    public String validate(String candidate) {
        // Rules run in a fixed order and the first failure's message is returned; patterns are
        // compiled anew on each call.
        if (patternRegex != null) {
            Pattern pattern = Pattern.compile(patternRegex);
            if (!pattern.matcher(candidate).matches()) {
                return getContext().getString(R.string.error_invalid_format);
            }
        }

        // Unlike matches() above, which needs the whole text to fit, find() rejects the text if
        // the banned pattern occurs anywhere in it.
        if (bannedRegex != null) {
            Pattern pattern = Pattern.compile(bannedRegex);
            if (pattern.matcher(candidate).find()) {
                return getContext().getString(R.string.error_invalid_format_banned_characters);
            }
        }

        // For example, maxLength 5 rejects "abcdef" at 6 characters.
        if (maxLength != null && maxLength > -1 && candidate.length() > maxLength) {
            return getContext().getString(R.string.error_invalid_format_too_long);
        }

        if (minLength != null && candidate.length() < minLength) {
            return getContext().getString(R.string.error_invalid_format_too_short);
        }

        if (trimCheck != null && trimCheck) {
            // Only plain spaces at the start or end are caught, so " ab" fails while a trailing
            // tab passes.
            Pattern pattern = Pattern.compile("(^ +)|( +$)");
            Matcher matcher = pattern.matcher(candidate);
            if (matcher.find()) {
                return getContext().getString(R.string.error_invalid_format_trim);
            }
        }

        return null;
    }


    @Override
    protected void showDialog(Bundle state) {
        // The dialog and its buttons exist only after super.showDialog has run, so getButton must
        // come after it.
        super.showDialog(state);

        View confirmBtn = ((AlertDialog) this.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE);
        // Clears any error that may remain from an earlier opening of the dialog.
        getEditText().setError(null);
        confirmBtn.setOnClickListener(new PreferenceClickListener(this));
    }
}
