package com.mz.jix;

/**
 * Immutable state of the shown keyboard: its height in pixels and the line count of the text.
 */
final class KeyboardStatus
{
    static final KeyboardStatus DEFAULT = new KeyboardStatus(0, 0);

    private KeyboardStatus(final int height,
                           final int lineCount)
    {
        _height = height;
        _lineCount = lineCount;
    }

    public int getHeight()
    {
        return _height;
    }

    public int getLineCount()
    {
        return _lineCount;
    }

    public KeyboardStatus updateHeight(final int height)
    {
        return new KeyboardStatus(height, _lineCount);
    }

    public KeyboardStatus updateLineCount(final int lineCount)
    {
        return new KeyboardStatus(_height, lineCount);
    }

    private final int _height;
    private final int _lineCount;
}
