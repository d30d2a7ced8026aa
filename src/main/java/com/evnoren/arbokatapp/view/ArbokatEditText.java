/*
 * An AppCompatEditText that lets the soft keyboard offer the editor action key, and that shows an
 * error as an icon only instead of the usual popup.
 */
package com.evnoren.arbokatapp.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.widget.AppCompatEditText;

public class ArbokatEditText extends AppCompatEditText {

    public ArbokatEditText(Context context) {
        super(context);

    }

    public ArbokatEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ArbokatEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        // The super call fills outAttrs first, so clearing the flag afterwards overrides what the
        // base class set.
        final InputConnection connection = super.onCreateInputConnection(outAttrs);
        // let the keyboard show the editor action instead of a plain enter key
        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        return connection;
    }

    @Override
    public void setError(CharSequence error, Drawable icon) {
        // The error text is dropped and only the icon is shown at the end side. The other three
        // compound drawables become null, and a null icon clears them all.
        setCompoundDrawables(null, null, icon, null);
    }

}
