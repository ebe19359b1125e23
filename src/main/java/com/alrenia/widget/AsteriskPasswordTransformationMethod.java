/*
 * Masks a password field as a run of '*' as long as the text. getInstance hands out one shared
 * method object, and getTransformation wraps each source in an AsteriskCharSequence.
 */
package com.alrenia.widget;

import android.text.method.PasswordTransformationMethod;
import android.view.View;

/**
 * Masks every character of a password field with '*' instead of the system dot.
 */
public class AsteriskPasswordTransformationMethod extends PasswordTransformationMethod {
    private static AsteriskPasswordTransformationMethod sInstance;

    public static AsteriskPasswordTransformationMethod getInstance() {
        if (sInstance == null) {
            sInstance = new AsteriskPasswordTransformationMethod();
        }
        return sInstance;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        return new AsteriskCharSequence(source);
    }

    /**
     * A live view of the source: same length, every character '*'.
     */
    private static class AsteriskCharSequence implements CharSequence {
        private final CharSequence mSource;

        AsteriskCharSequence(CharSequence source) {
            mSource = source;
        }

        @Override
        public int length() {
            // The length is read from the source on each call, so the mask follows edits made
            // after wrapping.
            return mSource.length();
        }

        @Override
        public char charAt(int index) {
            return '*';
        }

        @Override
        public CharSequence subSequence(int start, int end) {
            // The slice stays masked and keeps the source slice's length, so subSequence(1, 4) of
            // "abcdef" shows "***".
            return new AsteriskCharSequence(mSource.subSequence(start, end));
        }

        @Override
        public String toString() {
            // The string is built from length(), so an empty source gives "".
            char[] chars = new char[length()];
            java.util.Arrays.fill(chars, '*');
            return new String(chars);
        }
    }
}
