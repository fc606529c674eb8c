/*
 * An EditText that offers each pre-IME key event to one optional listener first. The listener
 * takes the event by returning true; otherwise the EditText's own handling runs.
 */
package com.mz.jix;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.widget.EditText;

/**
 * The EditText of layout keyboarddialog. Its listener sees keys before the IME does, so Back can
 * end the input.
 */
public class CustomEditText
        extends EditText
{
    public interface IKeyPreImeListener
    {
        boolean onKeyPreIme(int keyCode, KeyEvent event);
    }

    public CustomEditText(final Context context,
                          final AttributeSet attrs)
    {
        super(context, attrs);
    }

    public void setKeyPreImeListener(final IKeyPreImeListener listener)
    {
        // Replaces any earlier listener; passing null removes it.
        _keyPreImeListener = listener;
    }

    @Override
    public boolean onKeyPreIme(final int keyCode,
                               final KeyEvent event)
    {
        // With no listener, or when the listener returns false, the event goes on to super's
        // default handling.
        if ((_keyPreImeListener != null) && _keyPreImeListener.onKeyPreIme(keyCode, event)) {
            return true;
        }

        return super.onKeyPreIme(keyCode, event);
    }

    private IKeyPreImeListener _keyPreImeListener = null;
}
