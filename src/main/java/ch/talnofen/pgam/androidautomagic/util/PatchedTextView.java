/*
 * A TextView that recovers from index exceptions thrown while measuring, changing gravity or
 * setting text. It replaces its content with a plain String copy and retries once. The plain copy
 * drops any spans or styling from the text. A failure on the retry is not caught and propagates to
 * the caller.
 */
package ch.talnofen.pgam.androidautomagic.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * Works around index exceptions thrown by {@link TextView} when measuring or setting text.
 */
public class PatchedTextView extends TextView {

    public PatchedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public PatchedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PatchedTextView(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (ArrayIndexOutOfBoundsException e) {
            // ArrayIndexOutOfBoundsException extends IndexOutOfBoundsException, so both handlers
            // cover one family and do the same thing. The reset goes through the setText override
            // below, so the reset is itself guarded before the second measure.
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException e) {
            setText(getText().toString());
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    @Override
    public void setGravity(int gravity) {
        try {
            super.setGravity(gravity);
        } catch (ArrayIndexOutOfBoundsException e) {
            setText(getText().toString());
            super.setGravity(gravity);
        } catch (IndexOutOfBoundsException e) {
            setText(getText().toString());
            super.setGravity(gravity);
        }
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        try {
            super.setText(text, type);
        } catch (ArrayIndexOutOfBoundsException e) {
            // The one-argument setText delegates back into this method with a plain String in
            // place of the original CharSequence.
            setText(text.toString());
        } catch (IndexOutOfBoundsException e) {
            setText(text.toString());
        }
    }
}
