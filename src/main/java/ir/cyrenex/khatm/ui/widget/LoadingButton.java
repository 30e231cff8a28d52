package ir.cyrenex.khatm.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.animation.TranslateAnimation;

/**
 * A text button that can stand in a loading state: it then shows a loading text (for example
 * download progress) instead of its own text and takes no clicks until showButtonText.
 */
public class LoadingButton extends AppCompatTextView {

    private CharSequence buttonText;
    private CharSequence loadingText = "…";
    private boolean loading;
    /** 0: a new text slides in from below; any other value: from above. */
    private int animationInDirection;

    public LoadingButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setAnimationInDirection(int direction) {
        animationInDirection = direction;
    }

    public void showLoading() {
        if (!loading) {
            buttonText = getText();
            loading = true;
            setEnabled(false);
            showText(loadingText);
        }
    }

    public void showButtonText() {
        if (loading) {
            loading = false;
            setEnabled(true);
            showText(buttonText);
        }
    }

    public void setLoadingText(String text) {
        loadingText = text;
        if (loading) {
            setText(text);
        }
    }

    private void showText(CharSequence text) {
        setText(text);
        TranslateAnimation slide = new TranslateAnimation(0, 0,
                animationInDirection == 0 ? getHeight() : -getHeight(), 0);
        slide.setDuration(200);
        startAnimation(slide);
    }
}
