/*
 * Lays out every child at the layout's full size and moves only the second child, the panel, by
 * its vertical translation, which follows a slide offset measured in fractions of the slide range.
 * setPanelState animates the offset with a ValueAnimator and commits the new state only when that
 * animation ends without being cancelled. A vertical drag that starts on the drag or rounded view
 * sets the offset straight from the finger and, on release, animates to the nearest of COLLAPSED,
 * EXPANDED and SEARCH. Every offset change reaches the listeners through applyOffset and every
 * state change through setState, and onLayout re-applies the current state's offset whenever no
 * animation is running.
 */
package com.Renrivo.android.slitte.qrscanner.SlidePanel;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A panel (the second child) that slides up over the main view (the first child) from the bottom, where it shows
 * its top (the collapsed height). The slide offset is 0 when collapsed and 1 when the panel covers the whole view;
 * EXPANDED stops where the sliding QR scanner's camera square is fully shown, SEARCH covers all. The drag view
 * (and the rounded view) move the panel with the finger; on release it settles in the nearest of these states.
 */
public class SlidingUpPanelLayout extends ViewGroup {

    /**
     * ANCHORED uses the same offset as EXPANDED, and COLLAPSED, DRAGGING and NONINFOCENTER all map
     * to 0; only a touch drag enters DRAGGING, because setPanelState ignores it.
     */
    public enum PanelState {
        EXPANDED,
        COLLAPSED,
        ANCHORED,
        HIDDEN,
        DRAGGING,
        SEARCH,
        NONINFOCENTER
    }

    /**
     * Both callbacks iterate over a copy of the listener list, so a listener may add another
     * listener while it is being called.
     */
    public interface PanelSlideListener {
        void onPanelSlide(View panel, float slideOffset);

        void onPanelStateChanged(View panel, PanelState previousState, PanelState newState);
    }

    private static final int COLLAPSED_HEIGHT_DP = 52;
    private static final int ANIMATION_DURATION = 300;

    /**
     * The collapsed strip in pixels; HIDDEN also moves the panel this far below its collapsed
     * position.
     */
    private final int m_panelHeight;
    /**
     * How far a handle touch must move vertically before it becomes a drag.
     */
    private final int m_touchSlop;
    private final List<PanelSlideListener> m_listeners = new ArrayList<>();
    private PanelState m_panelState = PanelState.COLLAPSED;
    /**
     * The last offset applied: 0 when collapsed, 1 when the panel's top is at the layout's top,
     * and negative only for HIDDEN.
     */
    private float m_slideOffset;
    private View m_dragView;
    private View m_roundedView;
    /**
     * The single state animation; it is cancelled before a new one starts or a drag begins.
     */
    private ValueAnimator m_animator;
    /**
     * The touch Y and the offset at ACTION_DOWN; the drag offset is computed from both, so the
     * panel follows the finger from wherever it was.
     */
    private float m_downY;
    private float m_downOffset;
    /**
     * Set once a handle touch passes the slop and cleared on up or cancel; onTouchEvent handles
     * nothing while it is unset.
     */
    private boolean m_dragging;
    private boolean m_touchOnHandle;

    public SlidingUpPanelLayout(Context context) {
        this(context, null);
    }

