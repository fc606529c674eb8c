/*
 * Holds the text-input dialog's settings as four immutable parts: the box's place and visibility,
 * the font, the input rules, and the keyboard and return-key types. A configuration is never
 * changed. Each copy constructor takes an old one and replaces one part, or the box and the input
 * together, and reuses the other part objects as they are. Each part compares by value through
 * equals and hashCode. Keys keeps the engine's numbers and turns them into Android InputType and
 * EditorInfo values only when they are asked for.
 */
package com.mz.jix;

import android.graphics.Color;
import android.graphics.Point;
import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import androidx.annotation.NonNull;

import java.util.Objects;

/**
 * Immutable settings of the text-input dialog. Each KeyboardManager setter builds a new one from
 * the old one and one new part.
 */
final class KeyboardConfiguration
{
    /**
     * Screen rectangle of the input box, with whether it is shown; all five values take part in
     * equals and hashCode.
     */
    static final class BoxPosition
    {
        BoxPosition(final int x,
                    final int y,
                    final int width,
                    final int height,
                    final boolean visible)
        {
            _x = x;
            _y = y;
            _width = width;
            _height = height;
            _visible = visible;
        }

        public int getX()
        {
            return _x;
        }

        public int getY()
        {
            return _y;
        }

        public int getWidth()
        {
            return _width;
        }

        public int getHeight()
        {
            return _height;
        }

        public boolean isVisible()
        {
            return _visible;
        }

        /**
         * Builds a new Point on each call, so a caller may change the result without touching this
         * box.
         */
        public Point getPosition()
        {
            return new Point(_x, _y);
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) {
                return true;
            }
            // instanceof is false for null, so equals(null) gives false here, and in the other
            // parts, without a separate check.
            if (!(o instanceof BoxPosition)) {
                return false;
            }
            final BoxPosition other = (BoxPosition)o;
            return (_x == other._x) &&
                   (_y == other._y) &&
                   (_width == other._width) &&
                   (_height == other._height) &&
                   (_visible == other._visible);
        }

        @Override
        public int hashCode()
        {
            // Objects.hash uses the same five values that equals compares, so equal boxes always
            // have equal hash codes.
            return Objects.hash(_x, _y, _width, _height, _visible);
        }

