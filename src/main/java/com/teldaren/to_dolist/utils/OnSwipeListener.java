/*
 * Turns a fling into one of four directions. onFling measures the angle from the first to the last
 * touch point and passes the matching Direction to onSwipe. The default onSwipe returns false, so
 * subclasses override it to act and report whether the fling was handled.
 */
package com.teldaren.to_dolist.utils;

import android.view.GestureDetector;
import android.view.MotionEvent;

public class OnSwipeListener extends GestureDetector.SimpleOnGestureListener
{
    public double getAngle(float x1, float y1, float x2, float y2)
    {
        // Screen y grows downward, so y1 - y2 makes upward movement positive; the result lies in
        // [0, 360). Example: a pure rightward move gives atan2(0, dx) = 0, rad = PI, 180 + 180 =
        // 360, and 360 % 360 = 0.
        double rad = Math.atan2(y1 - y2, x2 - x1) + Math.PI;
        double angle = (rad * 180 / Math.PI + 180) % 360;
        // rad(PI to -PI) to deg to angle(0-360)

        return angle;
    }
    // angle(degree) : ⬆️90 ➡️0 ⬇️270 ⬅️180

    public Direction getDirection(float x1, float y1, float x2, float y2)
    {
        double angle = getAngle(x1, y1, x2, y2);

        return Direction.get(angle);
    }

    @Override public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
    {
        return onSwipe(getDirection(e1.getX(), e1.getY(), e2.getX(), e2.getY()));
    }

    public boolean onSwipe(Direction direction)
    {
        return false;
    }

    public enum Direction
    {
        up, down, left, right;

        public static boolean isInRange(double angle, float startAngle, float endAngle)
        {
            return angle >= startAngle && angle < endAngle;
        }

        public static Direction get(double angle)
        {
            // Each sector is 90 degrees wide and half-open at its upper end; the right sector
            // wraps across 0, and anything in [135, 225) falls through to left.
            if (isInRange(angle, 45, 135))
                return Direction.up;
            else if (isInRange(angle, 0, 45) || isInRange(angle, 315, 360))
                return Direction.right;
            else if (isInRange(angle, 225, 315))
                return Direction.down;
            else
                return Direction.left;
        }
    }
}
