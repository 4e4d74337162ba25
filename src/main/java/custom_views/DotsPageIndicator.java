/*
 * Draws a horizontal row of evenly spaced filled circles with the dot at the selected index in the
 * enabled colour and the rest in the disabled colour, as a page indicator. Count and colours come
 * from layout attributes, with at least two dots and three by default, or from colour resources;
 * setPagesCount can change the count later. onMeasure derives dot radius from height and spacing
 * from width, and onDraw walks the dots left to right using those values. selectDot switches which
 * entry in the state array is set and redraws.
 */
package custom_views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.mitavio.scid.R;

public class DotsPageIndicator extends View {
    
    /**
     * A factor of 0.4 gives a dot diameter of 80% of the height; a view 20 pixels tall gets radius
     * 8.
     */
    private final float dotRadius = 0.4f;  //dot radius relative to canvas height

    private Paint dotsPaint;
    private int enabledDotsColor;
    private int disabledDotsColor;
    private float canvasHeight;
    private float canvasWidth;
    private float dotsYpos;
    private float xStep;
    private float dotsOffsetX;
    private int dotsCount;
    private int selectedDotIndex;
    /**
     * One flag per dot; its length always equals dotsCount because both are set together in init
     * and setPagesCount, which onDraw relies on.
     */
    private boolean[] dotsStates;
    private float enabledDotRadius;
    private float disabledDotRadius;
    
    
    public DotsPageIndicator(Context context) {
        // This constructor reads no attributes, so dotsCount stays 0 and no dots are drawn until
        // setPagesCount is called.
        super(context);
        enabledDotsColor = ContextCompat.getColor(context, R.color.dots_enabled);
        disabledDotsColor = ContextCompat.getColor(context, R.color.dots_disabled);
        init();
    }

    public DotsPageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        loadAttributes(attrs);
        init();
    }

    public DotsPageIndicator(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        loadAttributes(attrs);
        init();
    }

    @Override
    //override to improve performance
    public boolean hasOverlappingRendering() {
        // Returning false lets the framework apply alpha to this view directly instead of drawing
        // it into an offscreen layer first.
        return false;
    }

    private void init() {
        dotsPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dotsPaint.setStyle(Paint.Style.FILL);
        // Must run after loadAttributes so the array is sized from the attribute count.
        dotsStates = new boolean[dotsCount]; //init dots selection states flags
        
        /* If we are in Editor/Preview mode */
        if (this.isInEditMode()) {
            // In this constructor path selectedDotIndex is still 0, and selectDot returns false
            // without effect when dotsCount is 0.
            selectDot(0);    //select first dot by default
        }
    }
    
    private void loadAttributes(AttributeSet attrs) {
        final TypedArray styledAttributes = getContext().obtainStyledAttributes(
                attrs,
                R.styleable.DotsPageIndicator,
                0,
                0
        );

        try {
            dotsCount = styledAttributes.getInt(R.styleable.DotsPageIndicator_dotsCount, 3);
            if (dotsCount < 2) dotsCount = 2;   //view can't have less than two dots

            //get colors
            enabledDotsColor = styledAttributes.getColor(
                    R.styleable.DotsPageIndicator_enabledDotsColor,
                    ContextCompat.getColor(this.getContext(),R.color.dots_enabled)
            );

            disabledDotsColor = styledAttributes.getColor(
                    R.styleable.DotsPageIndicator_disabledDotsColor,
                    ContextCompat.getColor(this.getContext(),R.color.dots_disabled)
            );

        } finally {
            // The typed array must be recycled even if a read throws, hence the finally.
            styledAttributes.recycle();
        }
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        /* Get desired height */
        canvasHeight = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);

        /* Get desired width */
        canvasWidth = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);

        /* Calculate dot size */
        enabledDotRadius = canvasHeight * dotRadius;
        disabledDotRadius = enabledDotRadius / 1;

        /* Calculate x position increment */
        xStep = dotsCount > 1 ? canvasWidth / (dotsCount-1) : 0;

        /* Assign constants */
        dotsYpos = canvasHeight / 2;
        dotsOffsetX = enabledDotRadius / 2;

        /* Set view dimensions */
        setMeasuredDimension((int) (canvasWidth + (enabledDotRadius * 2)), (int) canvasHeight);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Starts one radius in so the first dot is not clipped at the left edge.
        float xDotPos = enabledDotRadius;

        for(int i=0; i != dotsCount; i++) {
            final boolean isEnabledDot = dotsStates[i];

            /* Draw enabled or disabled dot */
            if(isEnabledDot) {
                dotsPaint.setColor(enabledDotsColor);
                canvas.drawCircle(xDotPos, dotsYpos, enabledDotRadius, dotsPaint);
            } else {
                dotsPaint.setColor(disabledDotsColor);
                canvas.drawCircle(xDotPos, dotsYpos, disabledDotRadius, dotsPaint);
            }

            /* Increment x position */
            xDotPos = xDotPos + xStep;
        }
    }

    public boolean selectDot(int dotIndex) {
        /* Check input dot index */
        if( (dotIndex < 0) || (dotIndex >= dotsCount)) return false;

        /* Set previously selected dot as disabled */
        if((selectedDotIndex >= 0) && (selectedDotIndex < dotsStates.length)) dotsStates[selectedDotIndex] = false;

        /* Select new dot and assign */
        dotsStates[dotIndex] = true;
        selectedDotIndex = dotIndex;

        /* Redraw view */
        invalidate();
        return true;
    }

    public void setPagesCount(int pagesCount) {
        // The new array has every flag false, so no dot is highlighted until selectDot is called
        // again.
        dotsStates = new boolean[pagesCount]; //reinit dots selection states array
        dotsCount = pagesCount; //reassign dots count
        // Resetting keeps the stored index within the new count; a count of zero or less still
        // leaves it at 0.
        if(selectedDotIndex >= pagesCount) selectedDotIndex = 0; //reset selected index

        requestLayout(); //xStep depends on the count
        invalidate();
    }
    
}
