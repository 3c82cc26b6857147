package ru.pelraro.view.slide;

import android.content.Context;
import android.util.Log;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;

/**
 * This class encapsulates scrolling. Once the duration of the scroll has
 * passed, the scrolling is moved to its final position and later calls to
 * computeScrollOffset() return false to indicate that scrolling is over.
 */
public class SlideScroller {
    private int currX;
    private int currY;
    private int startX;
    private int startY;
    private int finalX;
    private int finalY;

    private int minX;
    private int maxX;
    private int minY;
    private int maxY;

    private static final int MODE_SCROLL = 0;
    private static final int MODE_FLING = 1;

    private static final int DEFAULT_DURATION = 250;

    private int duration;
    private long startTime;

    private int elapsed;
    private boolean finished;

    private float deltaX;
    private float deltaY;
    private float durationReciprocal;
    private float velocity;

    private float directionX = 0.0f;
    private float directionY = 1.0f;

    private final float physicalCoeff;

    private float deceleration;
    private int mode;

    private static float viscousScale = 8.0f;
    private final Interpolator interpolator;
    private static float NORMALIZE;

    static {
        // viscousFluid reads NORMALIZE, so it must be 1 while computing the factor
        NORMALIZE = 1.0f;
        // viscousFluid(1) times NORMALIZE becomes exactly 1, so a full scroll ends at the target
        // offset.
        NORMALIZE = 1.0f / viscousFluid(1.0f);
    }

    public SlideScroller(Context context, Interpolator interpolator) {
        finished = true;
        this.interpolator = interpolator;
        float ppi = context.getResources().getDisplayMetrics().density
                * 160.0f;
        // Default fling deceleration: pixels per inch (density times 160) times 386.0878 times the
        // platform scroll friction times 10.
        physicalCoeff = ppi
                * 386.0878f
                * ViewConfiguration.getScrollFriction()
                * 10.0f;
    }

    /**
     * @param context
     *            The context of this application.
     */
    public SlideScroller(Context context) {
        this(context, null);
    }

    /**
     * Returns whether the scroller has finished scrolling.
     *
     * @return Whether the scroller has finished scrolling.
     */
    public final boolean isFinished() {
        return finished;
    }

    /**
     * Force the finished field to a particular value.
     *
     * @param finished
     *            The new finished value.
     */

    public final void setFinished(boolean finished) {
        this.finished = finished;
    }

    /**
     * Returns how long the scroll event will take, in milliseconds.
     *
     * @return The duration of the scroll in milliseconds.
     */
    public final int getDuration() {
        return duration;
    }

    /**
     * Returns the current X offset in the scroll.
     *
     * @return The new X offset as an absolute distance from the origin.
     */
    public final int getCurrX() {
        return currX;
    }

    /**
     * Returns the current Y offset in the scroll.
     *
     * @return The new Y offset as an absolute distance from the origin.
     */
    public final int getCurrY() {
        return currY;
    }

    /**
     * Returns the current velocity.
     *
     * @return The original velocity less the deceleration. Result may be
     *         negative.
     */
    public float getCurrVelocity() {
        // Velocity falls linearly with deceleration; the /2000 halves the deceleration term
        // relative to the fling formula.
        return velocity - deceleration * timePassed() / 2000.0f;
    }

    /**
     * Returns the start X offset in the scroll.
     *
     * @return The start X offset as an absolute distance from the origin.
     */
    public final int getStartX() {
        return startX;
    }

    /**
     * Returns the start Y offset in the scroll.
     *
     * @return The start Y offset as an absolute distance from the origin.
     */
    public final int getStartY() {
        return startY;
    }

    /**
     * Returns the final X offset in the scroll.
     *
     * @return The final X offset as an absolute distance from the origin.
     */
    public final int getFinalX() {
        return finalX;
    }

    /**
     * Returns the final Y offset in the scroll.
     *
     * @return The final Y offset as an absolute distance from the origin.
     */
    public final int getFinalY() {
        return finalY;
    }