        private final int _x;
        private final int _y;
        private final int _width;
        private final int _height;
        private final boolean _visible;
    }

    /**
     * Text color, size, weight and font name of the input. The color is kept as four float
     * channels and is packed only in getARGB.
     */
    static final class Font
    {
        /**
         * The channels run from 0 to 1, as in PlatformText. An empty name means no font is named.
         */
        Font(final float opacity,
             final float red,
             final float green,
             final float blue,
             final int size,
             final boolean bold,
             @NonNull final String name)
        {
            _opacity = opacity;
            _red = red;
            _green = green;
            _blue = blue;
            _size = size;
            _bold = bold;
            _name = name;
        }

        /**
         * Each channel is scaled by 255 and truncated, not rounded: opacity 0.5 gives (int)127.5 =
         * 127, and 1.0 gives 255. Values outside 0 to 1 are not clamped here.
         */
        public int getARGB()
        {
            return Color.argb((int)(_opacity * 255.0f), (int)(_red * 255.0f), (int)(_green * 255.0f), (int)(_blue * 255.0f));
        }

        public int getSize()
        {
            return _size;
        }

        public boolean isBold()
        {
            return _bold;
        }

        @NonNull
        public String getName()
        {
            return _name;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Font)) {
                return false;
            }
            final Font other = (Font)o;
            // Float.compare, unlike ==, counts NaN as equal to NaN and tells 0.0 from -0.0. This
            // matches the boxed Float hashing in hashCode, so equal fonts hash alike. The name
            // must not be null, or the last test throws.
            return (Float.compare(_opacity, other._opacity) == 0) &&
                   (Float.compare(_red, other._red) == 0) &&
                   (Float.compare(_green, other._green) == 0) &&
                   (Float.compare(_blue, other._blue) == 0) &&
                   (_size == other._size) &&
                   (_bold == other._bold) &&
                   _name.equals(other._name);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(_opacity, _red, _green, _blue, _size, _bold, _name);
        }

        private final float _opacity;
        private final float _red;
        private final float _green;
        private final float _blue;
        private final int _size;
        private final boolean _bold;
        private final String _name;
    }

    /**
     * Length limit and behaviour flags of the text field, compared by value.
     */
    static final class Input
    {
        /**
         * A maxLength of 0 or below means no limit.
         */
        Input(final int maxLength,
              final boolean singleLine,
              final boolean autoCorrect,
              final boolean password,
              final boolean customEmojiBar,
              final boolean customEmojiPalette)
        {
            _maxLength = maxLength;
            _singleLine = singleLine;
            _autoCorrect = autoCorrect;
            _password = password;
            _customEmojiBar = customEmojiBar;
            _customEmojiPalette = customEmojiPalette;
        }

        public int getMaxLength()
        {
            return _maxLength;
        }

        public boolean isSingleLine()
        {
            return _singleLine;
        }

        public boolean isAutoCorrect()
        {
            return _autoCorrect;
        }

        public boolean isPassword()
        {
            return _password;
        }

        public boolean isCustomEmojiBar()
        {
            return _customEmojiBar;
        }

        public boolean isCustomEmojiPalette()
        {
            return _customEmojiPalette;
        }

        @Override
        public boolean equals(final Object o)
        {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Input)) {
                return false;
            }
            final Input other = (Input)o;
            return (_maxLength == other._maxLength) &&
                   (_singleLine == other._singleLine) &&
                   (_autoCorrect == other._autoCorrect) &&
                   (_password == other._password) &&
                   (_customEmojiBar == other._customEmojiBar) &&
                   (_customEmojiPalette == other._customEmojiPalette);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(_maxLength, _singleLine, _autoCorrect, _password, _customEmojiBar, _customEmojiPalette);
        }

        private final int _maxLength;
        private final boolean _singleLine;
        private final boolean _autoCorrect;
        private final boolean _password;
        private final boolean _customEmojiBar;
        private final boolean _customEmojiPalette;
    }

    /**
     * Keyboard type and return key type, in the engine's numbering. getType and getReturnKeyType
     * give the Android values; an unknown engine value maps as the engine's default does.
     */
    static final class Keys
    {
        //The engine's keyboard types.
        static final int kKeyboardTypeDefault = 0;
        static final int kKeyboardTypeNumber = 1;
        static final int kKeyboardTypePhone = 2;
        static final int kKeyboardTypeEmail = 3;
        static final int kKeyboardTypeUrl = 4;
        static final int kKeyboardTypeDecimal = 5;

        //The engine's return key types.
        static final int kReturnKeyTypeDefault = 0;
        static final int kReturnKeyTypeDone = 1;
        static final int kReturnKeyTypeGo = 2;
        static final int kReturnKeyTypeNext = 3;
        static final int kReturnKeyTypeSearch = 4;
        static final int kReturnKeyTypeSend = 5;

        Keys(final int type,
             final int returnKeyType)
        {
            _type = type;
            _returnKeyType = returnKeyType;
        }

        /**
         * The engine's value exactly as it was given, unlike getType, which maps it to Android.
         */
        public int getIxType()
        {
            return _type;
        }

        public int getIxReturnKeyType()
        {
            return _returnKeyType;
        }

        /**
         * The Android InputType of the engine's keyboard type.
         */
        public int getType()
        {
            // Email and URL are the TEXT class with a variation, and decimal adds a flag to
            // NUMBER. For example, 5 gives TYPE_CLASS_NUMBER | TYPE_NUMBER_FLAG_DECIMAL, while 0
            // or an unlisted 9 gives plain TYPE_CLASS_TEXT.
            switch (_type) {
                case kKeyboardTypeNumber:
                    return InputType.TYPE_CLASS_NUMBER;
                case kKeyboardTypePhone:
                    return InputType.TYPE_CLASS_PHONE;
                case kKeyboardTypeEmail:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS;
                case kKeyboardTypeUrl:
                    return InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI;
                case kKeyboardTypeDecimal:
                    return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
                default:
                    return InputType.TYPE_CLASS_TEXT;
            }
        }

        /**
         * The EditorInfo IME action of the engine's return key type.
         */
        public int getReturnKeyType()
        {
            // Engine 3 gives IME_ACTION_NEXT; 0, or any value outside 1 to 5 such as 6 or -1,
            // gives IME_ACTION_NONE.
            switch (_returnKeyType) {
                case kReturnKeyTypeDone:
                    return EditorInfo.IME_ACTION_DONE;
                case kReturnKeyTypeGo:
                    return EditorInfo.IME_ACTION_GO;
                case kReturnKeyTypeNext:
                    return EditorInfo.IME_ACTION_NEXT;
                case kReturnKeyTypeSearch:
                    return EditorInfo.IME_ACTION_SEARCH;
                case kReturnKeyTypeSend:
                    return EditorInfo.IME_ACTION_SEND;
                default:
                    return EditorInfo.IME_ACTION_NONE;
            }
        }

        /**
         * Compares the raw engine values, not the mapped ones. Two unknown types such as 7 and 8
         * therefore make unequal Keys, even though both map to TYPE_CLASS_TEXT.
         */
        @Override
        public boolean equals(final Object o)
        {
            if (this == o) {
                return true;
            }
            if (!(o instanceof Keys)) {
                return false;
            }
            final Keys other = (Keys)o;
            return (_type == other._type) &&
                   (_returnKeyType == other._returnKeyType);
        }

        @Override
        public int hashCode()
        {
            return Objects.hash(_type, _returnKeyType);
        }

        private final int _type;
        private final int _returnKeyType;
    }

    //Text size in pixels until the engine sets a format.
    private static final int kDefaultFontSize = 24;

    /**
     * Starting state before the engine sets anything: a hidden zero-size box at the origin, opaque
     * black text of kDefaultFontSize with no font named, single line, no length limit, no
     * autocorrect, password or emoji, and the default keyboard and return key.
     */
    KeyboardConfiguration()
    {
        this(new BoxPosition(0, 0, 0, 0, false),
             new Font(1.0f, 0.0f, 0.0f, 0.0f, kDefaultFontSize, false, ""),
             new Input(0, true, false, false, false, false),
             new Keys(Keys.kKeyboardTypeDefault, Keys.kReturnKeyTypeDefault));
    }

    /**
     * The font and the keys are the same objects as in old. Sharing them works because no part has
     * a setter.
     */
    KeyboardConfiguration(@NonNull final KeyboardConfiguration old,
                          @NonNull final BoxPosition boxPosition,
                          @NonNull final Input input)
    {
        this(boxPosition, old._font, input, old._keys);
    }

    KeyboardConfiguration(@NonNull final KeyboardConfiguration old,
                          @NonNull final Font font)
    {
        this(old._boxPosition, font, old._input, old._keys);
    }

    KeyboardConfiguration(@NonNull final KeyboardConfiguration old,
                          @NonNull final BoxPosition boxPosition)
    {
        this(boxPosition, old._font, old._input, old._keys);
    }

    KeyboardConfiguration(@NonNull final KeyboardConfiguration old,
                          @NonNull final Keys keys)
    {
        this(old._boxPosition, old._font, old._input, keys);
    }

    /**
     * All four constructors above end here, and the fields are never reassigned after this.
     */
    private KeyboardConfiguration(final BoxPosition boxPosition,
                                  final Font font,
                                  final Input input,
                                  final Keys keys)
    {
        _boxPosition = boxPosition;
        _font = font;
        _input = input;
        _keys = keys;
    }

    @NonNull
    public BoxPosition getBoxPosition()
    {
        return _boxPosition;
    }

    @NonNull
    public Font getFont()
    {
        return _font;
    }

    @NonNull
    public Input getInput()
    {
        return _input;
    }

    @NonNull
    public Keys getKeys()
    {
        return _keys;
    }

    private final BoxPosition _boxPosition;
    private final Font _font;
    private final Input _input;
    private final Keys _keys;
}
