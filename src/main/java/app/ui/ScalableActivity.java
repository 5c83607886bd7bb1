/*
 * Activity base that lets a pinch resize content and turns long, fast flings into swipe callbacks.
 * onCreate loads one scale per orientation from keys suffixed with the activity's local class
 * name, falling back to the global scale_portrait and scale_landscape values, and writes it back.
 * Each pinch step multiplies the current orientation's scale, clamps it, saves it and calls
 * onScaleChanged. dispatchTouchEvent passes each touch to the fling detector first and to the
 * pinch detector only if no fling was handled. While a context menu is open, both gestures are
 * ignored.
 */
package app.ui;

import static app.prefs.util.StringUtils.newBuilder;

import android.content.res.Configuration;
import android.graphics.Point;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.TextView;

import app.ui.theme.TypefaceDialogFactory;

import com.lorronia.bxla.AppVariables;

public class ScalableActivity extends BasePrefsActivity {
    public ScaleGestureDetector scaleDetector;
    public GestureDetector gestureDetector;

    /**
     * Parsed from preferences without clamping, so a stored value outside 0.5..2.5 is used until
     * the first pinch clamps it.
     */
    public float portraitScale;
    public float landscapeScale;
    public int menuTop;
    public int sideWidth;
    public int bottomBound;
    /**
     * Set by onCreateContextMenu and cleared by onContextMenuClosed; both gesture listeners return
     * early while it is true.
     */
    public boolean contextMenuShown = false;
    public Point screenSize = new Point();