    /**
     * Call this when you want to know the new location. If it returns true,
     * the current position has been updated.
     */
    public boolean computeScrollOffset() {
        if (finished) {
            return false;
        }

        // Cast to int; elapsed times above Integer.MAX_VALUE milliseconds would overflow.
        int timePassed = (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);

        elapsed = timePassed;
        if (timePassed < duration) {
            switch (mode) {
            case MODE_SCROLL:
                // sc runs from 0 toward 1 as time passes; with duration 250 and 125 ms elapsed it
                // is 0.5.
                float sc = timePassed * durationReciprocal;

                if (interpolator == null) {
                    sc = viscousFluid(sc);
                } else {
                    sc = interpolator.getInterpolation(sc);
                }

                currX = startX + Math.round(deltaX * sc);
                currY = startY + Math.round(deltaY * sc);
                break;
            case MODE_FLING:
                final float timePassedSeconds = timePassed / 1000.0f;

                // Distance under constant deceleration: v*t - a*t^2/2, in pixels along the fling
                // direction.
                final float distance = (velocity * timePassedSeconds) - (deceleration
                        * timePassedSeconds * timePassedSeconds / 2.0f);
                Log.w("scroller", distance + " " + (duration - timePassed));
                currX = startX + Math.round(distance * directionX);
                // Clamp to the fling bounds; reaching the clamped final point ends the fling
                // early.
                currX = Math.min(currX, maxX);
                currX = Math.max(currX, minX);
                currY = startY + Math.round(distance * directionY);
                currY = Math.min(currY, maxY);
                currY = Math.max(currY, minY);

                if (currX == finalX && currY == finalY) {
                    finished = true;
                }

                break;
            }
        } else {
            currX = finalX;
            currY = finalY;
            finished = true;
        }
        // True even on the call that finishes, so the caller draws the final position once.
        return true;
    }

    /**
     * Start scrolling by providing a starting point and the distance to travel.
     * The scroll will use the default value of 250 milliseconds for the
     * duration.
     *
     * @param startX
     *            Starting horizontal scroll offset in pixels.
     * @param startY
     *            Starting vertical scroll offset in pixels.
     * @param dx
     *            Horizontal distance to travel.
     * @param dy
     *            Vertical distance to travel.
     */
    public void startScroll(int startX, int startY, int dx, int dy) {
        startScroll(startX, startY, dx, dy, DEFAULT_DURATION);
    }

