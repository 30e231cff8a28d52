/*
 * Draws a play/pause icon as one path of two four-cornered shapes whose corners are blended
 * linearly by progress: at 0 they form the two halves of a play triangle, at 1 the two pause bars.
 * animatePlay and animatePause run a ValueAnimator from the current progress to the target. Each
 * frame sets progress and the blended paint color, then invalidates so draw rebuilds the path from
 * the bounds.
 */
package ir.cyrenex.khatm.ui.widget;

import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;

/**
 * A play triangle that turns into two pause bars and back, fading from color (play) to colorTo
 * (pause).
 */
public class PlayPauseDrawable extends Drawable {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path path = new Path();
    private final int size;
    private final int color;
    private final int colorTo;
    private final long duration;
    /** 0 shows play, 1 shows pause. */
    private float progress;

    /** size in dp. */
    public PlayPauseDrawable(int size, int color, int colorTo, long duration) {
        // Stored in pixels using the system density: 24 dp at density 3 is 72 px, used as both
        // intrinsic sizes.
        this.size = (int) (size * Resources.getSystem().getDisplayMetrics().density);
        this.color = color;
        this.colorTo = colorTo;
        this.duration = duration;
        paint.setColor(color);
    }

    public void animatePlay() {
        animateTo(0);
    }

    public void animatePause() {
        animateTo(1);
    }

    private void animateTo(float to) {
        // Starting from the current progress lets a reversal mid-way continue from where the icon
        // is instead of jumping.
        ValueAnimator animator = ValueAnimator.ofFloat(progress, to);
        animator.setDuration(duration);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                progress = (float) animation.getAnimatedValue();
                // At progress 0.5 each color channel is halfway between color and colorTo.
                paint.setColor((int) new ArgbEvaluator().evaluate(progress, color, colorTo));
                invalidateSelf();
            }
        });
        animator.start();
    }

    @Override
    public void draw(Canvas canvas) {
        // Corners are offset by the bounds' left and top so the icon draws where setBounds placed
        // it.
        float w = getBounds().width();
        float h = getBounds().height();
        float left = getBounds().left;
        float top = getBounds().top;
        // Each half moves from its part of the triangle to its bar as progress goes 0 to 1.
        float barWidth = w / 3;
        path.reset();
        // Left shape, with bars a third of the width: for 90x90 bounds at the origin its corners
        // go from (0,0),(45,22.5),(45,67.5),(0,90) at progress 0 to (0,0),(30,0),(30,90),(0,90) at
        // 1.
        path.moveTo(left, top);
        path.lineTo(left + lerp(w / 2, barWidth, progress), top + lerp(h / 4, 0, progress));
        path.lineTo(left + lerp(w / 2, barWidth, progress), top + lerp(h * 3 / 4, h, progress));
        path.lineTo(left, top + h);
        path.close();
        // Right shape: at 0 its two right corners meet at the tip (w, h/2), making it a triangle;
        // at 1 it is the bar from 2w/3 to w.
        path.moveTo(left + lerp(w / 2, w - barWidth, progress), top + lerp(h / 4, 0, progress));
        path.lineTo(left + w, top + lerp(h / 2, 0, progress));
        path.lineTo(left + w, top + lerp(h / 2, h, progress));
        path.lineTo(left + lerp(w / 2, w - barWidth, progress), top + lerp(h * 3 / 4, h, progress));
        path.close();
        canvas.drawPath(path, paint);
    }

    private static float lerp(float from, float to, float fraction) {
        return from + (to - from) * fraction;
    }

    @Override
    public int getIntrinsicWidth() {
        return size;
    }

    @Override
    public int getIntrinsicHeight() {
        return size;
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because only the shape is painted and the rest of the bounds stays clear.
        return PixelFormat.TRANSLUCENT;
    }
}
