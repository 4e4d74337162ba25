/*
 * Shows a movable rectangle over its parent area that the user resizes by dragging its four corner
 * handles, for picking a region whose corners callers read back with getSelectionCorners. The view
 * starts hidden; activate shows it and posts a reset that places the rectangle once the view has a
 * size, and deactivate hides it and clears the drag and inverted state. Touch events pick a handle
 * on down, move only that corner on move, and release it on up or cancel. Every change is followed
 * by enforcing a minimum size and then shifting the rectangle back inside the view.
 */
package custom_views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class BulkSelectionOverlayView extends View {

    /**
     * Handle codes stored in activeHandle; HANDLE_NONE means no corner is being dragged, so move
     * events are ignored.
     */
    private static final int HANDLE_NONE = 0;
    private static final int HANDLE_TOP_LEFT = 1;
    private static final int HANDLE_TOP_RIGHT = 2;
    private static final int HANDLE_BOTTOM_LEFT = 3;
    private static final int HANDLE_BOTTOM_RIGHT = 4;

    /**
     * Selection in view pixel coordinates, shared by drawing, hit testing and getSelectionCorners.
     */
    private final RectF selectionRect = new RectF();
    private final Paint strokePaint;
    private final Paint fillPaint;
    private final Paint handlePaint;

    private final float strokeWidthPx;
    private final float handleRadiusPx;
    private final float handleTouchRadiusPx;
    /**
     * Minimum width and height the selection may shrink to, kept by both clamping while dragging
     * and ensureMinRectSize.
     */
    private final float minRectSizePx;

    private boolean selectionActive;
    private boolean inverted;
    private int activeHandle = HANDLE_NONE;

    public BulkSelectionOverlayView(Context context) {
        this(context, null);
    }

    public BulkSelectionOverlayView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BulkSelectionOverlayView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        int selectionColor = Color.parseColor("#339CFF");
        strokeWidthPx = dpToPx(2f);
        handleRadiusPx = dpToPx(8f);
        handleTouchRadiusPx = dpToPx(24f);
        minRectSizePx = dpToPx(96f);

        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        strokePaint.setStrokeWidth(strokeWidthPx);
        strokePaint.setColor(selectionColor);

        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        // Translucent fill (alpha 64 of 255) so content under the selection stays visible.
        fillPaint.setColor(Color.argb(64, 51, 156, 255));

        handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        handlePaint.setStyle(Paint.Style.FILL);
        handlePaint.setColor(selectionColor);

        // Hidden until activate, so the overlay takes no touches before a selection starts.
        setVisibility(GONE);
    }

    public void activate() {
        selectionActive = true;
        inverted = false;
        setVisibility(VISIBLE);
        // Posted because a view that was GONE may still have zero width and height here;
        // resetSelectionRect returns early on a zero size, and onSizeChanged retries once a real
        // size arrives.
        post(this::resetSelectionRect);
    }

    public void deactivate() {
        selectionActive = false;
        inverted = false;
        activeHandle = HANDLE_NONE;
        setVisibility(GONE);
        invalidate();
    }

    public boolean isSelectionActive() {
        return selectionActive;
    }

    public boolean isInverted() {
        return inverted;
    }

    public void setInverted(boolean inverted) {
        this.inverted = inverted;
        invalidate();
    }

    /**
     * Corners run clockwise from top-left (top-left, top-right, bottom-right, bottom-left),
     * rounded to whole pixels in this view's coordinates.
     */
    public List<Point> getSelectionCorners() {
        List<Point> corners = new ArrayList<>(4);
        corners.add(new Point(Math.round(selectionRect.left), Math.round(selectionRect.top)));
        corners.add(new Point(Math.round(selectionRect.right), Math.round(selectionRect.top)));
        corners.add(new Point(Math.round(selectionRect.right), Math.round(selectionRect.bottom)));
        corners.add(new Point(Math.round(selectionRect.left), Math.round(selectionRect.bottom)));
        return corners;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (!selectionActive) {
            return;
        }

        // Inverted mode shades the area outside the selection as four bands that do not overlap:
        // full-width strips above and below, then left and right strips only between top and
        // bottom, so no pixel is filled twice and darkened.
        if (inverted) {
            canvas.drawRect(0, 0, getWidth(), selectionRect.top, fillPaint);
            canvas.drawRect(0, selectionRect.bottom, getWidth(), getHeight(), fillPaint);
            canvas.drawRect(0, selectionRect.top, selectionRect.left, selectionRect.bottom, fillPaint);
            canvas.drawRect(selectionRect.right, selectionRect.top, getWidth(), selectionRect.bottom, fillPaint);
        } else {
            canvas.drawRect(selectionRect, fillPaint);
        }

        canvas.drawRect(selectionRect, strokePaint);

        // Handles are drawn last so they sit on top of the stroke.
        canvas.drawCircle(selectionRect.left, selectionRect.top, handleRadiusPx, handlePaint);
        canvas.drawCircle(selectionRect.right, selectionRect.top, handleRadiusPx, handlePaint);
        canvas.drawCircle(selectionRect.left, selectionRect.bottom, handleRadiusPx, handlePaint);
        canvas.drawCircle(selectionRect.right, selectionRect.bottom, handleRadiusPx, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!selectionActive) {
            return false;
        }

        float x = event.getX();
        float y = event.getY();

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Down is consumed even when no handle is hit, so while active this view takes the
                // whole gesture and views beneath it get none of it.
                activeHandle = findHandle(x, y);
                return true;

            case MotionEvent.ACTION_MOVE:
                if (activeHandle != HANDLE_NONE) {
                    updateSelectionRect(x, y);
                    invalidate();
                }
                return true;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                activeHandle = HANDLE_NONE;
                return true;

            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Any size change while active discards the user's adjustments and re-centres the default
        // selection.
        if (selectionActive && (selectionRect.isEmpty() || oldw != w || oldh != h)) {
            resetSelectionRect();
        }
    }

    private void resetSelectionRect() {
        int width = getWidth();
        int height = getHeight();
        if (width <= 0 || height <= 0) {
            return;
        }

        // Default rectangle is inset 15% each side horizontally and 18% vertically; for a 1000 x
        // 2000 view that gives (150, 360, 850, 1640).
        float horizontalInset = width * 0.15f;
        float verticalInset = height * 0.18f;
        selectionRect.set(
                horizontalInset,
                verticalInset,
                width - horizontalInset,
                height - verticalInset
        );

        ensureMinRectSize();
        constrainToBounds();
        invalidate();
    }

    private int findHandle(float x, float y) {
        // Corners are tested in this order, so if touch zones overlap the earlier corner wins.
        if (isNear(x, y, selectionRect.left, selectionRect.top)) {
            return HANDLE_TOP_LEFT;
        }
        if (isNear(x, y, selectionRect.right, selectionRect.top)) {
            return HANDLE_TOP_RIGHT;
        }
        if (isNear(x, y, selectionRect.left, selectionRect.bottom)) {
            return HANDLE_BOTTOM_LEFT;
        }
        if (isNear(x, y, selectionRect.right, selectionRect.bottom)) {
            return HANDLE_BOTTOM_RIGHT;
        }
        return HANDLE_NONE;
    }

    private boolean isNear(float touchX, float touchY, float pointX, float pointY) {
        // Hit area is a square of 24dp on each side of the corner, not a circle, and is larger
        // than the drawn 8dp handle to ease grabbing.
        return Math.abs(touchX - pointX) <= handleTouchRadiusPx
                && Math.abs(touchY - pointY) <= handleTouchRadiusPx;
    }

    private void updateSelectionRect(float x, float y) {
        switch (activeHandle) {
            case HANDLE_TOP_LEFT:
                // Each dragged edge is clamped so it stays at least minRectSizePx from the
                // opposite edge; with right at 500 and a 96-pixel minimum, left is held within 0
                // to 404.
                selectionRect.left = clamp(x, 0f, selectionRect.right - minRectSizePx);
                selectionRect.top = clamp(y, 0f, selectionRect.bottom - minRectSizePx);
                break;
            case HANDLE_TOP_RIGHT:
                selectionRect.right = clamp(x, selectionRect.left + minRectSizePx, getWidth());
                selectionRect.top = clamp(y, 0f, selectionRect.bottom - minRectSizePx);
                break;
            case HANDLE_BOTTOM_LEFT:
                selectionRect.left = clamp(x, 0f, selectionRect.right - minRectSizePx);
                selectionRect.bottom = clamp(y, selectionRect.top + minRectSizePx, getHeight());
                break;
            case HANDLE_BOTTOM_RIGHT:
                selectionRect.right = clamp(x, selectionRect.left + minRectSizePx, getWidth());
                selectionRect.bottom = clamp(y, selectionRect.top + minRectSizePx, getHeight());
                break;
            case HANDLE_NONE:
            default:
                break;
        }

        // Run after clamping as a second guard, then constrainToBounds shifts rather than clips so
        // the size just enforced is kept.
        ensureMinRectSize();
        constrainToBounds();
    }

    private void ensureMinRectSize() {
        // Growth goes to the right and bottom; constrainToBounds may then shift the rectangle back
        // left or up.
        if (selectionRect.width() < minRectSizePx) {
            selectionRect.right = selectionRect.left + minRectSizePx;
        }
        if (selectionRect.height() < minRectSizePx) {
            selectionRect.bottom = selectionRect.top + minRectSizePx;
        }
    }

    private void constrainToBounds() {
        // Offsetting moves the whole rectangle, preserving width and height; left and top are
        // fixed before right and bottom.
        if (selectionRect.left < 0f) {
            selectionRect.offset(-selectionRect.left, 0f);
        }
        if (selectionRect.top < 0f) {
            selectionRect.offset(0f, -selectionRect.top);
        }
        if (selectionRect.right > getWidth()) {
            selectionRect.offset(getWidth() - selectionRect.right, 0f);
        }
        if (selectionRect.bottom > getHeight()) {
            selectionRect.offset(0f, getHeight() - selectionRect.bottom);
        }
    }

    private float clamp(float value, float min, float max) {
        // Lower bound is checked first, so if min exceeds max the result is max.
        if (value < min) {
            return min;
        }
        return Math.min(value, max);
    }

    private float dpToPx(float dp) {
        // Converts density-independent units using the display density; at density 2, 96dp becomes
        // 192 pixels.
        return TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                dp,
                getResources().getDisplayMetrics()
        );
    }
}
