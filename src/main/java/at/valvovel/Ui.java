/*
 * View helpers: dp converts density-independent pixels to whole pixels, button builds a rounded,
 * ripple-backed button in a primary or secondary style, and safeInsets keeps a view's content
 * clear of the system bars and display cutout.
 */
package at.valvovel;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.view.View;
import android.widget.Button;

import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

final class Ui {
    /**
     * Rounds to the nearest pixel, e.g. 18 dp at density 2.75 gives 49.5, rounded to 50.
     */
    static int dp(Context c,int v){return Math.round(v*c.getResources().getDisplayMetrics().density);}
    /**
     * Primary is white text on dark green, secondary dark text on pale green; both setters get the
     * 60 dp minimum height.
     */
    static Button button(Context c,String text,boolean primary){Button b=new Button(c);b.setText(text);b.setAllCaps(false);b.setTextSize(16);b.setTypeface(Typeface.create("sans-serif-medium",Typeface.NORMAL));b.setTextColor(primary?Color.WHITE:Color.rgb(23,44,42));b.setMinHeight(dp(c,60));b.setMinimumHeight(dp(c,60));b.setPadding(dp(c,18),dp(c,16),dp(c,18),dp(c,16));GradientDrawable g=new GradientDrawable();g.setColor(primary?Color.rgb(23,94,72):Color.rgb(231,241,235));g.setCornerRadius(dp(c,18));b.setBackground(new RippleDrawable(ColorStateList.valueOf(0x22447766),g,null));return b;}
    /**
     * Each insets pass replaces the padding with the inset plus the extra padding on every side;
     * requestApplyInsets triggers the first pass.
     */
    static void safeInsets(View view,int padding){ViewCompat.setOnApplyWindowInsetsListener(view,(v,insets)->{Insets i=insets.getInsets(WindowInsetsCompat.Type.systemBars()|WindowInsetsCompat.Type.displayCutout());v.setPadding(i.left+padding,i.top+padding,i.right+padding,i.bottom+padding);return insets;});ViewCompat.requestApplyInsets(view);}
}
