/*
 * Shows a progress dialog in spinner or horizontal style on top of AppCompatDialog. Progress,
 * maximum and message are stored in fields first, so values set before the views exist are applied
 * later when updateView pushes them into whichever views are present. When no content view was
 * supplied, onCreate builds one in code for the current style; a custom layout can be supplied
 * instead and is bound through the standard android ids in updateLayout. setProgressStyle rebuilds
 * the built-in layout by passing null to setContentView, which rebuilds only once content exists.
 */
package ir.cyrenex.khatm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import ir.cyrenex.khatm.R;

/**
 * A simple implementation of {@link android.app.ProgressDialog} that supports lower
 * API versions and same style of {@link android.app.ProgressDialog}.
 * Can also show horizontal {@link android.widget.ProgressBar}, like as {@link android.app.ProgressDialog}
 * with {@link android.app.ProgressDialog#STYLE_HORIZONTAL} parameter.
 */
public class ProgressDialogCompat extends AppCompatDialog {

    /**
     * Creates a spinner style {@link AppCompatDialog}
     */
    public static final int STYLE_SPINNER = 0;

    /**
     * Creates an horizontal style {@link AppCompatDialog}
     */
    public static final int STYLE_HORIZONTAL = 1;

    /**
     * Views bound by updateLayout; each stays null when the current layout has no view with the
     * matching id, and each use checks for that.
     */
    private ProgressBar progressBar;
    private ProgressBar secondaryProgressBar;
    private TextView progressPercent;
    private TextView progressNumber;
    private TextView textMessage;
    /**
     * True once a built or supplied content view is installed; buildContentView does nothing while
     * it is true, so onCreate does not replace a custom layout.
     */
    private boolean contentViewIsSet;

    /**
     * Maximum progress; 0 is accepted and makes updateView show 0% and 0/0.
     */
    private int mMax = 100;
    private int progress = 0;
    private CharSequence message;
    private int style = STYLE_SPINNER;

    public ProgressDialogCompat(Context context) {
        super(context);
    }

    public ProgressDialogCompat(Context context, int theme) {
        super(context, theme);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        buildContentView();
    }

    @Override
    public void setContentView(int layoutResID) {
        // A resource id of 0 is handled like a null view: any custom content is dropped and the
        // built-in layout is rebuilt.
        if (layoutResID == 0) {
            setContentView(null);
        } else {
            super.setContentView(layoutResID);
            contentViewIsSet = true;

            // Update view
            updateLayout();
            updateView();
        }
    }

    @Override
    public void setContentView(View view) {
        // Null before any content exists is ignored, leaving onCreate to build the layout; null
        // afterwards clears the flag first so buildContentView rebuilds. So
        // setProgressStyle(STYLE_HORIZONTAL) before show() only stores the style, while after
        // show() it swaps the spinner layout for the horizontal one.
        if (contentViewIsSet || view != null) {
            contentViewIsSet = view != null;

            if (view == null) {
                buildContentView();
            } else {
                super.setContentView(view);

                updateLayout();
                updateView();
            }
        }
    }

    /**
     * Sets the current progress.
     *
     * @param progress The current progress.
     */
    public void setProgress(int progress) {
        // Stored even while no bar exists, so a value set before onCreate is applied once
        // updateLayout runs.
        this.progress = progress;

        if (progressBar != null) {
            progressBar.setProgress(progress);
        }

        updateView();
    }

    /**
     * Set the progress style.
     *
     * @param style The progress style.
     */
    public void setProgressStyle(int style) {
        // Any value other than STYLE_HORIZONTAL, including unknown ones, falls back to
        // STYLE_SPINNER.
        this.style = style == STYLE_HORIZONTAL ? STYLE_HORIZONTAL : STYLE_SPINNER;
        setContentView(null);
    }

    /**
     * Sets the maximum allowed progress value. The default value is 100.
     *
     * @param max The maximum value that can be set.
     */
    public void setMax(int max) {
        // Also applied to the secondary bar, which exists only when a custom layout supplies one.
        mMax = max;

        if (progressBar != null) {
            progressBar.setMax(max);
        }

        if (secondaryProgressBar != null) {
            secondaryProgressBar.setMax(max);
        }

        updateView();
    }

    /**
     * Sets the text message.
     *
     * @param message The message to display.
     */
    public void setMessage(CharSequence message) {
        this.message = message;

        if (textMessage != null) {
            textMessage.setText(message);
        }

        updateView();
    }

    /**
     * Build view if no view was set.
     */
    private void buildContentView() {
        if (!contentViewIsSet) {
            Context context = getContext();
            RelativeLayout layout = new RelativeLayout(context);

            // Get default padding for top/bottom
            int paddingTopBottom = context.getResources().
                    getDimensionPixelSize(R.dimen.abc_dialog_padding_top_material);

            // Left/right padding comes from the theme's dialogPreferredPadding, falling back to
            // 16dp in pixels, e.g. 32px at a display density of 2.0.
            TypedArray a = context.obtainStyledAttributes(new int[]{R.attr.dialogPreferredPadding});
            int defaultPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    16,
                    context.getResources().getDisplayMetrics());

            // Get default padding for left/right
            int paddingLeftRight = a.getDimensionPixelSize(0, defaultPadding);
            a.recycle();

            // Apply padding to embed message
            layout.setPadding(paddingLeftRight, paddingTopBottom,
                    paddingLeftRight, paddingTopBottom);

            // Always build message
            TextView message = new TextView(context);
            // Created for both styles and hidden at first; updateView shows it only when a message
            // is set.
            message.setId(android.R.id.message);
            message.setVisibility(View.GONE);

            LayoutParams lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);

