/*
 * Setters that affect layout mark the text stale, and the next onDraw rebuilds it from fullText.
 * It lays the whole text out at the content width; if the text runs past maxLines, it is cut at
 * the end of the last allowed line and shortened until it fits with an ellipsis. The result is
 * shown through setText under the programmaticChange flag, so fullText keeps the caller's text.
 */
package com.mirabex.tunekast3.views;

import android.content.Context;
import android.graphics.Canvas;
import android.text.Layout;
import android.text.StaticLayout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * TextView that cuts its text to the max line count and ends the last line with an ellipsis,
 * which TextView itself does only for a single line.
 */
public class EllipsizingTextView extends TextView {

    private static final String ELLIPSIS = "\u2026";

    /**
     * Fields are left without initializers: TextView's constructor already calls setMaxLines and
     * onTextChanged, and initializers would run after it and wipe those values.
     */
    private int maxLines;
    private CharSequence fullText;
    private boolean isStale;
    /**
     * Set only around the internal setText, so onTextChanged ignores the shortened text.
     */
    private boolean programmaticChange;

    public EllipsizingTextView(Context context) {
        super(context);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EllipsizingTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setMaxLines(int maxLines) {
        super.setMaxLines(maxLines);
        this.maxLines = maxLines;
        isStale = true;
    }

    @Override
    public void setTextSize(int unit, float size) {
        super.setTextSize(unit, size);
        isStale = true;
    }

    @Override
    public void setLineSpacing(float add, float mult) {
        super.setLineSpacing(add, mult);
        isStale = true;
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
        super.onTextChanged(text, start, lengthBefore, lengthAfter);
        if (!programmaticChange) {
            // Stored as a plain String, so spans on the caller's text are not kept in the
            // ellipsized result.
            fullText = text.toString();
            isStale = true;
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        isStale = true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Done in onDraw, where the width is known; the text is replaced before the superclass
        // draws it.
        if (isStale) {
            resetText();
        }
        super.onDraw(canvas);
    }

    private void resetText() {
        isStale = false;
        if (fullText == null) {
            return;
        }
        String workingText = fullText.toString();
        int width = getWidth() - getCompoundPaddingLeft() - getCompoundPaddingRight();
        // With no line limit, or no width yet, the full text is shown unchanged.
        if (maxLines > 0 && width > 0) {
            Layout layout = createWorkingLayout(workingText, width);
            if (layout.getLineCount() > maxLines) {
                workingText = workingText.substring(0, layout.getLineEnd(maxLines - 1)).trim();
                // Drops characters from the end until the text with the ellipsis fits the lines.
                while (workingText.length() > 0
                        && createWorkingLayout(workingText + ELLIPSIS, width).getLineCount() > maxLines) {
                    workingText = workingText.substring(0, workingText.length() - 1).trim();
                }
                workingText = workingText + ELLIPSIS;
            }
        }
        // Skips setText when that text is already shown, so redraws don't keep resetting the text
        // and requesting layout.
        if (!workingText.contentEquals(getText())) {
            programmaticChange = true;
            try {
                setText(workingText);
            } finally {
                // Reset in finally, so an exception during setText cannot leave later edits
                // ignored.
                programmaticChange = false;
            }
        }
    }

    /**
     * Uses the view's own paint and line spacing, so the counted lines match what is drawn.
     */
    private Layout createWorkingLayout(String text, int width) {
        return StaticLayout.Builder.obtain(text, 0, text.length(), getPaint(), width)
                .setLineSpacing(getLineSpacingExtra(), getLineSpacingMultiplier())
                .setIncludePad(getIncludeFontPadding())
                .build();
    }
}