    /**
     * Start scrolling by providing a starting point, the distance to travel,
     * and the duration of the scroll.
     *
     * @param startX
     *            Starting horizontal scroll offset in pixels.
     * @param startY
     *            Starting vertical scroll offset in pixels.
     * @param dx
     *            Horizontal distance to travel.
     * @param dy
     *            Vertical distance to travel.
     * @param duration
     *            Duration of the scroll in milliseconds.
     */
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        mode = MODE_SCROLL;
        finished = false;
        this.duration = duration;
        startTime = AnimationUtils.currentAnimationTimeMillis();
        elapsed = 0;
        this.startX = startX;
        this.startY = startY;
        finalX = startX + dx;
        finalY = startY + dy;
        deltaX = dx;
        deltaY = dy;
        // A zero duration gives an infinite reciprocal; computeScrollOffset then takes the elapsed
        // branch and snaps to the end.
        durationReciprocal = 1.0f / (float) this.duration;
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     *
     * @param startX
     *            Starting point of the scroll (X)
     * @param startY
     *            Starting point of the scroll (Y)
     * @param velocityX
     *            Initial velocity of the fling (X) measured in pixels per
     *            second.
     * @param velocityY
     *            Initial velocity of the fling (Y) measured in pixels per
     *            second.
     * @param minX
     *            Minimum X value. The scroller will not scroll past this point.
     * @param maxX
     *            Maximum X value. The scroller will not scroll past this point.
     * @param minY
     *            Minimum Y value. The scroller will not scroll past this point.
     * @param maxY
     *            Maximum Y value. The scroller will not scroll past this point.
     * @param deceleration
     *            Deceleration of the fling.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY, float deceleration) {
        this.deceleration = deceleration;

        mode = MODE_FLING;
        finished = false;

        // The fling runs along one straight line; speed is the length of the velocity vector.
        final float velocity = (float) Math.hypot(velocityX, velocityY);

        this.velocity = velocity;
        // Time to stop is v/a seconds; for 2000 px/s and deceleration 4000 that is 500 ms.
        duration = (int) (1000.0f * velocity / this.deceleration);

        startTime = AnimationUtils.currentAnimationTimeMillis();
        elapsed = 0;
        this.startX = startX;
        this.startY = startY;

        // With zero velocity the direction is arbitrary, since total distance and duration are
        // both zero.
        directionX = (velocity == 0.0f ? 1.0f : velocityX / velocity);
        directionY = (velocity == 0.0f ? 1.0f : velocityY / velocity);

        // Stopping distance v^2/(2a); 2000 px/s at 4000 gives 500 pixels.
        final int totalDistance = (int) (velocity * velocity / (2.0f * this.deceleration));

        this.minX = minX;
        this.maxX = maxX;

        this.minY = minY;
        this.maxY = maxY;

        // The final point is clamped to the bounds, so the fling may stop before its full
        // distance.
        finalX = startX + Math.round(totalDistance * directionX);
        finalX = Math.min(finalX, this.maxX);
        finalX = Math.max(finalX, this.minX);

        finalY = startY + Math.round(totalDistance * directionY);
        finalY = Math.min(finalY, this.maxY);
        finalY = Math.max(finalY, this.minY);
    }

    /**
     * Start scrolling based on a fling gesture. The distance travelled will
     * depend on the initial velocity of the fling.
     *
     * @param startX
     *            Starting point of the scroll (X)
     * @param startY
     *            Starting point of the scroll (Y)
     * @param velocityX
     *            Initial velocity of the fling (X) measured in pixels per
     *            second.
     * @param velocityY
     *            Initial velocity of the fling (Y) measured in pixels per
     *            second.
     * @param minX
     *            Minimum X value. The scroller will not scroll past this point.
     * @param maxX
     *            Maximum X value. The scroller will not scroll past this point.
     * @param minY
     *            Minimum Y value. The scroller will not scroll past this point.
     * @param maxY
     *            Maximum Y value. The scroller will not scroll past this point.
     */
    public void fling(int startX, int startY, int velocityX, int velocityY,
            int minX, int maxX, int minY, int maxY) {
        fling(startX, startY, velocityX, velocityY, minX, maxX, minY, maxY,
                physicalCoeff);
    }

    /**
     * Curve from 0 to 1: below 1/viscousScale it is x - (1 - e^-x) on the scaled input, above it
     * an exponential approach from 1/e up to 1.
     */
    static float viscousFluid(float x) {
        x *= viscousScale;
        if (x < 1.0f) {
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            float start = 0.36787945f; // 1/e == exp(-1)
            x = 1.0f - (float) Math.exp(1.0f - x);
            x = start + x * (1.0f - start);
        }
        x *= NORMALIZE;
        return x;
    }

    /**
     * Stops the animation. Contrary to {@link #setFinished(boolean)},
     * aborting the animating cause the scroller to move to the final x and y
     * position
     *
     * @see #setFinished(boolean)
     */
    public void abortAnimation() {
        currX = finalX;
        currY = finalY;
        finished = true;
    }

    /**
     * Extend the scroll animation. This allows a running animation to scroll
     * further and longer, when used with {@link #setFinalX(int)} or
     * {@link #setFinalY(int)}.
     *
     * @param extend
     *            Additional time to scroll in milliseconds.
     * @see #setFinalX(int)
     * @see #setFinalY(int)
     */
    public void extendDuration(int extend) {
        // The new duration is counted from the scroll's start, not from now.
        duration = timePassed() + extend;
        durationReciprocal = 1.0f / duration;
        finished = false;
    }

    /**
     * Returns the time elapsed since the beginning of the scrolling.
     *
     * @return The elapsed time in milliseconds.
     */
    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - startTime);
    }

    /**
     * Sets the final position (X) for this scroller.
     *
     * @param newX
     *            The new X offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalY(int)
     */
    public void setFinalX(int newX) {
        // Only deltaX changes; the fling path ignores it and still uses direction and distance.
        finalX = newX;
        deltaX = finalX - startX;
        finished = false;
    }

    /**
     * Sets the final position (Y) for this scroller.
     *
     * @param newY
     *            The new Y offset as an absolute distance from the origin.
     * @see #extendDuration(int)
     * @see #setFinalX(int)
     */
    public void setFinalY(int newY) {
        finalY = newY;
        deltaY = finalY - startY;
        finished = false;
    }

    /**
     * Returns the deceleration used by flings that do not pass one.
     */
    public float getPhysicalCoeff() {
        return physicalCoeff;
    }

    /**
     * Changes deceleration mid-fling by restarting from the current position and current velocity.
     */
    public void setFriction(float friction) {

        // Velocity reduced by what was lost during the last computed elapsed time.
        velocity -= deceleration * elapsed / 1000.0f;
        float oldVelocity = velocity;
        deceleration *= friction;

        // A friction of zero makes deceleration zero and the duration overflow to
        // Integer.MAX_VALUE.
        duration = (int) (1000.0f * velocity / deceleration);

        startX = currX;
        startY = currY;

        int totalDistance = (int) (oldVelocity * oldVelocity / (2.0f * deceleration));

        finalX = startX + Math.round(totalDistance * directionX);
        finalX = Math.min(finalX, maxX);
        finalX = Math.max(finalX, minX);

        finalY = startY + Math.round(totalDistance * directionY);
        finalY = Math.min(finalY, maxY);
        finalY = Math.max(finalY, minY);

        // Moves the time origin to the last computed frame so the new start point and time line
        // up.
        startTime += elapsed;
    }
}
