package com.elvetra.libs.common;

/**
 * Characters that end a word (SEPARATORS) and those that end a phrase (ALT_SEPARATORS), as read
 * by CommonUtils.isSeparatorChar and isAltSeparatorChar.
 */
public class SeparatorChars {

    public static final char[] SEPARATORS = { ' ', '\t', '\n', '\r', '`', '+', '=', '\\', '/', '~',
            '!', '@', '#', '$', '%', '^', '&', '*', '<', '>', '"', '(', ')', '[', ']', '{', '}',
            ',', '.', ':', ';', '?' };

    public static final char[] ALT_SEPARATORS = { '\t', '\n', '\r', '!', '"', '(', ')', '[', ']',
            '{', '}', ',', '.', ':', ';', '?' };
}
