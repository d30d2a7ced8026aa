/*
 * Static helpers that fit views to the current user's role and to form state. Role checks read
 * CurrentUser on every call: users for whom isPflegeUser or isReader holds get null listeners and
 * disabled views, while addOnClickListenerNotReader blocks readers only. Colors and drawables are
 * passed as resource ids and resolved through RP, except in setBackgroundColorDot, which takes a
 * color value. The other helpers toggle visibility, enabled state, required-field error marks,
 * input length limits and the soft keyboard.
 */
package com.evnoren.arbokatapp.control;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.text.InputFilter;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import com.evnoren.arbokatapp.R;
import com.evnoren.arbokatapp.model.CurrentUser;
import com.evnoren.arbokatapp.model.FieldNames;
import com.evnoren.arbokatapp.model.tables.ControlFelder;

import java.util.ArrayList;
import java.util.List;

public class UIEvents {

    /**
     * Returns null instead of the listener for pflege users and readers, so the caller's view gets
     * no click handler for them.
     */
    public static View.OnClickListener addOnClickListener(View.OnClickListener listener) {
        if (CurrentUser.getInstance().isPflegeUser() || CurrentUser.getInstance().isReader()) {
            return null;
        } else {
            return listener;
        }
    }

    public static View.OnClickListener addOnClickListenerNotReader(View.OnClickListener listener) {
        if (CurrentUser.getInstance().isReader()) {
            return null;
        } else {
            return listener;
        }
    }

    /**
     * Only ever disables; for other users the view's state is left untouched, so a view disabled
     * elsewhere stays disabled.
     */
    public static void checkView(View view) {
        if (CurrentUser.getInstance().isPflegeUser() || CurrentUser.getInstance().isReader()) {
            view.setEnabled(false);
            view.setClickable(false);
        }
    }

    public static void setViewVisible(View view, boolean visible) {
        if (visible)
            view.setVisibility(View.VISIBLE);
        else
            view.setVisibility(View.GONE);
    }

    /**
     * Color, clickable and enabled flags change together, so a disabled button both looks gray and
     * ignores taps.
     */
    public static void setButtonEnabled(View view, boolean enabled) {
        if (enabled) {
            setBackgroundColor(view, R.color.colorPrimary);
            view.setClickable(true);
            view.setEnabled(true);
        } else {
            setBackgroundColor(view, R.color.gray);
            view.setClickable(false);
            view.setEnabled(false);
        }
    }


    public static void setDeleteButtonEnabled(View view, boolean enabled) {
        if (enabled) {
            setBackgroundColor(view, R.color.red);
            view.setClickable(true);
            view.setEnabled(true);
        } else {
            setBackgroundColor(view, R.color.gray);
            view.setClickable(false);
            view.setEnabled(false);
        }
    }

    public static void setRequiredView(View view, boolean require) {
        if (view instanceof TextView ) {
            // A non-null empty error marks the field without a message text, and null clears the
            // mark; views that are not TextViews are ignored.
            if (require) {
                ((TextView) view).setError("");
            } else {
                ((TextView) view).setError(null);
            }
        }
    }

    public static void setRequiredViewByFieldName(View view, FieldNames fieldName, boolean require) {
        // Unlike setRequiredView, this acts only on fields that ControlFelder reports as required;
        // for other fields it neither sets nor clears the error.
        if (ControlFelder.getInstance().isRequiredField(fieldName) && view instanceof TextView ) {
            if (require) {
                ((TextView) view).setError("");
            } else {
                ((TextView) view).setError(null);
            }
        }
    }

    public static void closeKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) CContext.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                view.requestFocus();
                view.clearFocus();
            }
        }
    }

    public static void setBackgroundColor(View view, int color) {
        if (view != null)
            view.setBackgroundColor(RP.color(color));
    }
    /**
     * Takes a resolved color value, not a resource id. mutate() gives this view its own drawable
     * state, so other views that share the background keep their color. The background must be a
     * GradientDrawable, or the cast throws ClassCastException.
     */
    public static void setBackgroundColorDot(View view, int color){
        ((GradientDrawable) view.getBackground().mutate()).setColor(color);
    }

    public static void setTextColor(TextView view, int color) {
        if (view != null)
            view.setTextColor(RP.color(color));
    }

    public static void setBackgroundDrawable(View view, int drawable) {
        if (view != null)
            view.setBackground(RP.drawable(drawable));
    }

    /**
     * A null index yields an empty array, meaning no length limit; 20 yields one LengthFilter that
     * caps input at 20 characters.
     */
    public static InputFilter[] getInputFilter(Integer index) {
        List<InputFilter> arrayList = new ArrayList<>();
        if (index != null) {
            arrayList.add(new InputFilter.LengthFilter(index));
        }
        return arrayList.toArray(new InputFilter[0]);
    }

    public static void setOnKeyListener(View view) {
        view.setOnKeyListener((v, keyCode, event) -> {
            // Only the key code is checked, not the action, so both the down and the up event of
            // Enter close the keyboard and are consumed; other keys return false and keep their
            // default handling.
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                closeKeyboard(v);
                return true;
            }
            return false;
        });
    }
}
