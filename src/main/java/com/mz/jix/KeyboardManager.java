/*
 * Connects a native text-input API to the Android soft keyboard. Static setters build an immutable
 * KeyboardConfiguration under a lock and keep text and visibility in static fields. Work is posted
 * to the UI thread, where one dialog fragment, found by kKeyboardFragmentTag, is added,
 * reconfigured or removed through the FragmentManager passed to enable; before enable, or after
 * disable, those posted tasks do nothing. The fragment moves a CustomEditText over the requested
 * box by translation and measures the keyboard height to post docked/undocked notes. Every edit
 * passes through input filters, the last of which asks native code to accept it, and accepted text
 * returns through textDidChange, which also refreshes an optional emoji suggestion toolbar.
 */
package com.mz.jix;

import android.content.ClipData;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.UiThread;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.mz.jix.report.Device;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * All state is held in static fields, so there is one keyboard session per process. Writes to
 * _configuration are serialized by _configurationWriteLock, while the UI thread reads the field
 * without taking the lock.
 */
class KeyboardManager
{
    /**
     * Filled in by nativeFetchCustomEmojis. The empty-string defaults let updateEmojiToolbar stop
     * at the first slot the native side left unfilled.
     */
    private static final class CustomEmojiInfo {
        /**
         * Holds space-separated groups, each made of "U+"-prefixed codes joined by "___", which
         * updateEmojiToolbar turns into code points.
         */
        String _emoji = "";
        String _word = "";
        /**
         * Only the difference end minus start is used; it becomes the button tag that tells the
         * click handler how many extra words to replace.
         */
        int _start_index = 0;
        int _end_index = 0;

        public String getEmoji() {
            return _emoji;
        }
        public String getWord() {
            return _word;
        }
        public int getEndIndex() {
            return _end_index;
        }
        public int getStartIndex() {
            return _start_index;
        }
        public void setEmoji(String value) {
            _emoji = value;
        }
        public void setWord(String value) {
            _word = value;
        }
        public void setEndIndex(int value) {
            _end_index = value;
        }
        public void setStartIndex(int value) {
            _start_index = value;
        }
    }

    /**
     * Full-screen dialog that hosts the edit text. beginKeyboardInput creates a new one each time,
     * and the static methods find it again by kKeyboardFragmentTag.
     */
    public static final class KeyboardFragment
            extends DialogFragment
        implements CustomEditText.IKeyPreImeListener
    {
        @Override
        public void onCreate(@Nullable final Bundle savedInstanceState)
        {
            super.onCreate(savedInstanceState);
            // A translucent, title-less fullscreen theme, so the content behind the dialog stays
            // visible and only the edit text and toolbar are drawn.
            setStyle(STYLE_NO_TITLE, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        }


        @Override
        @NonNull
        public View onCreateView(final LayoutInflater inflater,
                                 @Nullable final ViewGroup container,
                                 @Nullable final Bundle savedInstanceState)
        {
            return inflater.inflate(R.layout.keyboarddialog, container);
        }

        @Override public void onDestroyView()
        {
            // Views are nulled so code that still holds the fragment does not touch destroyed
            // views; the posted runnables check for null before using them.
            _editText = null;
            _emojiToolbar = null;
            // The layout listener was registered on the activity's decor view, which outlives this
            // dialog, so it has to be removed here or it would keep measuring after the view is
            // gone.
            Core.getActivity().getWindow().getDecorView().getViewTreeObserver().removeOnGlobalLayoutListener(_globalLayoutListener);
            super.onDestroyView();
        }

        @Override
        public void onViewCreated(final View view,
                                  @Nullable final Bundle savedInstanceState)
        {
            super.onViewCreated(view, savedInstanceState);
            // Clearing the configuration makes the next updateConfiguration a full update that
            // applies every property to the newly inflated edit text.
            _currentConfiguration = null;

            _editText = view.findViewById(R.id.CustomEditText);
            createEmojiToolBar(view);

            final View decorView = Core.getActivity().getWindow().getDecorView();
            // Runs on every layout of the activity window. It computes the keyboard height and
            // adds the emoji toolbar to it when that toolbar is shown.
            decorView.getViewTreeObserver().addOnGlobalLayoutListener(_globalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout()
                {
                    if (_editText == null)
                        _editText = decorView.findViewById(R.id.CustomEditText);
                    if (_emojiToolbar == null)
                        _emojiToolbar = decorView.findViewById(R.id.emojiToolbar);
                    final Rect r = new Rect();
                    decorView.getWindowVisibleDisplayFrame(r);
                    // Height is the part of the real screen below the visible frame, minus the
                    // bottom safe area on devices with unsafe edges. Example: real height 2400,
                    // visible bottom 1500 and safe area 50 give 850.
                    int keyboard_height = Device.realDeviceHeight() - r.bottom;
                    if (Device.hasUnsafeEdges()) {
                        keyboard_height -= Device.safeAreaBottom();
                    }

                    // The toolbar counts only when it exists, the custom emoji font loaded and the
                    // current input asked for the bar. Example: toolbar 120 px tall on top of 850
                    // gives a height of 970.
                    if ((_emojiToolbar != null) && (PlatformText.LazyFontInitialization.getCustomEmojiFont() != null) && (_emojiToolbarVisible)) {
                        if (_emojiPaletteVisible)
                            _emojiPaletteButton.setVisibility(View.VISIBLE);
                        else
                            _emojiPaletteButton.setVisibility(View.INVISIBLE);
                        keyboard_height += _emojiToolbar.getHeight();
                        // Puts the toolbar at the bottom of the visible frame, directly above the
                        // keyboard.
                        _emojiToolbar.setY(r.height() - _emojiToolbar.getHeight());
                        _emojiToolbar.setVisibility(View.VISIBLE);
                    }

                    // A negative raw height is clamped to 0 before the comparison, so it posts the
                    // undocked note only once.
                    if (keyboard_height < 0) {
                        keyboard_height = 0;
                    }
                    // Updating and notifying only on a change means repeated layouts with the same
                    // height post no further docked or undocked note.
                    if (keyboard_height != _status.getHeight()) {
                        _status = _status.updateHeight(keyboard_height);
                        updateKeyboard();
                    }
                }
            });

            //Re-position after each layout pass; request another layout while the position is not yet in place.
            _editText.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
            {
                @Override
                @UiThread
                public void onLayoutChange(final View v,
                                           final int left,
                                           final int top,
                                           final int right,
                                           final int bottom,
                                           final int oldLeft,
                                           final int oldTop,
                                           final int oldRight,
                                           final int oldBottom)
                {
                    // positionEditText returns true only when the view already sits at the
                    // requested spot. Otherwise it has just changed the translation, and one
                    // requestLayout is posted to check again on a later pass. _requestLayoutPosted
                    // keeps at most one such post pending, and the pre-draw listener shares this
                    // flag.
                    final boolean isSynchronized = positionEditText(_currentConfiguration.getBoxPosition());
                    if ((! isSynchronized) && (! _requestLayoutPosted)) {
                        _requestLayoutPosted = true;
                        v.post(new Runnable() {
                            @Override
                            public void run()
                            {
                                if (_editText != null) _editText.requestLayout();
                                if (_emojiToolbarVisible) {
                                    if (_emojiToolbar != null) _emojiToolbar.requestLayout();
                                }
                                _requestLayoutPosted = false;
                            }
                        });
                    }
                }
            });
            // Lets onKeyPreIme see the back key before the IME consumes it.
            _editText.setKeyPreImeListener(this);
            final LinearLayout.LayoutParams layoutParameters = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            // Zero margins and padding, a transparent background and top gravity make the text
            // start exactly at the box corner that positionEditText aims for.
            layoutParameters.setMargins(0,0,0,0);
            _editText.setLayoutParams(layoutParameters);
            _editText.setBackgroundColor(Color.TRANSPARENT);
            _editText.setGravity(Gravity.TOP);
            _editText.setPadding(0, 0, 0, 0);

            final Window window = getDialog().getWindow();
            // FLAG_NOT_TOUCH_MODAL lets touches outside the dialog window go to the windows behind
            // it. Touches on the dialog view go to _touchListener, which forwards them to
            // InputDispatcher.
            window.setFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL, WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            view.setOnTouchListener(_touchListener);

            final WindowManager.LayoutParams params = window.getAttributes();
            final Rect windowMetrics = WindowManagerUtil.getCurrentWindowMetrics(window.getWindowManager());
            // Sizes the dialog window to the current window metrics instead of leaving it wrapped
            // around its content.
            params.height = windowMetrics.height();
            params.width  = windowMetrics.width();
            window.setAttributes(params);

            final ActionMode.Callback callback = new ActionMode.Callback()
            {
                // Returning false from onCreateActionMode cancels the action mode, so no selection
                // toolbar appears. Invalidating redraws the edit text so the selection it draws is
                // refreshed.
                public boolean onCreateActionMode(final ActionMode mode,
                                                  final Menu menu)
                {
                    if (_editText != null) {
                        _editText.invalidate();
                    }
                    return false;
                }

                public boolean onPrepareActionMode(final ActionMode mode,
                                                   final Menu menu)
                {
                    if (_editText != null) {
                        _editText.invalidate();
                    }
                    return false;
                }

                public boolean onActionItemClicked(final ActionMode mode,
                                                   final MenuItem item)
                {
                    return false;
                }

                public void onDestroyActionMode(final ActionMode mode)
                {
                }
            };

            _editText.setCustomSelectionActionModeCallback(callback);
            _editText.setCursorVisible(true);
            _editText.requestFocus();
            // ALWAYS_VISIBLE raises the soft keyboard when this window takes focus, and ADJUST_PAN
            // pans the window rather than resizing the window sized above.
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        }

