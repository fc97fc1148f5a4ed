/*
 * Lets native code switch on a hidden developer gesture: a touch listener goes on the game's view,
 * and five quick multi-finger taps notify native code. enable stores an optional view and asks
 * native code to turn the mode on; _initializeFromJNI receives a callback handle, finds the view
 * on the UI thread and installs GestureDetectorMulti. The detector classifies each finished touch
 * as a tap or a swipe and keeps a timed history of them. The callback and the detector are static
 * and shared, so a second initialization reuses the same detector and its history.
 */
package com.bradero.ghsdk;

import android.app.Activity;
import android.opengl.GLSurfaceView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Deque;
import java.util.List;

class DevMode
{
    /**
     * Handle from native code, passed back unchanged through DevModeOnGestureRecognized; zero
     * until _initializeFromJNI runs.
     */
    static long               _callback;
    private static View       _mainView;
    static        GestureDetectorMulti _gestureDetector    = null;

    /**
     * Reached only from native code, hence the suppressed unused warning; Util.getMainActivity
     * must already have been set by BradeRoSdk.sdkInitialize, or the runOnUiThread call fails on
     * null.
     */
    @SuppressWarnings("unused")
    private static void _initializeFromJNI (long callback)
    {
        _callback = callback;

		final Activity appctx = Util.getMainActivity();
		// Searching the view hierarchy and changing listeners touch views, so this work runs on
		// the UI thread.
		appctx.runOnUiThread (new Runnable()
        {
            @Override
            public void run()
            {
                // Check if we already have a view.
                View glview = _mainView;

                if (glview == null)
                {
                    // Iterate in view hierarchy to get the first GLSurfaceView found.
                    View start = appctx.getWindow().getDecorView().getRootView();

                    // Depth-first walk with an explicit stack; GLSurfaceView is not a ViewGroup,
                    // so it is reached by the else branch and stops the loop.
                    final Deque<View> stack = new ArrayDeque<>();
                    stack.push (start);

                    while (!stack.isEmpty() && glview == null)
                    {
                        start = stack.pop();

                        if (start instanceof ViewGroup)
                        {
                            ViewGroup group = (ViewGroup)start;
                            for (int i = 0; i < group.getChildCount(); ++i)
                            {
                                View v = group.getChildAt (i);
                                stack.push (v);
                            }
                        }
                        else if (start instanceof GLSurfaceView)
                        {
                            glview = start;
                        }
                    }
                }

                // Associate the gesture listener.
                if (glview != null)
                {
                    // Created once and kept, so re-initializing keeps the existing detector and
                    // its gesture history.
                    if (_gestureDetector == null)
                        _gestureDetector = new GestureDetectorMulti();

                    // Replaces any touch listener the view already had.
                    glview.setOnTouchListener (new View.OnTouchListener()
                    {
                        @Override
                        public boolean onTouch (View v, MotionEvent event)
                        {
                            return _gestureDetector.onTouchEvent (event);
                        }
                    });
                }

                // Turns on remote debugging for every WebView in the app, whether or not a view
                // was found.
                WebView.setWebContentsDebuggingEnabled (true);
            }
        });
    }

    public static void    enable (View v)
    {
        // Assigned before the native call, so any later _initializeFromJNI uses this view instead
        // of searching the hierarchy.
        _mainView = v;
        BradeRoSdkLib.DevModeEnable();

    }
    // Subclasses.
    static class GestureDetectorMulti
    {
        /**
         * Result for one completed touch; only kSingleTapMulti appears in the sequence that
         * triggers the callback.
         */
        public enum GestureType
        {
            kUnknown (-1),
            kDoubleTap (0),
            kSwipeLeft (1),
            kSwipeRight (2),
            kSwipeUp (3),
            kSwipeDown (4),
            kSingleTap (5),
            kSingleTapMulti (6),
            kDoubleTapMulti (7);

            GestureType (int i)
            {
                _type = i;
            }

            private int _type;
        }

        // Methods.
        private        boolean      _addHistory (GestureType gesture)
        {
            // The timestamp is refreshed on every gesture, so a gap of 600 ms or more since the
            // previous gesture clears the history before this one is added.
            if (!_isActionOnTime())
                _resetHistory();

            _gestureHistory.add (gesture);

            return _gestureDetected();
        }

