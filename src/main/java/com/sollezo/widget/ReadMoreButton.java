/*
 * Switches a layout holding a text child and a symbol child between two arrangements. Expanded
 * shows the localized read-less text below the symbol, which is pinned to the top and turned 180
 * degrees. Collapsed shows the read-more text on top, with the unrotated symbol below it.
 */
package com.sollezo.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;

public class ReadMoreButton extends RelativeLayout {

    public ReadMoreButton(Context context) {
        super(context);
    }

    public ReadMoreButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ReadMoreButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setContentExpanded() {
        getReadMoreText().setText(LocalizationManager.getString("news_read_less"));

        RelativeLayout.LayoutParams lpIcon = (RelativeLayout.LayoutParams) getReadMoreSymbol().getLayoutParams();
        lpIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
        // A value of 0 removes the rule, so the symbol is no longer placed below the text; keeping
        // both BELOW rules would make the two children depend on each other.
        lpIcon.addRule(RelativeLayout.BELOW, 0);

        RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams) getReadMoreText().getLayoutParams();
        lpText.addRule(RelativeLayout.BELOW, R.id.read_more_symbol);
        getReadMoreSymbol().setRotation(180);
    }

    public void setContentCollapsed() {
        getReadMoreText().setText(LocalizationManager.getString("news_read_more"));

        RelativeLayout.LayoutParams lpIcon = (RelativeLayout.LayoutParams) getReadMoreSymbol().getLayoutParams();
        lpIcon.addRule(RelativeLayout.ALIGN_PARENT_TOP, 0);
        lpIcon.addRule(RelativeLayout.BELOW, R.id.read_more_text);

        RelativeLayout.LayoutParams lpText = (RelativeLayout.LayoutParams) getReadMoreText().getLayoutParams();
        lpText.addRule(RelativeLayout.BELOW, 0);
        getReadMoreSymbol().setRotation(0);
    }

    /**
     * Looks the child up by id on each call and returns null if the layout has no such child; the
     * setters above would then throw.
     */
    public TextView getReadMoreText(){
        return (TextView) findViewById(R.id.read_more_text);
    }

    public ImageView getReadMoreSymbol(){
        return (ImageView) findViewById(R.id.read_more_symbol);
    }
}