            // Horizontal layout: message on top, a full-width bar below it, the percent under the
            // bar on the left and the count under it on the right.
            if (style == STYLE_HORIZONTAL) {
                layout.addView(message, lp);

                // Horizontal style
                ProgressBar progress = new ProgressBar(context, null,
                        android.R.attr.progressBarStyleHorizontal);
                progress.setId(android.R.id.progress);
                LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp1.addRule(RelativeLayout.BELOW, android.R.id.message);
                layout.addView(progress, lp1);

                // Percent
                TextView percent = new TextView(context);
                percent.setId(android.R.id.text1);
                LayoutParams lp2 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp2.addRule(RelativeLayout.BELOW, android.R.id.progress);
                layout.addView(percent, lp2);

                // Progress
                TextView progressNo = new TextView(context);
                progressNo.setId(android.R.id.text2);
                lp = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
                lp.addRule(RelativeLayout.BELOW, android.R.id.progress);
                layout.addView(progressNo, lp);
            } else {
                // The message sits right of the spinner; RelativeLayout resolves the rule by id,
                // so it holds even though the message is added before the spinner.
                lp.addRule(RelativeLayout.RIGHT_OF, android.R.id.progress);
                lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                layout.addView(message, lp);

                // Spinner style
                ProgressBar progress = new ProgressBar(context, null, android.R.attr.progressBarStyle);
                progress.setId(android.R.id.progress);
                LayoutParams lp1 = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                        ViewGroup.LayoutParams.WRAP_CONTENT);
                layout.addView(progress, lp1);
            }

            // The built layout has no secondaryProgress view, so secondaryProgressBar stays null
            // here.
            super.setContentView(layout);
            updateLayout();
            // Set after updateLayout, which binds the new views and already calls updateView with
            // the stored values.
            contentViewIsSet = true;
        }
    }

    /**
     * Update views in a new layout. Need to be called after custom layout built.
     */
    private void updateLayout() {
        // findViewById returns null for an absent id, which leaves the field null; a view of the
        // wrong type turns the ClassCastException into an IllegalArgumentException naming the
        // expected type, with the original as cause.
        try {
            progressBar = (ProgressBar) findViewById(android.R.id.progress);
        } catch (ClassCastException e) {
            throw (IllegalArgumentException)
                    new IllegalArgumentException("@android:id/progress should be a ProgressBar")
                            .initCause(e);
        }

        try {
            secondaryProgressBar = (ProgressBar) findViewById(android.R.id.secondaryProgress);
        } catch (ClassCastException e) {
            throw (IllegalArgumentException)
                    new IllegalArgumentException("@android:id/secondaryProgress should be a ProgressBar")
                            .initCause(e);
        }

        try {
            textMessage = (TextView) findViewById(android.R.id.message);
        } catch (ClassCastException e) {
            throw (IllegalArgumentException)
                    new IllegalArgumentException("@android:id/message should be a TextView")
                            .initCause(e);
        }

        try {
            progressPercent = (TextView) findViewById(android.R.id.text1);
        } catch (ClassCastException e) {
            throw (IllegalArgumentException)
                    new IllegalArgumentException("@android:id/text1 should be a TextView")
                            .initCause(e);
        }

        try {
            progressNumber = (TextView) findViewById(android.R.id.text2);
        } catch (ClassCastException e) {
            throw (IllegalArgumentException)
                    new IllegalArgumentException("@android:id/text2 should be a TextView")
                            .initCause(e);
        }

        updateView();
    }

    /**
     * Update {@link ProgressBar} state.
     */
    private void updateView() {
        // Floors the ratio to a whole percent: progress 1 with max 3 gives floor(33.33) = 33%, and
        // progress 45 with max 100 gives 45% and the count 45/100.
        int currentPercent = mMax == 0
                ? 0
                : (int) Math.floor(100 * ((double) progress / mMax));

        if (progressPercent != null) {
            progressPercent.setText(currentPercent + "%");
        }

        if (progressNumber != null) {
            progressNumber.setText((mMax == 0 ? 0 : progress) + "/" + mMax);
        }

        // A null message hides the view, so clearing the message also removes its space from the
        // layout.
        if (textMessage != null) {
            if (message != null) {
                textMessage.setText(message);
                textMessage.setVisibility(View.VISIBLE);
            } else {
                textMessage.setVisibility(View.GONE);
            }
        }

        // The bar is refreshed from the fields here, so a bar bound after setMax or setProgress
        // still receives those values.
        if (progressBar != null) {
            progressBar.setMax(mMax);
            progressBar.setProgress(progress);
        }
    }
}
