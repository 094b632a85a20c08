package com.syrenix.policy;

import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Shader;
import android.widget.TextView;

public class TextFontUtils {
    /**
     * Paints the text with a vertical gradient from startColor (top) to endColor (bottom) of its
     * first line.
     */
    public static void setGradientFont(TextView textView, String startColor, String endColor) {
        int top = textView.getPaddingTop();
        LinearGradient gradient = new LinearGradient(0, top, 0, top + textView.getLineHeight(),
                Color.parseColor(startColor), Color.parseColor(endColor), Shader.TileMode.CLAMP);
        textView.getPaint().setShader(gradient);
        textView.invalidate();
    }
}