        @Override
        public void onPause()
        {
            // Removes the listeners added in onResume so each pause/resume cycle adds and removes
            // them once. The text is saved into _text so onResume can restore it.
            _editText.getRootView().getViewTreeObserver().removeOnPreDrawListener(_preDrawListener);
            _editText.removeTextChangedListener(_updatedTextWatcher);
            _text = _editText.getText().toString();
            super.onPause();
        }

        @Override
        public void onResume()
        {
            super.onResume();
            // Reapplies the static configuration and text. Both calls return early when the same
            // configuration object or equal text is already shown, which happens just after
            // beginKeyboardInput.
            updateConfiguration(_configuration);
            updateText(_text);

            // Added after updateText so the restore in onResume does not echo back to native code
            // as a user edit.
            _editText.addTextChangedListener(_updatedTextWatcher);

            final View root = _editText.getRootView();
            // Before each frame, compares the edit text's screen location with the requested box
            // position. On a mismatch it posts a requestLayout, which runs onLayoutChange and
            // positionEditText again. It returns true so the frame is still drawn.
            _preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                @Override
                public boolean onPreDraw()
                {
                    if (_editText != null) {
                        if (! _requestLayoutPosted) {
                            _editText.getLocationOnScreen(_screenLocation);
                            if ((_screenLocation[0] != _currentConfiguration.getBoxPosition().getX()) ||
                                (_screenLocation[1] != _currentConfiguration.getBoxPosition().getY())) {
                                _requestLayoutPosted = true;
                                _editText.post(new Runnable() {
                                    @Override
                                    public void run()
                                    {
                                        if (_editText != null) _editText.requestLayout();
                                        _requestLayoutPosted = false;
                                    }
                                });
                            }
                        }
                    }
                    return true;
                }
            };
            root.getViewTreeObserver().addOnPreDrawListener(_preDrawListener);
        }

        @Override
        public boolean onKeyPreIme(final int keyCode,
                                   final KeyEvent event)
        {
            // Back on key release ends input through hideActiveTextView. Returning true consumes
            // the event so the IME and the dialog's default back handling do not act on it as
            // well.
            if ((keyCode == KeyEvent.KEYCODE_BACK) &&
                (event.getAction() == KeyEvent.ACTION_UP)) {
                hideActiveTextView();

                return true;
            }

            return false;
        }

        private void createEmojiToolBar(final View view)
        {
            // Builds the toolbar only once per fragment instance; a new fragment starts with a
            // null field and builds its own.
            if (_emojiToolbar != null) {
                return;
            }

            _emojiToolbar = view.findViewById(R.id.emojiToolbar);
            _emojiToolbar.setVisibility(View.INVISIBLE);

            // The buttons share one LayoutParams with weight 1 and width 0, so they split the
            // toolbar width equally. Their ids run from 0 to kNumOfCustomEmojis - 1, and the
            // palette button gets the next id.
            _emojis = new ArrayList<>(kNumOfCustomEmojis);
            final LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.MATCH_PARENT);
            layoutParams.weight = 1.0f;
            layoutParams.gravity = Gravity.CENTER;

            int i = 0;
            for (i = 0; i < kNumOfCustomEmojis; ++i) {
                final Button btn = new Button(getContext());
                btn.setLayoutParams(layoutParams);
                btn.setGravity(Gravity.CENTER);
                btn.setId(i);
                btn.setTypeface(PlatformText.LazyFontInitialization.getCustomEmojiFont());
                btn.setTextSize(TypedValue.COMPLEX_UNIT_DIP, kCustomEmojiFontSize);
                btn.setBackgroundColor(Color.TRANSPARENT);
                btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        final Button b = (Button)v;
                        int word_length = 0;
                        if (b.getTag() != null)
                            word_length = ((Integer)b.getTag()).intValue();
                        final String emoji = b.getText().toString();
                        final int init_pos = _editText.length();
                        int cursor = _editText.length() - 1;
                        final String currentText = _editText.getText().toString();
                        if (init_pos > 0) {
                            final Editable text = _editText.getText();
                            // When the text already ends in a space, nothing is removed: cursor
                            // length-1 plus one is the length, so the emoji is appended. Empty
                            // text likewise gives cursor 0.
                            if (text.charAt(init_pos - 1) != ' ') {
                                for (int i = 0; i <= word_length; ++i) {
                                    --cursor;
                                    cursor = currentText.lastIndexOf(' ', cursor);
                                }
                            }
                        }
                        ++cursor;
                        // get the words after the cursor for the emoji mapping
                        final String wordsAfter = currentText.substring(cursor);
                        // The trailing space makes the next tap fall into the ends-with-space
                        // case, so a further emoji is appended. setText also fires the text
                        // watcher, which refreshes the toolbar for the new text.
                        final String newText = currentText.substring(0, cursor) + emoji + " ";
                        final SpannableStringBuilder sb = new SpannableStringBuilder(newText);
                        PlatformText.fixCustomEmojiFont(sb);

                        // Log the mapping
                        if (!emoji.isEmpty())
                            nativeLogEmojiWords(_emojiWordMapping.get(emoji), emoji, wordsAfter, sb.toString());

                        _editText.setText(sb);
                        Selection.setSelection(_editText.getText(), _editText.length());
                    }
                });


                _emojiToolbar.addView(btn);
                _emojis.add(btn);
            }

            _emojiPaletteButton = new Button(getContext());
            _emojiPaletteButton.setLayoutParams(layoutParams);
            _emojiPaletteButton.setGravity(Gravity.CENTER);
            _emojiPaletteButton.setId(i);
            // Unlike the emoji buttons, which are sized in dip, this size is taken in pixels from
            // the static configuration at the moment the toolbar is built.
            _emojiPaletteButton.setTextSize(TypedValue.COMPLEX_UNIT_PX, _configuration.getFont().getSize());
            _emojiPaletteButton.setBackgroundColor(Color.TRANSPARENT);
            _emojiPaletteButton.setTextColor(Color.BLACK);
            _emojiPaletteButton.setText("...");
            _emojiPaletteButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    // Only asks native code to show the palette. Whether this button is visible is
                    // set on each layout from _emojiPaletteVisible.
                    nativeShowEmojiPalette(true);
                }
            });


            _emojiToolbar.addView(_emojiPaletteButton);

            // The map is created here, so updateEmojiToolbar and the click handlers rely on a
            // toolbar having been built first.
            _emojiWordMapping = new HashMap<>();
        }

        @UiThread
        private void onTextDidChange(final String text)
        {
            // Stores the wrapped line count so getActiveTextViewLineCount matches the text that
            // was just changed.
            _status = _status.updateLineCount(_editText.getLineCount());
            textDidChange(text);
        }

        @UiThread
        private boolean positionEditText(@NonNull final KeyboardConfiguration.BoxPosition boxPosition)
        {
            if (_editText == null) {
                return false;
            }

            // _screenLocation is a reused buffer; after this call it holds the view's current
            // on-screen top-left corner.
            _editText.getLocationOnScreen(_screenLocation);
            if (! Arrays.equals(_screenLocation, _screenLocationLast)) {
                _screenLocationLast[0] = _screenLocation[0];
                _screenLocationLast[1] = _screenLocation[1];
            }

            // Offset is target minus current location. For a box marked invisible, a fixed (-1000,
            // -1000) push is used instead, moving the view off screen.
            final Point localPixels = MathUtil.subtract(boxPosition.getPosition(), MathUtil.toPoint(_screenLocation));
            final Point offset = boxPosition.isVisible() ? localPixels : kOffscreenOffset;

            // Zero offset means the view is already in place. True tells the caller not to request
            // another layout.
            if ((offset.x == 0) && (offset.y == 0))
                return true;  //Previous or default value is equivalent to requested value.

            final float oldTranslationX = _editText.getTranslationX();
            final float oldTranslationY = _editText.getTranslationY();
            // scaleY relates the current translation to the current screen y and falls back to 1
            // when screen y is 0 or the ratio is not positive. Example: translation 300 at screen
            // y 600 gives 0.5, so box y 800 maps to a translation of 400.
            final float scaleYorig = _screenLocation[1] != 0 ? (oldTranslationY / _screenLocation[1]) : 1.0f;
            final float scaleY = scaleYorig > 0.0f ? scaleYorig: 1.0f;
            final float newTranslationX = oldTranslationX + offset.x;
            float       newTranslationY = Math.round(boxPosition.getY() * scaleY);
            {
                // get the expected offset of edit text
                final int expectedOffset = boxPosition.getY() != 0 ? boxPosition.getY() : 1;
                // When the view is already within 5% of the target y, the incremental offset is
                // used instead of the scaled guess. Example: box y 500 and screen y 490 give a
                // ratio of 0.98, so the translation grows by 10.
                final float ratio = (float)_screenLocation[1] / expectedOffset;
                final boolean isExpected = ratio < 1.05f &&
                                           ratio > 0.95f;
                if (isExpected)
                    newTranslationY = oldTranslationY + offset.y;
            }

            // Differences between real and surface size, such as cutouts, are added to both
            // translations so the box lines up with the surface coordinates the position was given
            // in.
            final int widthCutOutRange = Device.realDeviceWidth() - Device.surfaceWidth();
            final int heightCutOutRange = Device.realDeviceHeight() - Device.surfaceHeight();

            _editText.setTranslationX(newTranslationX + widthCutOutRange);
            _editText.setTranslationY(newTranslationY + heightCutOutRange);

            // False after moving, so the caller posts a layout that checks the new position on the
            // next pass.
            return false;
        }

        /**
         * Applies only the property groups that differ from _currentConfiguration. The setters
         * always build a new configuration object, so the identity check below means nothing was
         * replaced since the last call.
         */
        @UiThread
        public void updateConfiguration(@NonNull final KeyboardConfiguration configuration)
            throws NullPointerException
        {
            //Do not continue if this is a null reference, as such indicates an internal programming error.
            Objects.requireNonNull(configuration);

            if (configuration == _currentConfiguration) {
                //Nothing has changed.
                return;
            }

            final boolean fullUpdate = (_currentConfiguration == null);
            // Input changes force the keyboard-layout and input-filter steps, because both read
            // the input settings even when keys are unchanged.
            boolean inputChanged = (fullUpdate);

            //Property: Font
            {
                final KeyboardConfiguration.Font newValue = configuration.getFont();

                if (fullUpdate || (! newValue.equals(_currentConfiguration.getFont()))) {
                    _editText.setTextColor(newValue.getARGB());
                    _editText.setTextSize(TypedValue.COMPLEX_UNIT_PX, newValue.getSize());

                    String fontName = newValue.getName();

                    // An empty name selects PlatformText's lazily loaded default font, cached in
                    // the static fixupTypeface so later fragments reuse it. If that font is null,
                    // the current typeface stays.
                    if (fontName.isEmpty()) {
                        if (fixupTypeface == null) {
                            fixupTypeface = PlatformText.LazyFontInitialization.font;
                        }
                        if (fixupTypeface != null) {
                            _editText.setTypeface(fixupTypeface);
                        }
                    }
                    else {
                        //Append the "-Bold" suffix when bold is requested and the name does not carry it yet.
                        final boolean forceBold =
                                ((newValue.isBold())
                                    && (fontName.contains("-Bold") == false));

                        if (forceBold) {
                            // Example: bold "Serif" becomes "Serif-Bold", while "Serif-Bold" is
                            // left as it is.
                            fontName = fontName + "-Bold";
                        }

                        final Typeface newTypeface = PlatformText.LazyFontInitialization.getCustomFont(fontName);

                        _editText.setTypeface(newTypeface);
                    }
                }
            }

            //Property: Position
            {
                final KeyboardConfiguration.BoxPosition newValue = configuration.getBoxPosition();
                if (fullUpdate || (! newValue.equals(_currentConfiguration.getBoxPosition()))) {
                    // Setting the size triggers a layout, and onLayoutChange then moves the view
                    // to the new position.
                    _screenLocationLast[0] = _screenLocationLast[1] = Integer.MIN_VALUE;
                    //Triggers OnLayoutChangeListener that synchronizes position.
                    updateEditTextLayout(newValue);
                }
            }

            //Property: Input
            {
                final KeyboardConfiguration.Input newValue = configuration.getInput();
                if (fullUpdate || (! newValue.equals(_currentConfiguration.getInput()))) {
                    inputChanged = true;
                }
            }

            //Property: Keyboard
            {
                final KeyboardConfiguration.Keys newValue = configuration.getKeys();
                if (fullUpdate ||
                    inputChanged ||
                    (! newValue.equals(_currentConfiguration.getKeys()))) {
                    updateKeyboardLayout(newValue, configuration.getInput());
                }
            }

            //There is no linked property for this operation, but it needs to be updated anyway
            //if input is multi line.
            if (! configuration.getInput().isSingleLine()) {
                // Integer division of box height by line height. Example: 200 px at 48 px per line
                // allows 4 lines; a box shorter than one line gives 0.
                _editText.setMaxLines(configuration.getBoxPosition().getHeight() / _editText.getLineHeight());
                _editText.setVerticalScrollBarEnabled(true);
            } else {
                // Single-line text scrolls sideways instead of wrapping.
                _editText.setHorizontallyScrolling(true);
            }

            if (fullUpdate || inputChanged) {
                updateInputFilters(configuration.getInput());
            }

            // Stored last so the next call compares against everything applied here.
            _currentConfiguration = configuration;
        }

        @UiThread
        private void updateEditTextLayout(@NonNull final KeyboardConfiguration.BoxPosition boxPosition)
        {
            _editText.setWidth(boxPosition.getWidth());
            _editText.setHeight(boxPosition.getHeight());

            // Keeps the caret at the end of the text after a resize.
            final int textLength = _editText.length();
            Selection.setSelection(_editText.getText(), textLength);
        }

        @UiThread
        private void updateInputFilters(@NonNull final KeyboardConfiguration.Input inputConfig)
        {
            final ArrayList<InputFilter> activeFilters = new ArrayList<>();

            // Password input uses setSingleLine and masking and skips the single-line and length
            // filters, so maxLength does not limit passwords.
            if (inputConfig.isPassword()) {
                _editText.setEllipsize(TextUtils.TruncateAt.END);
                _editText.setSingleLine();
                _editText.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
            else {
                // TextView runs filters in array order, each seeing the previous one's output.
                // Newlines are stripped before the length is counted, and native code sees the
                // final result.
                if (inputConfig.isSingleLine()) {
                    activeFilters.add(_singleLineFilter);
                }

                if (inputConfig.getMaxLength() > 0) {
                    activeFilters.add(new CustomLengthFilter(inputConfig.getMaxLength()));
                }
            }

            //Always keep the external filter active, last in the chain.
            activeFilters.add(_externalFilter);
            _editText.setFilters(activeFilters.toArray(new InputFilter[activeFilters.size()]));
        }

        @UiThread
        private void updateKeyboardLayout(@NonNull final KeyboardConfiguration.Keys keysConfig,
                                          @NonNull final KeyboardConfiguration.Input inputConfig)
        {
            int modifiedReturnKeyType = keysConfig.getReturnKeyType();

            // A single-line field with no return action gets DONE, so the key still ends input.
            // NO_EXTRACT_UI keeps the IME from replacing the field with its own full-screen
            // editor.
            modifiedReturnKeyType = (inputConfig.isSingleLine() && (modifiedReturnKeyType == EditorInfo.IME_ACTION_NONE))
                                        ? EditorInfo.IME_ACTION_DONE
                                        : modifiedReturnKeyType;
            modifiedReturnKeyType |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;

            _editText.setImeOptions(modifiedReturnKeyType);
            _editText.setOnEditorActionListener((modifiedReturnKeyType == EditorInfo.IME_ACTION_NONE)
                        ? null
                        : new TextView.OnEditorActionListener()
                        {
                            @Override
                            public boolean onEditorAction(final TextView v,
                                                          final int actionId,
                                                          final KeyEvent event)
                            {
                                // For IME_ACTION_NONE, input ends only on an Enter key-down; any
                                // other action ends it at once. The event is read only in the NONE
                                // case because of short-circuiting.
                                if ((actionId == EditorInfo.IME_ACTION_NONE) &&
                                    ((event.getAction() != KeyEvent.ACTION_DOWN) ||
                                     (event.getKeyCode() != KeyEvent.KEYCODE_ENTER))) {
                                    return false;
                                }

                                // Sends the configured return key index as the result and
                                // dismisses the dialog.
                                KeyboardManager.endKeyboardInput();

                                //NB: Returning true here "consumes" the KeyEvent, so further view processing will not
                                // attempt to process this event.
                                return true;
                            }
                        }
            );

            int inputType;

            if (inputConfig.isPassword() == false) {
                inputType = keysConfig.getType();
                // A number class is used bare. Every other type gets either autocorrect or
                // no-suggestions, plus multi-line when the input is not single-line. Password
                // input overrides the type entirely.
                switch (inputType)
                {
                    // A number input gets no autocorrect or multi-line flags.
                    case InputType.TYPE_CLASS_NUMBER:
                        break;

                    default:
                        inputType |= (inputConfig.isAutoCorrect() ? EditorInfo.TYPE_TEXT_FLAG_AUTO_CORRECT
                                                                  : EditorInfo.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
                        if (! inputConfig.isSingleLine()) {
                            inputType |= EditorInfo.TYPE_TEXT_FLAG_MULTI_LINE;
                        }
                        break;
                }
            } else {
                inputType = InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD;
            }

            // Static, so the global layout listener and textDidChange read the current input's
            // emoji settings.
            _emojiToolbarVisible = inputConfig.isCustomEmojiBar();
            _emojiPaletteVisible = inputConfig.isCustomEmojiPalette();

            _editText.setRawInputType(inputType);
            _editText.setInputType(inputType);
        }

        @UiThread
        public void updateText(@Nullable final String text)
        {
            // Equal text returns early, which leaves the caret where it is and fires no text
            // watcher.
            final String sourceText = _editText.getText().toString();
            if (sourceText.equals(text)) {
                return;
            }

            final SpannableStringBuilder sb = new SpannableStringBuilder(text);
            PlatformText.fixCustomEmojiFont(sb);
            _editText.setText(sb, TextView.BufferType.EDITABLE);
            // Moves the caret to the end of the new text.
            _editText.setSelection(_editText.getText().length());
        }

        private final TextWatcher _updatedTextWatcher = new TextWatcher()
        {
            @Override
            public void beforeTextChanged(final CharSequence s,
                                          final int start,
                                          final int count,
                                          final int after)
            {
            }

            @Override
            public void onTextChanged(final CharSequence s,
                                      final int start,
                                      final int before,
                                      final int count)
            {
            }

            @Override
            public void afterTextChanged(final Editable s)
            {
                // Only afterTextChanged is used; it passes the final text to onTextDidChange.
                final String text = s.toString();
                onTextDidChange(text);
            }

        };

        /**
         * Kept so onPause can remove the same listener instance that onResume added.
         */
        private ViewTreeObserver.OnPreDrawListener _preDrawListener;
        // Added to the activity's decor view for this fragment's view, and removed with it.
        private ViewTreeObserver.OnGlobalLayoutListener _globalLayoutListener;

        /**
         * Null before onViewCreated and after onDestroyView; the posted runnables check for that.
         */
        private CustomEditText _editText;
        //Current configuration of the dialog.  Null value if not yet configured.
        private KeyboardConfiguration _currentConfiguration;
        /**
         * _screenLocation is a scratch buffer for getLocationOnScreen, reused by positionEditText
         * and the pre-draw listener.
         */
        private final int[] _screenLocation = new int[2];
        private final int[] _screenLocationLast = new int[2];
        /**
         * Shared by the layout-change and pre-draw paths, so only one requestLayout post is
         * pending across both.
         */
        private boolean _requestLayoutPosted = false;
        private LinearLayout _emojiToolbar;
        private Button _emojiPaletteButton;

        /**
         * Static cache of the default font, filled on first use.
         */
        private static Typeface fixupTypeface = null;

        /**
         * The offset is the dialog view's position relative to the activity decor view, so
         * InputDispatcher receives coordinates in activity space. Example: view at (0, 80) and
         * decor at (0, 0) give (0, 80). A consumed ACTION_UP also triggers performClick.
         */
        private static final View.OnTouchListener _touchListener = new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(final View v,
                                   final MotionEvent event)
            {
                final int[] l1 = { 0, 0 };
                v.getLocationOnScreen(l1);
                final int[] l2 = { 0, 0 };
                Core.getActivity().getWindow().getDecorView().getLocationOnScreen(l2);

                final PointF offset = new PointF(l1[0] - l2[0], l1[1] - l2[1]);
                final boolean consumed = InputDispatcher.instance().processTouchEvent(event, offset);
                if (consumed) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        v.performClick();
                    }
                }

                return consumed;
            }
        };

        /**
         * Last filter in every chain. Native code decides through updateKeyboardInput; null keeps
         * the change as filtered so far, and "" drops it.
         */
        private static final InputFilter _externalFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(final CharSequence source,
                                       final int start,
                                       final int end,
                                       final Spanned dest,
                                       final int dstart,
                                       final int dend)
            {
                // Deletions arrive with an empty source but dstart < dend, so they still reach
                // native code; only an empty insertion at a point is dropped.
                if ((start == 0) && (end == 0) && (dstart == dend)) {
                    //Apparently: input can happen with no end-start delta...  This filter ignores such inputs.
                    return "";
                }

                final CharSequence processedInput = source.subSequence(start, end);
                final boolean accept =
                        KeyboardManager.updateKeyboardInput(
                            processedInput.toString(),
                            dest.toString(),
                            dstart,
                            dend);

                return (accept ? null : "");
            }
        };

        /**
         * Copies the source range with its spans and deletes every newline instead of replacing
         * it. Example: "ab\ncd" becomes "abcd".
         */
        private static final InputFilter _singleLineFilter = new InputFilter()
        {
            @Override
            public CharSequence filter(final CharSequence source,
                                       final int start,
                                       final int end,
                                       final Spanned dest,
                                       final int dstart,
                                       final int dend)
            {
                if ((start == 0) && (end == 0) && (dstart == dend)) {
                    //Apparently input can happen with no end-start delta...
                    return "";
                }

                final SpannableStringBuilder b =
                    new SpannableStringBuilder(source.subSequence(start, end));

                if (source instanceof Spanned) {
                    TextUtils.copySpansFrom((Spanned)source, start, end, null, b, 0);
                }

                String newString = b.toString();
                for (;;) {
                    final int ixNewline = newString.indexOf('\n');
                    if (ixNewline == - 1) { break; }
                    b.delete(ixNewline, ixNewline + 1);
                    newString = b.toString();
                }

                return b;
            }
        };

        /**
         * Limits length in UTF-16 chars, trimming an insertion to the room left.
         */
        private static final class CustomLengthFilter
            implements InputFilter
        {
            public CustomLengthFilter(final int max)
            {
                _max = max;
            }

            @Override
            public CharSequence filter(final CharSequence source,
                                       final int start,
                                       final int end,
                                       final Spanned dest,
                                       final int dstart,
                                       final int dend)
            {
                if ((start == 0) && (end == 0) && (dstart == dend)) {
                    //Apparently input can happen with no end-start delta...
                    return "";
                }

                //limit unbound
                if (_max == 0) {
                    return null;
                }

                // Example: max 10, dest length 8, replacing 2 chars. That keeps 6 and leaves room
                // for 4, so a 6-char source is cut to its first 4.
                final int removedCharacterCount = dend - dstart;
                final int keepCharCount = dest.length() - removedCharacterCount;
                final int effectiveIncrementCharCount = _max - keepCharCount;

                // A full field rejects the insertion outright by returning "", while null
                // accepts the source unchanged.
                if (effectiveIncrementCharCount <= 0) {
                    return "";
                }

                final int sourceLength = end - start;
                if (effectiveIncrementCharCount >= sourceLength) {
                    return null;
                }

                //Keep original content
                return source.subSequence(start, start + effectiveIncrementCharCount);
            }

            private int _max = 0;

        } //CustomLengthFilter

    } //class KeyboardFragment


    /**
     * Counts code points, stepping over surrogate pairs. Each zero-width joiner is skipped
     * together with the code point after it. Example: letter, joiner, letter counts as 1. The
     * result is what nativeTextDidChange receives as its length.
     */
    private static int UTF8Length(final CharSequence s)
    {
        boolean skipNext = false;
        int utf8Len = 0;

        final String str = (s instanceof String) ? (String)s : s.toString();

        for (int i = 0; i < s.length(); i += Character.charCount(str.codePointAt(i))) {
            final int codepoint = str.codePointAt(i);

            if (skipNext) {
                skipNext = false;
                continue;
            }

            //Exclude "zero-width joiner" if present.
            if (codepoint == kZeroWidthJoiner) {
                skipNext = true;
                continue;
            }

            ++utf8Len;
        }

        return utf8Len;
    }

    /**
     * Creates empty info objects for native code to fill, using the text lower-cased in the
     * current locale. It stops at the first empty emoji and clears the buttons after it.
     */
    private static void updateEmojiToolbar(String text) {
        final CustomEmojiInfo[] emojis = new CustomEmojiInfo[kNumOfCustomEmojis];
        for (int i = 0; i < emojis.length; ++i)
            emojis[i] = new CustomEmojiInfo();
        nativeFetchCustomEmojis(text.toLowerCase(Core.getCurrentLocale()), emojis);
        // Cleared on each refresh, so only the emoji currently shown can be looked up by the click
        // handlers.
        _emojiWordMapping.clear();
        int i = 0;
        for (i = 0; i < kNumOfCustomEmojis; ++i) {
            String emoji = emojis[i].getEmoji();
            if (emoji.isEmpty())
                break;
            String utf32_str = "";
            // Some emojis codes are formed by combination of other codes, they are separated by spaces
            String codes[] = emoji.split(" ");
            for (String code_str : codes) {
                // Among the codes, there are composition code
                String sub_codes[] = code_str.split("___");
                int nC = sub_codes.length;
                for (int j = 0; j < nC; ++j) {
                    sub_codes[j] = sub_codes[j].replace("U+", "0x");
                }
                int[] utf32_codes = new int[nC];
                for (int j = 0; j < nC; ++j) {
                    utf32_codes[j] = Integer.decode(sub_codes[j]).intValue();
                }
                utf32_str += new String(utf32_codes, 0, utf32_codes.length);
            }
            _emojis.get(i).setText(utf32_str);
            _emojiWordMapping.put(utf32_str, emojis[i].getWord());
            // Stored as the button tag; the click handler walks back this many words plus one.
            int num_words = emojis[i].getEndIndex() - emojis[i].getStartIndex();
            _emojis.get(i).setTag(num_words);
        }

        // Clear text for unused positions
        for (; i < kNumOfCustomEmojis; ++i) {
            _emojis.get(i).setText("");
        }
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void beginKeyboardInput(final String text)
    {
        // Set at once on the calling thread, so isKeyboardActive and getActiveTextViewText report
        // an active session even if the UI work later does nothing.
        _visible = true;

        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_fragmentManager == null) {
                    //Allow API to no-op if we never received an enable notification.
                    return;
                }

                // Pending transactions are flushed first so a dialog added by an earlier call can
                // be found and removed. The old one is removed and the new one added in one
                // commit.
                _fragmentManager.executePendingTransactions();

                final FragmentTransaction fragmentTransaction =
                        _fragmentManager.beginTransaction();

                final Fragment oldFragment =
                        _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);
                if (oldFragment != null) {
                    fragmentTransaction.remove(oldFragment);
                }

                final KeyboardFragment newFragment =
                        new KeyboardFragment();

                fragmentTransaction.add(newFragment, kKeyboardFragmentTag);
                fragmentTransaction.commit();
                // Running the commit at once moves the new fragment through its lifecycle before
                // updateConfiguration and updateText use its edit text.
                _fragmentManager.executePendingTransactions();

                newFragment.updateConfiguration(_configuration);
                newFragment.updateText(text);
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void clipboardPaste(final String text)
    {
        // Puts the text on the system clipboard as plain text under a fixed label, on the UI
        // thread.
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                final android.content.ClipboardManager cbMgr =
                    (android.content.ClipboardManager)Core.getActivity().
                        getApplication().getApplicationContext().
                        getSystemService(Context.CLIPBOARD_SERVICE);

                cbMgr.setPrimaryClip(ClipData.newPlainText("text label", text));
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    @UiThread
    public static void disable()
    {
        // Removes the dialog synchronously, then drops the manager, so every posted keyboard task
        // does nothing until enable is called again. _visible is left as it is.
        if (_fragmentManager != null) {

            final KeyboardFragment dialog = (KeyboardFragment)
                _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);

            if (dialog != null) {
                _fragmentManager.beginTransaction().remove(dialog).commit();
                _fragmentManager.executePendingTransactions();
            }

            _fragmentManager = null;
        }
    }

    public static void dismissKeyboard()
    {
        // Cleared at once, so getActiveTextViewText returns "" and hideActiveTextView does nothing
        // from this point on.
        _visible = false;
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_fragmentManager == null) {
                    //Allow API to no-op if we never received an enable notification.
                    return;
                }

                final Fragment dialog =
                    _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);

                if (dialog != null) {
                    _fragmentManager.
                        beginTransaction().
                        remove(dialog).
                        commit();

                    _fragmentManager.executePendingTransactions();
                }
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    @UiThread
    public static void enable(@NonNull final FragmentManager fragmentManager)
    {
        // Must be called before the other UI operations have any effect; each of them checks this
        // field.
        _fragmentManager = fragmentManager;
    }

    private static void endKeyboardInput()
    {
        // Reports the configured return key index as the action, then dismisses the dialog.
        sendKeyboardResult(_configuration.getKeys().getIxReturnKeyType());
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int getActiveTextViewLineCount()
    {
        return _status.getLineCount();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static String getActiveTextViewText()
    {
        // _text can still hold the last text after dismissal, but it is hidden once the session
        // ends.
        return _visible ? _text : "";
    }

    @SuppressWarnings("UnusedDeclaration")
    public static int getKeyboardHeight()
    {
        return _status.getHeight();
    }

    public static void hideActiveTextView()
    {
        // Only for an active session. The action is IME_ACTION_UNSPECIFIED, so native code can
        // tell a hide from a return key.
        if (isKeyboardActive()) {
            sendKeyboardResult(EditorInfo.IME_ACTION_UNSPECIFIED);
        }
    }

    public static boolean isKeyboardActive()
    {
        return _visible;
    }

    private static void queueKeyboardUpdate()
    {
        // Reads _configuration when the task runs, not when it is posted, so after several setters
        // in a row later tasks see the same object and return early. A dialog that is not resumed
        // picks up the configuration in onResume.
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_fragmentManager == null) {
                    //Allow API to no-op if we never received an enable notification.
                    return;
                }

                final KeyboardFragment dialog = (KeyboardFragment)
                    _fragmentManager.findFragmentByTag(kKeyboardFragmentTag);

                if ((dialog != null) && (dialog.isResumed())) {
                    dialog.updateConfiguration(_configuration);
                }
            }
        });
    }

    private static void resetEmojiToolbar()
    {
        for (int i = 0; i < kNumOfCustomEmojis; ++i)
            _emojis.get(i).setText("");
    }

    private static void sendKeyboardResult(final int action)
    {
        // Native code gets the text before dismissal; the dismissal itself happens later on the UI
        // thread.
        nativeSetKeyboardResult(_text, action);
        dismissKeyboard();
    }

    public static void setActiveTextView(final float width,
                                         final float height,
                                         final String initialValue,
                                         final int maxLength,
                                         final boolean singleLine,
                                         final boolean autoCorrect,
                                         final boolean password,
                                         final boolean custom_emoji_bar,
                                         final boolean custom_emoji_palette)
    {
        // The lock keeps concurrent setters' read-copy-replace steps from overwriting each other.
        // The box starts at 0,0 and invisible, so the view is pushed off screen until
        // setActiveTextViewPosition supplies a visible position. Float sizes are truncated, so
        // 120.9 becomes 120.
        synchronized(_configurationWriteLock) {
            _configuration = new KeyboardConfiguration(
                                    _configuration,
                                    new KeyboardConfiguration.BoxPosition(
                                            0, 0,
                                            (int)width, (int)height,
                                            false),
                                    new KeyboardConfiguration.Input(
                                            maxLength,
                                            singleLine,
                                            autoCorrect && nativeAllowShowSuggestions(),
                                            password,
                                            custom_emoji_bar,
                                            custom_emoji_palette)
                                    );
        }

        // Not applied to a running dialog here; the fragment reads _text in onResume, and
        // beginKeyboardInput passes its own text.
        _text = initialValue;

        queueKeyboardUpdate();
    }

    public static void setActiveTextViewFormat(final float red,
                                               final float green,
                                               final float blue,
                                               final float opacity,
                                               final int size,
                                               final boolean bold,
                                               final String name)
    {
        synchronized(_configurationWriteLock) {
            _configuration = new KeyboardConfiguration(
                                _configuration,
                                new KeyboardConfiguration.Font(
                                        opacity,
                                        red,
                                        green,
                                        blue,
                                        size,
                                        bold,
                                        name));
        }

        queueKeyboardUpdate();
    }

    public static void setActiveTextViewPosition(final float x,
                                                 final float y,
                                                 final float width,
                                                 final float height)
    {
        synchronized(_configurationWriteLock) {
            // Marks the box visible, so positionEditText moves the view to x,y instead of off
            // screen.
            _configuration = new KeyboardConfiguration(
                                    _configuration,
                                    new KeyboardConfiguration.BoxPosition(
                                            (int) x, (int) y,
                                            (int) width, (int) height,
                                            true));
        }

        queueKeyboardUpdate();
    }

    public static void setActiveTextViewText(final String text)
    {
        _text = text;
        // The task applies _text as it is when the task runs, so only the latest value is shown.
        Core.runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                if (_fragmentManager == null) {
                    //Allow API to no-op if we never received an enable notification.
                    return;
                }

                final KeyboardFragment dialog =
                    (KeyboardFragment)_fragmentManager.findFragmentByTag(kKeyboardFragmentTag);

                if ((dialog != null) && (dialog.isResumed())) {
                    dialog.updateText(_text);
                }
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setKeyboardType(final int keyboardType)
    {
        synchronized(_configurationWriteLock) {
            // Keeps the current return key index and replaces only the keyboard type.
            _configuration =
                new KeyboardConfiguration(
                        _configuration,
                        new KeyboardConfiguration.Keys(
                                keyboardType,
                                _configuration.getKeys().getIxReturnKeyType()));
        }

        queueKeyboardUpdate();
    }

    @SuppressWarnings("UnusedDeclaration")
    public static void setReturnKeyType(final int returnKeyType)
    {
        synchronized(_configurationWriteLock) {
            // Keeps the current keyboard type and replaces only the return key type.
            _configuration =
                new KeyboardConfiguration(
                        _configuration,
                        new KeyboardConfiguration.Keys(
                                _configuration.getKeys().getIxType(),
                                returnKeyType));
        }

        queueKeyboardUpdate();
    }

    private static void textDidChange(final String text)
    {
        // Runs on the UI thread from the text watcher. Native code receives the text and its
        // joiner-aware code point count.
        _text = text;
        nativeTextDidChange(text, UTF8Length(text));

        if (_emojiToolbarVisible) {
            // Empty text clears the buttons right away; the fetch below can still fill them from
            // native results.
            if (text.isEmpty()) {
                resetEmojiToolbar();
            }

            final String lastWords = nativeGetLastWords(text, kNumOfWordsToFetch);
            updateEmojiToolbar(lastWords);
        }
    }

    private static void updateKeyboard()
    {
        // Any positive height counts as docked. The clamp in the layout listener keeps negative
        // heights at 0, which counts as undocked.
        if (_status.getHeight() > 0) {
            EventManager.instance().postIxNote(kKeyboardDockedNote);
        }
        else {
            EventManager.instance().postIxNote(kKeyboardUndockedNote);
        }

        // Asks native code to reposition its text after the keyboard height changed.
        nativeRefreshTextPosition();
    }

    private static boolean updateKeyboardInput(final String input,
                                               final String currentText,
                                               final int dstart,
                                               final int dend)
    {
        // The native side decides whether the change is accepted; _text is set to the field's text
        // after it, with the input in place of dstart..dend, or unchanged when it is refused.
        final boolean accept = nativeUpdateKeyboardResult(input, currentText, dstart, dend);
        // Example: current "hello", dstart 1, dend 3 and input "X" give "hXlo".
        _text = accept ? currentText.substring(0, dstart) + input + currentText.substring(dend) : currentText;
        return accept;
    }


    private static native boolean nativeAllowShowSuggestions();
    private static native void    nativeFetchCustomEmojis(String text, CustomEmojiInfo[] emojis);
    private static native String  nativeGetLastWords(String text, int num_words);
    private static native void    nativeLogEmojiWords(String mapped_word, String emoji, String word_after, String result_text);
    private static native int     nativeNumberOfCustomEmojis();
    private static native int     nativeNumberOfWordsToFetch();
    private static native void    nativeRefreshTextPosition();
    private static native void    nativeSetKeyboardResult(String inputString, int action);
    private static native void    nativeShowEmojiPalette(boolean show);
    private static native void    nativeTextDidChange(String currentText, int utf8Length);
    private static native boolean nativeUpdateKeyboardResult(String input, String currentText, int dstart, int dend);

    private static final int kCustomEmojiFontSize = 25;
    private static final String kKeyboardDockedNote = "keyboard_docked";
    private static final String kKeyboardFragmentTag = "km_keyboard_tag";
    private static final String kKeyboardUndockedNote = "keyboard_undocked";
    /**
     * Both counts are queried from native code in the static initializer, so the native library
     * must be loaded before KeyboardManager is first used.
     */
    private static final int kNumOfCustomEmojis = nativeNumberOfCustomEmojis();
    private static final int kNumOfWordsToFetch = nativeNumberOfWordsToFetch();
    private static final int kZeroWidthJoiner = 0x200D;
    /**
     * Added to the translation on every positioning pass while the box is invisible, keeping the
     * view off screen.
     */
    private static final Point kOffscreenOffset = new Point(-1000, -1000);

    /**
     * Guards only the read-copy-replace of _configuration in the setters; readers take no lock.
     */
    @NonNull
    private static final Object _configurationWriteLock = new Object();
    /**
     * Never null; it starts as a default configuration and is replaced, never mutated, by each
     * setter.
     */
    @NonNull
    private static KeyboardConfiguration _configuration = new KeyboardConfiguration();

    private static boolean _visible = false;
    private static boolean _emojiToolbarVisible = false;
    private static boolean _emojiPaletteVisible = false;
    /**
     * Replaced through updateHeight and updateLineCount; height feeds getKeyboardHeight and the
     * docked/undocked notes.
     */
    @NonNull
    private static KeyboardStatus _status = KeyboardStatus.DEFAULT;
    private static String _text;
    private static FragmentManager _fragmentManager = null;
    /**
     * Buttons of the most recently built toolbar, indexed by slot; null until createEmojiToolBar
     * runs.
     */
    private static ArrayList<Button> _emojis = null;
    /* Maps each emoji to its corresponding word.
       This map is updated when setting the text of the toolbar.
        K=Emoji, V=Word */
    private static Map<String, String> _emojiWordMapping = null;
}
