/*
 * Builds a horizontal compound button from styled XML attributes: a text label, a thin vertical
 * divider and an image, inflated from a layout resource into this LinearLayout. The constructor
 * first copies its ibt_ attribute values into locals and recycles the TypedArray. It then inflates
 * the children and applies sizes, margins, padding, colors and an optional tint to them. The
 * children are fetched by position, so the inflated layout fixes their order. The drawable is kept
 * in a field so setTintColor can tint it again later.
 */
package ir.cyrenex.khatm.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ir.cyrenex.khatm.R;

public class ImageButtonTextView extends LinearLayout {
    TextView textView;
    ImageView imageView;
    View verticalLineView;
    /**
     * Drawable from ibt_drawable, kept so setTintColor can wrap and tint it after construction;
     * null when the attribute is absent.
     */
    Drawable drawableTextButton;

    public ImageButtonTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageButtonTextView, 0, 0);
        String mytext = a.getString(R.styleable.ImageButtonTextView_ibt_text);
        int textColorTextButton = a.getColor(R.styleable.ImageButtonTextView_ibt_textColor, Color.BLACK);
        int colorTint = a.getColor(R.styleable.ImageButtonTextView_ibt_tintColor, Color.WHITE);
        int verticalLineColor = a.getColor(R.styleable.ImageButtonTextView_ibt_verticalLineColor, Color.WHITE);
        drawableTextButton = a.getDrawable(R.styleable.ImageButtonTextView_ibt_drawable);
        Drawable background = a.getDrawable(R.styleable.ImageButtonTextView_ibt_background);
        int paddingImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imagePadding, 0);
        int paddingRightImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imagePaddingRight, 0);
        int paddingLeftImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imagePaddingLeft, 0);
        int paddingTopImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imagePaddingTop, 0);
        int paddingBottomImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imagePaddingBottom, 0);
        int marginRightTextButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_textMarginRight, 0);
        int marginLeftTextButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_textMarginLeft, 0);
        int marginTopTextButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_textMarginTop, 0);
        int marginBottomTextButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_textMarginBottom, 0);
        // The fallback 15 is in pixels, and is applied as pixels.
        int textSizeTextButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_textSize, 15);
        int widthVerticalView = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_verticalLineWidth, 0);
        int heightImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imageHeight, 0);
        int weightImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imageWeight, 0);
        int widthImageButton = a.getDimensionPixelSize(R.styleable.ImageButtonTextView_ibt_imageWidth, 0);
        a.recycle();
        this.setOrientation(HORIZONTAL);
        this.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams layoutParaSource = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        this.setLayoutParams(layoutParaSource);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true and a non-null root, inflate returns the root itself, so v is
        // this view; the layout params and background below therefore apply to this
        // ImageButtonTextView, not to an inner child.
        View v = inflater.inflate(R.layout.imagebutton_textview, this, true);

        LinearLayout.LayoutParams layoutParaSrc = new LinearLayout.LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.MATCH_PARENT
        );
        v.setLayoutParams(layoutParaSrc);
        if (background != null) {
            v.setBackgroundDrawable(background);
        }
        // Children are taken by index: 0 must be a TextView, 1 the divider and 2 an ImageView; any
        // other order in the inflated layout makes these casts throw ClassCastException.
        textView = (TextView) this.getChildAt(0);
        verticalLineView = this.getChildAt(1);
        // On API 17 and above the CENTER_HORIZONTAL gravity set earlier is widened to full
        // centering.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            this.setGravity(Gravity.CENTER);
        }
        imageView = (ImageView) this.getChildAt(2);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            imageView.setForegroundGravity(Gravity.CENTER);
        }

        //set Text button
        if (mytext != null) {
            textView.setText(mytext);
        }
        //set color Vertical line
        verticalLineView.setBackgroundColor(verticalLineColor);
        // Writes the width straight into the divider's existing params; without
        // ibt_verticalLineWidth the divider is zero pixels wide.
        verticalLineView.getLayoutParams().width = widthVerticalView;
        //set textButton
        LinearLayout.LayoutParams layoutParam = new LinearLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT,
                0.9f);
        layoutParam.setMargins(marginLeftTextButton, marginTopTextButton, marginRightTextButton, marginBottomTextButton);
        // In this horizontal LinearLayout, weight 0.9 here and 0.1 on the image split the leftover
        // width roughly nine to one in favour of the label.
        textView.setLayoutParams(layoutParam);
        // The size was read in pixels, so it is applied in pixels: a 30px attribute stays 30px.
        textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSizeTextButton);
        textView.setTextColor(textColorTextButton);
        textView.setGravity(Gravity.CENTER);

        //set imageButton
        if (paddingImageButton > 0) {
            // A positive ibt_imagePadding wins over the per-side attributes: imagePadding 8px with
            // imagePaddingLeft 20px pads every side by 8px, while an absent imagePadding (0) uses
            // the per-side values.
            imageView.setPadding(paddingImageButton, paddingImageButton, paddingImageButton, paddingImageButton);
        } else {
            imageView.setPadding(paddingLeftImageButton, paddingTopImageButton, paddingRightImageButton, paddingBottomImageButton);
        }
        LinearLayout.LayoutParams layoutParams2 = new LinearLayout.LayoutParams(
                weightImageButton,
                heightImageButton,
                0.1f);
        imageView.setLayoutParams(layoutParams2);
        // White is both the tint default and the marker for no tint, so an explicit white
        // ibt_tintColor is not applied and the drawable shows untinted.
        if (colorTint != Color.WHITE && drawableTextButton != null) {
            Drawable wrapDrawable = drawableTextButton;
            // DrawableCompat.wrap throws on a null drawable, so a tint without the drawable
            // attribute is skipped.
            wrapDrawable = DrawableCompat.wrap(wrapDrawable);
            // mutate() gives the wrapped drawable its own state, so the tint does not spread to
            // other users of the same drawable resource.
            DrawableCompat.setTint(wrapDrawable.mutate(), colorTint);
            imageView.setImageDrawable(wrapDrawable);
        } else {
            imageView.setImageDrawable(drawableTextButton);
        }
    }

    public void setTypeface(Typeface tf) {
        if (textView != null) {
            textView.setTypeface(tf);
        }
    }

    /**
     * false sets GONE, which also removes the view from layout rather than only hiding it.
     */
    public void setVisability(boolean showAccountView) {
        if (showAccountView) {
            this.setVisibility(VISIBLE);
        } else this.setVisibility(GONE);
    }

    /**
     * Requires ibt_drawable to have been set in XML, because the stored field is passed as is to
     * DrawableCompat.wrap.
     */
    public void setTintColor(int tint) {
        Drawable wrapDrawable = drawableTextButton;
        wrapDrawable = DrawableCompat.wrap(wrapDrawable);
        DrawableCompat.setTint(wrapDrawable.mutate(), tint);
        imageView.setImageDrawable(wrapDrawable);
    }

    /**
     * The single-argument TextView.setTextSize takes scaled pixels, unlike the constructor, which
     * applies ibt_textSize in raw pixels.
     */
    public void setTextSize(float sizeInSp) {
        textView.setTextSize(sizeInSp);
    }
}