    public SlidingUpPanelLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        // At density 3, for example, this gives 156 px; the cast drops any fraction.
        m_panelHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, COLLAPSED_HEIGHT_DP, getResources().getDisplayMetrics());
        m_touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPanelSlideListener(PanelSlideListener listener) {
        m_listeners.add(listener);
    }

    public void setDragView(View dragView) {
        m_dragView = dragView;
    }

    public void setRoundedView(View roundedView) {
        m_roundedView = roundedView;
    }

    public float getCurrentSlideOffset() {
        return m_slideOffset;
    }

    public PanelState getPanelState() {
        return m_panelState;
    }

    /**
     * A tap on the handle: a collapsed panel expands, an expanded one collapses.
     */
    public void handleClick() {
        // NONINFOCENTER and HIDDEN expand as well; EXPANDED, ANCHORED, SEARCH and DRAGGING all
        // collapse.
        setPanelState(m_panelState == PanelState.COLLAPSED || m_panelState == PanelState.NONINFOCENTER || m_panelState == PanelState.HIDDEN
                ? PanelState.EXPANDED : PanelState.COLLAPSED);
    }

    public void setPanelState(final PanelState state) {
        if (state == null || state == PanelState.DRAGGING) {
            return;
        }
        // Cancelling flags the old animation, so its end callback cannot overwrite the state with
        // its own target.
        if (m_animator != null) {
            m_animator.cancel();
        }
        // Before the first layout there is no height to animate over, so the offset and state are
        // set at once; onLayout later replaces the offset with the value the real height gives.
        if (getHeight() == 0) {
            m_slideOffset = offsetOf(state);
            setState(state);
            return;
        }
        // The animation starts from the current offset, so after a drag the panel continues from
        // where the finger let go.
        m_animator = ValueAnimator.ofFloat(m_slideOffset, offsetOf(state));
        m_animator.setDuration(ANIMATION_DURATION);
        m_animator.addUpdateListener(animation -> applyOffset((float) animation.getAnimatedValue()));
        m_animator.addListener(new android.animation.AnimatorListenerAdapter() {
            // The animator calls onAnimationEnd after onAnimationCancel as well, so this flag is
            // what stops a cancelled animation from committing its state.
            private boolean m_cancelled;

            @Override
            public void onAnimationCancel(android.animation.Animator animation) {
                m_cancelled = true;
            }

            @Override
            public void onAnimationEnd(android.animation.Animator animation) {
                if (!m_cancelled) {
                    // Until this point getPanelState still reports the earlier state, for example
                    // DRAGGING while a released drag settles.
                    setState(state);
                }
            }
        });
        m_animator.start();
    }

    private float getSlideRange() {
        // The pixels the panel's top travels between offset 0 and offset 1, at least 1 so the
        // divisions never divide by zero; a height of 2000 with a 156 px strip gives 1844.
        return Math.max(1, getHeight() - m_panelHeight);
    }

    private float offsetOf(PanelState state) {
        switch (state) {
            case EXPANDED:
            case ANCHORED:
                return getExpandedOffset();
            case SEARCH:
                return 1f;
            case HIDDEN:
                // This puts the panel's top at the bottom edge: -156 / 1844 is about -0.085, and
                // the translation becomes 2000 - 156 + 156 = 2000.
                return -m_panelHeight / getSlideRange();
            default:
                return 0f;
        }
    }

    /**
     * @return the offset at which the panel shows the camera square (as wide as the view) below its handle
     */
    private float getExpandedOffset() {
        if (getHeight() == 0) {
            return 0.5f;
        }
        // The status bar height is read from the platform's dimension resource by name and taken
        // as 0 if that resource is not found.
        int statusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        int statusBar = statusBarId > 0 ? getResources().getDimensionPixelSize(statusBarId) : 0;
        // Makes the panel's visible height equal to width plus strip plus status bar. A width of
        // 1080 and a status bar of 72 give 1308 / 1844, about 0.709; on a view too short for that,
        // the offset is capped at 1.
        return Math.min(1f, (getWidth() + m_panelHeight + statusBar) / getSlideRange());
    }

    private void setState(PanelState state) {
        PanelState previous = m_panelState;
        m_panelState = state;
        if (previous != state) {
            for (PanelSlideListener listener : new ArrayList<>(m_listeners)) {
                listener.onPanelStateChanged(getPanel(), previous, state);
            }
        }
    }

    private View getPanel() {
        return getChildCount() > 1 ? getChildAt(1) : null;
    }

    /**
     * Moves the panel to the offset; the listeners hear of it when the offset changed (not on a layout pass alone,
     * as they change the panel's layout themselves).
     */
    private void applyOffset(float offset) {
        // The comparison is made before storing, so a layout pass that re-applies the same offset
        // notifies nobody.
        boolean changed = offset != m_slideOffset;
        m_slideOffset = offset;
        View panel = getPanel();
        // With no second child the offset is still stored, but nothing moves and no listener is
        // called.
        if (panel == null) {
            return;
        }
        // At offset 0 the translation is height minus strip, so only the strip shows; at offset 1
        // it is 0; values in between move the panel linearly.
        panel.setTranslationY(getHeight() - m_panelHeight - offset * getSlideRange());
        if (changed) {
            for (PanelSlideListener listener : new ArrayList<>(m_listeners)) {
                listener.onPanelSlide(panel, offset);
            }
        }
    }

    // region touch

    private boolean isOnHandle(MotionEvent event) {
        for (View handle : new View[]{m_dragView, m_roundedView}) {
            if (handle != null && handle.isShown()) {
                Rect rect = new Rect();
                handle.getGlobalVisibleRect(rect);
                int[] location = new int[2];
                // The touch point is relative to this layout, so the layout's position in the
                // window is added before comparing it with the handle's visible rect.
                getLocationInWindow(location);
                if (rect.contains((int) event.getX() + location[0], (int) event.getY() + location[1])) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down is never intercepted, so children still receive taps; whether the touch
                // began on a handle is decided here and kept for the moves that follow.
                m_touchOnHandle = isOnHandle(event);
                m_downY = event.getY();
                m_downOffset = m_slideOffset;
                m_dragging = false;
                return false;
            case MotionEvent.ACTION_MOVE:
                // Only vertical travel counts, so a sideways swipe on the handle never starts a
                // drag.
                if (m_touchOnHandle && Math.abs(event.getY() - m_downY) > m_touchSlop) {
                    m_dragging = true;
                    if (m_animator != null) {
                        m_animator.cancel();
                    }
                    setState(PanelState.DRAGGING);
                    // Returning true takes the rest of the gesture away from the children and
                    // routes it to onTouchEvent.
                    return true;
                }
                return false;
            default:
                return false;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!m_dragging) {
            return false;
        }
        // Moving the finger up raises the offset: from 0 with a range of 1844, 922 px upward gives
        // 0.5. The clamp keeps a drag out of the HIDDEN range and no higher than 1.
        float offset = Math.max(0f, Math.min(1f, m_downOffset + (m_downY - event.getY()) / getSlideRange()));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                applyOffset(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                m_dragging = false;
                // The strict comparison keeps the earlier candidate on a tie. With EXPANDED at
                // 0.709, a release at 0.4 settles on EXPANDED (0.309 against 0.4 and 0.6), and a
                // release at 0.86 settles on SEARCH (0.14 against 0.151).
                PanelState nearest = PanelState.COLLAPSED;
                for (PanelState state : new PanelState[]{PanelState.EXPANDED, PanelState.SEARCH}) {
                    if (Math.abs(offsetOf(state) - offset) < Math.abs(offsetOf(nearest) - offset)) {
                        nearest = state;
                    }
                }
                setPanelState(nearest);
                return true;
            default:
                return true;
        }
    }

    // endregion

    // region layout

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The given sizes are used whatever the spec mode, and every child is measured to exactly
        // that size.
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(0, 0, r - l, b - t);
        }
        // A running animation keeps control. During a drag the finger's offset is kept; otherwise
        // the state's offset is recomputed, which also corrects offsets set at height 0 and
        // EXPANDED after a size change.
        if (m_animator == null || !m_animator.isRunning()) {
            applyOffset(m_dragging || m_panelState == PanelState.DRAGGING ? m_slideOffset : offsetOf(m_panelState));
        }
    }

    @Override
    protected ViewGroup.LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
    }

    @Override
    public ViewGroup.LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams params) {
        return new LayoutParams(params);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams params) {
        return params instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        public LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }
    }

    // endregion
}