    /**
     * Any orientation other than portrait is saved as landscape. The value is not clamped here,
     * since ScaleListener clamps before calling.
     */
    public static void applyScale(ScalableActivity activity, float rawScale) {
        String prefKey;
        float scale;
        Configuration configuration = activity.getApplicationContext().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            activity.portraitScale = rawScale;
            prefKey = newBuilder("scale_portrait_").append(activity.getLocalClassName()).toString();
            scale = activity.portraitScale;
        } else {
            activity.landscapeScale = rawScale;
            prefKey = newBuilder("scale_landscape_").append(activity.getLocalClassName()).toString();
            scale = activity.landscapeScale;
        }
        // Whole numbers are saved without a fraction, e.g. 2.0 is stored as "2", and 1.5 as "1.5".
        String value = activity.formatScale(scale);
        activity.writeString(prefKey, value);
    }

    /**
     * Reports a fling along its dominant axis, passing the point where it started.
     */
    public class FlingListener extends GestureDetector.SimpleOnGestureListener {
        /**
         * Distance is in pixels and velocity in pixels per second, as GestureDetector reports
         * them.
         */
        private static final int SWIPE_THRESHOLD = 200;
        private static final int SWIPE_VELOCITY_THRESHOLD = 500;

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            boolean handled = false;
            if (contextMenuShown) {
                return handled;
            }
            try {
                float diffY = e2.getY() - e1.getY();
                float diffX = e2.getX() - e1.getX();
                // Equal distances fall to the vertical branch. E.g. diffX -300, diffY 50 and
                // velocityX -800 pass both checks and call onSwipeLeft, but diffX 150 fails the
                // distance check and nothing is handled.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if ((Math.abs(diffX) > SWIPE_THRESHOLD) && (Math.abs(velocityX) > SWIPE_VELOCITY_THRESHOLD)) {
                        if (diffX > 0) {
                            onSwipeRight(e1.getX(), e1.getY());
                        } else {
                            onSwipeLeft(e1.getX(), e1.getY());
                        }
                        handled = true;
                    }
                } else {
                    if ((Math.abs(diffY) > SWIPE_THRESHOLD) && (Math.abs(velocityY) > SWIPE_VELOCITY_THRESHOLD)) {
                        if (diffY > 0) {
                            onSwipeDown(e1.getX(), e1.getY());
                        } else {
                            onSwipeUp(e1.getX(), e1.getY());
                        }
                        handled = true;
                    }
                }
            } catch (Exception e) {
                // An exception from a callback, including the one a base swipe method throws, ends
                // up here with handled still false, because it is set only after the callback
                // returns.
                e.printStackTrace();
            }
            return handled;
        }
    }

    public class ScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

        @Override
        public boolean onScale(ScaleGestureDetector detector) {
            float scaleFactor;
            // Returning true consumes the pinch without changing the scale.
            if (contextMenuShown) {
                return true;
            }
            try {
                // The current scale times the factor is clamped to 0.5..2.5, e.g. 2.0 times 1.5
                // becomes 2.5 and 0.6 times 0.5 becomes 0.5.
                float currentScale = getApplicationContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT ? portraitScale : landscapeScale;
                scaleFactor = Math.max(0.5f, Math.min(currentScale * detector.getScaleFactor(), 2.5f));
                // applyScale updates the field before onScaleChanged, so the hook reads the new
                // value.
                applyScale(ScalableActivity.this, scaleFactor);
                onScaleChanged();
                // True tells the detector the event was handled, so the next factor is measured
                // from this event.
                return true;
            } catch (Exception exception) {
                exception.printStackTrace();
                return true;
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        float minScale;
        float maxScale;
        super.onCreate(savedInstanceState);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        // getIdentifier returns 0 when the resource is missing, so the status bar height then
        // stays 0.
        int statusBarHeightId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBarHeight = 0;
        if (statusBarHeightId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(statusBarHeightId);
        }
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        screenSize.set(displayMetrics.widthPixels, displayMetrics.heightPixels);
        TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 100.0f, getResources().getDisplayMetrics());
        // The status bar height is counted twice. E.g. a 1080x1920 screen with a 60 px bar gives
        // topOffset 120, height 1800, footerHeight 180, menuHalfHeight 270, menuTop 390, sideWidth
        // 216 and bottomBound 1740, with integer division truncating.
        int topOffset = 0 + statusBarHeight + statusBarHeight;
        int height = screenSize.y - topOffset;
        int width = screenSize.x;
        int footerHeight = (height * 10) / 100;
        int menuHalfHeight = (height * 15) / 100;
        menuTop = topOffset + menuHalfHeight;
        sideWidth = 0 + (((width + 0) * 20) / 100);
        bottomBound = screenSize.y - footerHeight;
        scaleDetector = new ScaleGestureDetector(getBaseContext(), new ScaleListener());
        gestureDetector = new GestureDetector(getBaseContext(), new FlingListener());
        try {
            String scalePortraitKey = newBuilder("scale_portrait_").append(getLocalClassName()).toString();
            // Reads the per-class key first, then the global scale_portrait, then "1". An
            // unparsable value falls back to 1.
            minScale = Float.parseFloat(readString(scalePortraitKey, prefs != null ? prefs.getString("scale_portrait", "1") : "1"));
        } catch (NumberFormatException nfe) {
            minScale = 1.0f;
        }
        portraitScale = minScale;
        String portraitValue = formatScale(portraitScale);
        // Once it is written, the per-class key always exists, so later changes to the global
        // value no longer reach this activity.
        writeString(newBuilder("scale_portrait_").append(getLocalClassName()).toString(), portraitValue);
        try {
            String scaleLandscapeKey = newBuilder("scale_landscape_").append(getLocalClassName()).toString();
            // Same fallback chain as portrait, using the landscape keys.
            maxScale = Float.parseFloat(readString(scaleLandscapeKey, prefs != null ? prefs.getString("scale_landscape", "1") : "1"));
        } catch (NumberFormatException nfe2) {
            maxScale = 1.0f;
        }
        landscapeScale = maxScale;
        String landscapeValue = formatScale(landscapeScale);
        writeString(newBuilder("scale_landscape_").append(getLocalClassName()).toString(), landscapeValue);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        boolean gestureHandled = gestureDetector != null && gestureDetector.onTouchEvent(event);
        // The pinch detector is skipped when the fling detector handled the event.
        boolean scaleHandled = scaleDetector != null && !gestureHandled && scaleDetector.onTouchEvent(event);
        // Always forwards to the normal dispatch so views still get the event, but its result is
        // ignored. True is returned only if a gesture detector consumed the event.
        super.dispatchTouchEvent(event);
        if (gestureHandled || scaleHandled) {
            return true;
        }
        return false;
    }

    /**
     * The orientation scale is capped at minScale and then raised to at least maxScale, and a zero
     * skips either step. E.g. scale 2.0 with minScale 1.5 and maxScale 0.8 gives 1.5, and scale
     * 0.5 gives 0.8. The result multiplies the dimension's pixel size.
     */
    public final void scaleTextSize(TextView view, int dimenResId, float minScale, float maxScale) {
        float appliedScale;
        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            appliedScale = portraitScale;
        } else {
            appliedScale = landscapeScale;
        }
        if ((appliedScale > minScale) && (minScale != 0)) {
            appliedScale = minScale;
        }
        if (!(appliedScale < maxScale) || maxScale == 0) {
            maxScale = appliedScale;
        }
        // getDimensionPixelSize rounds the dimension to whole pixels before scaling.
        float basePx = getApplicationContext().getResources().getDimensionPixelSize(dimenResId);
        view.setTextSize(TypedValue.COMPLEX_UNIT_PX, maxScale * basePx);
    }

    /**
     * Bounds the scale as scaleTextSize does, then sets the view's minimum width.
     */
    public final void scaleMinWidth(TextView view, int dimenResId, float minScale, float maxScale) {
        float appliedScale;
        Configuration configuration = getApplicationContext().getResources().getConfiguration();
        if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            appliedScale = portraitScale;
        } else {
            appliedScale = landscapeScale;
        }
        if ((appliedScale > minScale) && (minScale != 0)) {
            appliedScale = minScale;
        }
        if (!(appliedScale < maxScale) || maxScale == 0) {
            maxScale = appliedScale;
        }
        // Uses the unrounded dimension. A PX conversion leaves the value unchanged, and the int
        // cast truncates, e.g. 100.6 becomes 100.
        int widthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX,
                getApplicationContext().getResources().getDimension(dimenResId) * maxScale,
                getApplicationContext().getResources().getDisplayMetrics());
        view.setMinimumWidth(widthPx);
    }

    public final String formatScale(float value) {
        // %s formats a Float through Float.toString, so the text uses '.' in any locale and parses
        // back with Float.parseFloat.
        return (value == (int) value) ? Integer.toString((int) value) : String.format("%s", value);
    }

    /**
     * Hook run after each pinch step has saved the new scale. The base version does nothing.
     */
    public void onScaleChanged() {
    }

    /**
     * Each swipe hook receives the start point of the fling. The base versions throw, so a
     * direction a subclass does not override is reported unhandled by FlingListener.
     */
    public void onSwipeRight(float x, float y) {
        throw null;
    }

    public void onSwipeLeft(float x, float y) {
        throw null;
    }

    public void onSwipeDown(float x, float y) {
        throw null;
    }

    public void onSwipeUp(float x, float y) {
        throw null;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
        LayoutInflater inflater;
        if (AppVariables.typeface != null) {
            inflater = getLayoutInflater();
            // LayoutInflater accepts a factory only once and throws if one is already set, so an
            // existing factory is kept.
            if (inflater.getFactory() == null) {
                inflater.setFactory(new TypefaceDialogFactory());
            }
        }
        super.onCreateContextMenu(menu, view, menuInfo);
        // Set after the menu is built, so gestures are blocked from then until
        // onContextMenuClosed.
        contextMenuShown = true;
    }

    @Override
    public void onContextMenuClosed(Menu menu) {
        super.onContextMenuClosed(menu);
        contextMenuShown = false;
    }
}
