// Stand-in for Google Play services' sign-in button: a plain button in the chosen colours and size.
package com.google.android.gms.common;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.Button;

/**
 * A Button, unlike Play services' FrameLayout.
 */
public class SignInButton extends Button {
    private static final int SIZE_ICON_ONLY = 2;
    private static final int COLOR_DARK = 0;

    public SignInButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSize(0);
    }

    public void setColorScheme(int colorScheme) {
        boolean dark = colorScheme == COLOR_DARK;
        setBackgroundColor(dark ? Color.rgb(0xdd, 0x4b, 0x39) : Color.WHITE);
        setTextColor(dark ? Color.WHITE : Color.DKGRAY);
    }

    public void setSize(int size) {
        setText(size == SIZE_ICON_ONLY ? "G+" : "Sign in with Google");
    }
}