        /**
         * Classifies by the straight line from first to last point, not the path. Example: dx =
         * -150, dy = 40 gives ratio 0.27, so horizontal, and dx is beyond -100, so kSwipeLeft; dx
         * = -80 would give kUnknown. A diagonal whose two distances are within a factor of two
         * gives kUnknown.
         */
        private static GestureType  _evaluateSwipe (MotionEvent first, MotionEvent last)
        {
            float dx    = last.getX() - first.getX();
            float dy    = last.getY() - first.getY();
            float dxAbs = Math.abs (dx);
            float dyAbs = Math.abs (dy);
            // A zero dx makes ratio infinite but dxAbs / dyAbs zero, so a purely vertical swipe
            // still passes the test below; with both zero every comparison is false and the result
            // is kUnknown.
            float ratio = dyAbs / dxAbs;

            if (ratio < 0.5 || dxAbs / dyAbs < 0.5)
            {
                if (dxAbs > dyAbs)
                {
                    // Horizontal swipe.
                    if (dx < -_minSwipeDistance)
                        return GestureType.kSwipeLeft;
                    else if (dx > _minSwipeDistance)
                        return GestureType.kSwipeRight;
                }
                else if (dyAbs > dxAbs)
                {
                    // Vertical swipe.
                    if (dy < -_minSwipeDistance)
                        return GestureType.kSwipeUp;
                    else if (dy > _minSwipeDistance)
                        return GestureType.kSwipeDown;
                }
            }

            return GestureType.kUnknown;
        }

        private boolean         _gestureDetected()
        {
            // Only the latest entries are compared with the five-entry reference; history is not
            // cleared on a match, so a sixth quick multi-finger tap matches again.
            if (_gestureHistory.size() < _gestureRef.size())
                return false;

            List<GestureType> subHist = _gestureHistory.subList (_gestureHistory.size() - _gestureRef.size(), _gestureHistory.size());
            boolean res = subHist.equals (_gestureRef);
            if (res)
            {
                BradeRoSdkLib.DevModeOnGestureRecognized (_callback);
            }

            return res;
        }

        private boolean _isActionOnTime()
        {
            // Converted from nanoseconds to milliseconds; only differences between readings are
            // meaningful.
            long now = System.nanoTime() / 1000000;
            boolean res = now - _lastTimeMs < _timeBetweenActionsMs;

            _lastTimeMs = now;

            return res;
        }

        private void _resetHistory()
        {
            _gestureHistory.clear();
        }

        public boolean onTouchEvent (MotionEvent event)
        {
            final int action_masked = event.getActionMasked();

            // A new touch sequence starts here: copies of the down event become the origin and
            // previous point, and distance and peak pointer count are reset.
            if (action_masked == MotionEvent.ACTION_DOWN)
            {
                _firstEvent = MotionEvent.obtain (event);
                _lastEvent = MotionEvent.obtain (event);
                _activePointerId = event.getPointerId (0);
                _totalDist = 0;
                _pointerCount = 0;
            }

            // Keeps the most fingers seen at once during the sequence, which decides single versus
            // multi tap on release.
            _pointerCount = Math.max (_pointerCount, event.getPointerCount());

            switch (action_masked)
            {
                case MotionEvent.ACTION_MOVE:
                {
                    int pi = event.findPointerIndex (_activePointerId);
                    if (pi >= 0)
                    {
                        // Path length adds the pixel distance between consecutive events using
                        // pointer index 0; the active pointer index only checks that this pointer
                        // is still down.
                        double dx = event.getX() - _lastEvent.getX();
                        double dy = event.getY() - _lastEvent.getY();
                        _totalDist += Math.sqrt (dx * dx + dy * dy);
                    }
                    break;
                }

                case MotionEvent.ACTION_UP:
                {
                    GestureType gesture = GestureType.kUnknown;

                    // Under 50 pixels of total travel counts as a tap. Example: two fingers lifted
                    // after 20 pixels of movement give kSingleTapMulti, while 120 pixels goes to
                    // swipe evaluation.
                    if (_totalDist < 50.0) // Tap.
                    {
                        if (_pointerCount == 1)
                            gesture = GestureType.kSingleTap;
                        else
                            gesture = GestureType.kSingleTapMulti;
                    }
                    else   // Swipe.
                    {
                        gesture = _evaluateSwipe (_firstEvent, event);
                    }

                    _addHistory (gesture);
                    break;
                }
            }

            _lastEvent = MotionEvent.obtain (event);

            // Returning false leaves the event unconsumed, so the view's own touch handling still
            // runs.
            return false;
        }

        private List<GestureType>   _gestureHistory      = new ArrayList<GestureType>();

        private List<GestureType>   _gestureRef          = Arrays.asList (GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti,
                GestureType.kSingleTapMulti);
        private MotionEvent         _firstEvent;
        private MotionEvent         _lastEvent;
        private long                _lastTimeMs;

        private int                 _activePointerId;
        private double              _totalDist;
        private int                 _pointerCount;

        /**
         * Milliseconds allowed between gestures; _minSwipeDistance below is in pixels.
         */
        private static long         _timeBetweenActionsMs = 600; // Max delay between two consecutive gestures.
        private static long         _minSwipeDistance = 100;
    }
}
