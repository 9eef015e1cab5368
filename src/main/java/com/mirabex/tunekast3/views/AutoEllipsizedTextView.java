/*
 * Fits a string into the view's measured box by breaking it into as many lines as the height
 * allows, with an ellipsis on the last line. setTextWithEllipsizing stores the full text in
 * allText, then it and onSizeChanged both run getCuttedTextForSizes and pass the result to
 * super.setText. The view therefore shows a cut copy while allText keeps the full text. When
 * allText is empty at a size change, the text already shown is taken as the full text.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

import com.mirabex.tunekast3.R;
import com.axhive.utils.ExtractedString;
import com.axhive.utils.StringUtils;

public class AutoEllipsizedTextView extends TextView

{
    /**
     * Full uncut text. Each resize recomputes the shown text from this, not from the already cut
     * text.
     */
    private String allText;

    public AutoEllipsizedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public AutoEllipsizedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AutoEllipsizedTextView(Context context) {
        super(context);
    }

    public String getCuttedTextForSizes(String text, int width, int height) {
        if (!TextUtils.isEmpty(text)) {
            int textMargin = getResources().getDimensionPixelSize(R.dimen.auto_ellipsized_text_margins);

            int usedHeight = height - getPaddingTop() - getPaddingBottom();
            int usedWidth = width - getPaddingLeft() - getPaddingRight() - textMargin;

            int lineHeight = getLineHeight();
            // Truncated division, e.g. usedHeight 100 and lineHeight 30 give 3 lines.
            int lines = (int) ((float)usedHeight / lineHeight);

            String s = text;
            StringBuilder resultString = new StringBuilder();

            boolean isIn = false;

            // Fills at most lines - 1 full lines and leaves the last one for the ellipsized pass.
            // With 0 or 1 lines the loop is skipped and only that final line is built.
            for(int i = 0; i < lines - 1; i++)
            {
                ExtractedString extracted = null;
                try
                {
                    extracted = StringUtils.extractString(s, usedWidth, false, getPaint());
                }
                catch (Throwable t)
                {
                    // A failure while measuring turns the whole result into an empty string rather
                    // than a partial one.
                    return "";
                }

                // The remaining text fits on this line, so isIn makes the final ellipsis step be
                // skipped.
                if (extracted.getUsedSymbols() >= s.length())
                {
                    resultString.append(extracted.getString());
                    isIn = true;
                    break;
                }
                else
                {
                    // Drop the characters already placed and carry the remainder to the next line.
                    s = s.substring(extracted.getUsedSymbols());
                    resultString.append(extracted.getString());
                    resultString.append("\n");
                }
            }

            // The last available line is cut with an ellipsis
            if (!isIn)
            {
                resultString.append(StringUtils.extractString(s, usedWidth, true, getPaint()).getString());
            }
            return resultString.toString();
        } else {
            return "";
        }
    }

    private void applyTextEllipsizing()
    {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();

        // Sizes are zero before layout. onSizeChanged recomputes from allText once a real size is
        // known.
        if (width <= 0 || height <= 0) {
            return;
        }
        String cuttedText = getCuttedTextForSizes(allText, width, height);
        super.setText(cuttedText);
    }

    public void setTextWithEllipsizing(String text) {
        allText = text;
        applyTextEllipsizing();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        int width = w;
        int height = h;

        if (width <= 0 || height <= 0) {
            return;
        }

        if (TextUtils.isEmpty(allText)) {
            allText = getText().toString();
        }

        String cuttedText = getCuttedTextForSizes(allText, width, height);
        super.setText(cuttedText);
    }
}
