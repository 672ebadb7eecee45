/*
 * A clickable span for tag text: it draws the spanned characters in the app's indi2 colour without
 * an underline, and on a tap it finds its own start and end in the widget's text and shows that
 * substring as a message.
 */
package com.base.swapi.Hashtags;

import android.content.Context;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.TextView;

import com.base.swapi.R;
import com.base.swapi.Utilities;

/**
 * Marks a #tag in a text: coloured, not underlined; a tap shows the tag.
 */
public class Hashtag extends ClickableSpan {

    private final Context context;

    public Hashtag(Context context) {
        this.context = context;
    }

    @Override
    public void updateDrawState(TextPaint ds) {
        ds.setColor(context.getResources().getColor(R.color.indi2));
        ds.setUnderlineText(false);
    }

    @Override
    public void onClick(View widget) {
        // The casts expect the span to sit in a TextView whose text is Spanned; getSpanStart and
        // getSpanEnd find this exact span instance.
        Spanned text = (Spanned) ((TextView) widget).getText();
        Utilities.showMessage(text.subSequence(text.getSpanStart(this), text.getSpanEnd(this)).toString(), context);
    }
}
