/*
 * Draws a zoomable, scrollable schedule grid on a SurfaceView. Locations are horizontal bands with
 * a label column on the left, the entries of timesList are equal-width time slots across the top,
 * and each event is a rectangle inside its location's band, spanning its start minute to its end
 * minute. Callers set the lists, events and flags, then call init(), which sizes bands, creates
 * paints, groups events per location and creates the gesture and scale detectors. Each onDraw
 * recomputes widths, clamps scrollPosition, rebuilds the per-slot and per-location rectangle maps
 * from it and draws from those maps. Gestures only change scrollPosition or pendingRowHeight, and
 * taps are hit-tested against the EventRect each event got in the last draw.
 */
package com.sollezo.scheduleview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.NinePatchDrawable;
import android.text.Layout;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.util.LongSparseArray;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.SurfaceView;
import android.view.ViewConfiguration;
import android.widget.OverScroller;

import androidx.core.view.GestureDetectorCompat;
import androidx.core.view.ViewCompat;
import androidx.interpolator.view.animation.FastOutLinearInInterpolator;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.scheduleview.interfaces.DateTimeLocationInterpreter;
import com.sollezo.scheduleview.interfaces.ScheduleViewEventClickListener;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.DateTimeUtils;
import com.sollezo.utils.Utils;
import com.newrelic.agent.android.instrumentation.BitmapFactoryInstrumentation;
import com.newrelic.agent.android.instrumentation.Instrumented;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;

import unnamed.ScheduleEventUtils;

@Instrumented
public class ScheduleView extends SurfaceView {
    /**
     * Replaced in init() by the size of locationsList; it sets the band count used for row sizing,
     * grid lines and vertical scroll bounds.
     */
    int locationCount = 10;
    /**
     * Replaced in init() by the size of timesList when that list is set; it sets the horizontal
     * scroll bounds in updateLayout().
     */
    int timeCount = 24;
    List<Location> locationsList;
    List<Long> timesList;
    /**
     * Width in pixels of the coloured stripe drawn at the left of an event whose track colour is
     * not -1; the event's RectF is shifted right by this amount to make room.
     */
    float trackWidth = 15.0f;
    boolean zoomIconVisible = true;
    /**
     * Set once drawNowLine() has made its single scroll-to-now attempt; while true,
     * computeScroll() no longer reads positions from the scroller.
     */
    boolean nowScrolled = false;
    /**
     * Set by the first scrollToToday() call, which happens on the first onDraw() with events; like
     * nowScrolled, it stops computeScroll() from applying scroller offsets.
     */
    boolean scrolledToDay = false;
    boolean showNowLine = false;
    boolean scrollToNowEnabled = false;
    boolean headerRowTextMiddle = false;
    boolean displayAllDays = false;
    /**
     * Chooses the sign convention and the bounds for scrollPosition.x that updateLayout(),
     * buildRowRects(), drawGridLines() and scrollToOffset() all follow, so these must change
     * together.
     */
    boolean revertScrollEnabled = true;
    /**
     * When a location needs more than three overlap sub-rows, caps it at three and collapses
     * sub-rows 2 and up into a single "+ more" block.
     */
    boolean mergeOverlappingEvents = false;
    boolean showFavoriteRight = true;
    boolean drawEventWithShadow = true;
    boolean displayDateInSeparateRow = true;
    boolean mainColorInHeader = true;
    boolean drawHourSeparator = true;
    /* ******************************************************************************/
    // scrolling
    private final Context context;
    /**
     * Reference date: feeds the top-left date label, supplies the day on which hour-only entries
     * of timesList are placed when displayAllDays is false, and is the day that scrollToToday()
     * looks for.
     */
    long dateMillis;
    private GestureDetectorCompat gestureDetector;
    private OverScroller scroller;
    /**
     * Axis lock for the current drag, chosen on its first onScroll; only the horizontal directions
     * can later flip.
     */
    private ScrollDirection scrollDirection = ScrollDirection.NONE;
    /**
     * Direction at the last fling; computeScroll() and onTouchEvent() treat anything other than
     * NONE as "a fling happened".
     */
    private ScrollDirection lastScrollDirection = ScrollDirection.NONE;
    /**
     * Filled in init() from ViewConfiguration; an opposite horizontal step must exceed it before a
     * LEFT or RIGHT lock reverses.
     */
    private int touchSlop = 0;
    /**
     * Multiplies horizontal drag distance and fling velocity only; vertical movement uses the raw
     * values.
     */
    private float scrollSpeedFactor = 5;
    private int scrollDuration = 500; // ms
    /* ******************************************************************************/
    // position
    private PointF scrollPosition = new PointF(0, 0);
    /**
     * After init() this equals minRowHeightLimit, because rowHeight has already been raised to at
     * least that limit; it is the lower bound for pinch zoom.
     */
    private int minRowHeight = 0;
    private int minRowHeightLimit = 180;
    /**
     * Height in pixels of one location band; set in init() and changed by pinch zoom through
     * pendingRowHeight.
     */
    private int rowHeight = minRowHeightLimit;
    /**
     * Zoom target written by the scale listener; -1 means none pending. updateLayout() applies it
     * on the next draw and resets it.
     */
    private int pendingRowHeight = -1;
    /**
     * Converted from dp to pixels in the constructor; horizontal gap between adjacent time slots.
     */
    private int dayGap = 3; // Gap between two time columns
    /* ******************************************************************************/
    private float labelColumnWidth;
    /**
     * Width of one time slot: the view width left after the label column and the gaps, divided by
     * visibleDays.
     */
    private float dayColumnWidth;
    private float locationTextHeight;
    private float timeTextHeight;
    /**
     * Full width of the left label column, meaning the label width plus padding on both sides;
     * every slot starts to the right of it.
     */
    private float timeColumnWidth;
    /**
     * Zero when the date is not drawn in its own row, which collapses that row out of every
     * vertical offset.
     */
    private float dateRowHeight;
    private float headerRowHeight;
    /* ******************************************************************************/
    // paints
    private Paint labelPaint;
    private Paint dateTextPaint;
    private Paint headerPaint;
    private Paint dateHeaderPaint;
    private Paint columnBackgroundPaint; // The background of the column labels
    private Paint gridPaint;
    private Paint nowLinePaint;
    private Paint hourSeparatorPaint;
    private Paint daySeparatorPaint;
    private Paint columnSeparatorPaint;
    private Paint eventBackgroundPaint;
    private TextPaint eventTextPaint;
    private TextPaint eventTextAltPaint;
    private TextPaint eventTextHighlightPaint;
    private ScaleGestureDetector scaleDetector;
    private boolean scaling;

    /**
     * The sp and dp defaults below are converted to pixels once in the constructor, so after
     * construction they hold pixel values.
     */
    private int labelTextSize = 12; // sp
    private int padding = 10; // dp
    private int visibleDays = 6; // number of time columns visible at once
    private int verticalPadding = 10; // dp - padding to be added on the top of the Vertical position column and Header row
    private int lineWidth = 1;
    private int eventStrokeWidth = 5;
    private int separatorWidth = 3;
    private int timeTextSize = 12; // sp
    private int smallTextSize = 9; // sp
    private int eventPadding = 2; // dp

    //HashMaps used to hold information needed during drawing
    private HashMap<String, ColumnRect> columnRects; //HashMap [itemKey, ColumnInfo]
    /**
     * Keyed by the start millis of each slot. LongSparseArray keeps keys sorted, so keyAt(i) walks
     * slots in time order, which the day-boundary and scroll-to-today code depends on.
     */
    private LongSparseArray<RowRect> rowRects; //HashMap[Date, Row]
    /**
     * Filled only by computeEventOverlaps(), which runs from init(), so events set after init()
     * are not grouped until init() runs again.
     */
    private HashMap<String, List<ScheduleViewEvent>> eventsByLocation;
    private HashMap<String, Integer> overlapCounts; //HashMap [itemKey, Num. Overlapping Events]

    private ScheduleViewEventClickListener eventClickListener;
    private DateTimeLocationInterpreter dateTimeInterpreter;

    /**
     * onDraw() draws nothing while this is null; events are matched to locations through the uuid
     * of their location.
     */
    List<ScheduleViewEvent> scheduleViewEvents;

    /**
     * Turns gestures into changes of scrollPosition and into click callbacks; redrawing is
     * requested through postInvalidateOnAnimation.
     */
    private final GestureDetector.SimpleOnGestureListener gestureListener = new GestureDetector.SimpleOnGestureListener() {

        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch cancels any running animation, animates x back toward 0 and clears
            // both direction states; returning true keeps the rest of the gesture coming.
            resetScroll();
            return true;
        }

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            // While a pinch is active, panning is ignored so the zoom does not also move the grid.
            if (scaling) return true;

            // Check scroll direction
            switch (scrollDirection) {
                case NONE:
                    if (Math.abs(distanceX) > Math.abs(distanceY)) {
                        if (distanceX > 0) { scrollDirection = ScrollDirection.LEFT; }
                        else { scrollDirection = ScrollDirection.RIGHT; }
                    } else { scrollDirection = ScrollDirection.VERTICAL; }
                    break;
                case LEFT:
                    // Change direction if there was enough change
                    if (Math.abs(distanceX) > Math.abs(distanceY) && (distanceX < -touchSlop)) {
                        scrollDirection = ScrollDirection.RIGHT;
                    }
                    break;
                case RIGHT:
                    // Change direction if there was enough change
                    if ((Math.abs(distanceX) > Math.abs(distanceY)) && (distanceX >  touchSlop)) {
                        scrollDirection = ScrollDirection.LEFT;
                    }
                    break;
            }

            // Scroll the scrollPosition
            switch (scrollDirection) {
                case LEFT:
                case RIGHT:
                    scrollPosition.x -= distanceX * scrollSpeedFactor;
                    ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
                    break;
                case VERTICAL:
                    scrollPosition.y -= distanceY;
                    ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
                    break;
            }
            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            if (scaling) return true;

            ScrollDirection oldScrollDirection = lastScrollDirection;
            ScrollDirection newScrollDirection = ScheduleView.ScrollDirection.VERTICAL;

            // Stop any running scroll before flinging
            scroller.forceFinished(true);

            // Set last scroll direction
            lastScrollDirection = scrollDirection;

            // Depending on current direction
            switch (lastScrollDirection) {
                case LEFT:
                case RIGHT:
                    // The y range runs from minus (content height minus view height) up to 0,
                    // matching the clamp in updateLayout(); x is left unbounded here and is
                    // clamped at draw time.
                    scroller.fling(
                            (int) scrollPosition.x,
                            (int) scrollPosition.y,
                            (int) (velocityX * scrollSpeedFactor), 0, // velocity
                            Integer.MIN_VALUE,
                            Integer.MAX_VALUE, // x
                            (int) -(rowHeight * locationCount + dateRowHeight + headerRowHeight + verticalPadding * 2 + locationTextHeight / 2 - getHeight()), 0); // y
                    break;
                case VERTICAL:
                    scroller.fling(
                            (int) scrollPosition.x,
                            (int) scrollPosition.y,
                            0, (int) velocityY, // velocity
                            Integer.MIN_VALUE,
                            Integer.MAX_VALUE, // x
                            (int) -(rowHeight * locationCount + dateRowHeight + headerRowHeight + verticalPadding * 2 + locationTextHeight / 2 - getHeight()), 0); // y
                    break;
            }

            // Invalidate
            ViewCompat.postInvalidateOnAnimation(ScheduleView.this);
            return true;
        }

        @Override
        public boolean onSingleTapConfirmed(MotionEvent e) {

            // Without a listener or events the tap is reported as not handled.
            if (eventClickListener == null) return false;
            if (scheduleViewEvents == null) return false;

            ArrayList<ScheduleViewEvent> touchedEvents = new ArrayList<>();

            // Uses the rectangles stored during the last draw. The comparisons are strict, so a
            // tap exactly on an edge misses; every overlapping rect that contains the point is
            // reported, and the listener is called even with an empty list.
            for (ScheduleViewEvent event : scheduleViewEvents) {

                if (event == null) continue;

                EventRect eventRect = event.getEventRect();
                if (eventRect != null && eventRect.rect != null) {
                    if (e.getX() > eventRect.rect.left && e.getX() < eventRect.rect.right && e.getY() > eventRect.rect.top && e.getY() < eventRect.rect.bottom) {
                        touchedEvents.add(eventRect.event);
                    }
                }
            }
            eventClickListener.onScheduleViewEventClick(touchedEvents);
            return super.onSingleTapConfirmed(e);
        }
    };

    public ScheduleView(Context context) {
        this(context, null);
    }

    public ScheduleView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Only converts units and sets the background here; the paints, maps and detectors are created
     * in init(), which must run before the first draw with events set.
     */
    public ScheduleView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;

        setBackgroundColor(Color.parseColor("#E5E5E5"));
        labelTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, labelTextSize, context.getResources().getDisplayMetrics());
        timeTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, timeTextSize, context.getResources().getDisplayMetrics());
        smallTextSize = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, smallTextSize, context.getResources().getDisplayMetrics());
        eventPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, eventPadding, context.getResources().getDisplayMetrics());
        dayGap = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dayGap, context.getResources().getDisplayMetrics());
        padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, padding, context.getResources().getDisplayMetrics());
        verticalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, verticalPadding, context.getResources().getDisplayMetrics());
    }

    /**
     * Drawing starts with the layout and both rectangle maps. The time and location headers are
     * drawn after the events so they cover events scrolled underneath, and the grid is drawn over
     * the events. scrollToToday() and drawNowLine() come last because they look up the freshly
     * built slot map, and they may move x for the next frame.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if(scheduleViewEvents==null) return;

        updateLayout();
        buildRowRects();
        buildColumnRects();

        // Draw Elements
        if(displayAllDays){
            if(drawHourSeparator) drawHourSeparators(canvas);
            drawDaySeparators(canvas);
        }

        // Chooses the per-location path, with overlap sub-rows, when ScheduleEventUtils reports
        // events; otherwise it takes the flat path, which gives every event the full height of its
        // band.
        if(ScheduleEventUtils.isNotEmpty(scheduleViewEvents)){
            drawEventsByColumn(canvas);
        }else{
            drawEventsFlat(canvas);
        }
        if(displayDateInSeparateRow) drawDateHeaders(canvas);
        drawRowLabels(canvas);
        drawColumnLabels(canvas);
        drawHeaderBackground(canvas);
        drawGridLines(canvas, revertScrollEnabled);
        scrollToToday();
        drawNowLine(canvas);

        if(zoomIconVisible && !scaling) drawZoomIcon(canvas);
    }

    /**
     * The scale detector sees every event first, so scaling is already set when the gesture
     * listener checks it. The return value is the gesture detector's, which is true after onDown
     * so the rest of the gesture is delivered.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        //This shouldn't happen
        if (event == null) return false;

        //Let the scaling gesture detector handle this
        if(scaleDetector != null) scaleDetector.onTouchEvent(event);

        //Use the GestureDetector to handle any gestures
        //We use the gestureListener variable for this. This is actually pretty neat since now we can use event listeners for these
        //Simply override the onSingleTapConfirmed, onFling and other methods
        boolean val = false;
        if(gestureDetector != null) val = gestureDetector.onTouchEvent(event);

        //We check if the user stopped touching the screen
        //Also if scaling is false and the scrolling has stopped


        if (event.getAction() == MotionEvent.ACTION_UP && !scaling && lastScrollDirection == ScrollDirection.NONE) {

            //Check if we need to trigger any animations
            //For instance if the scroll is still to the right we need to move it back to the left bound
            if (scrollDirection == ScrollDirection.RIGHT || scrollDirection == ScrollDirection.LEFT) resetScroll();

            //Reset the scrollDirection
            scrollDirection = ScheduleView.ScrollDirection.NONE;
        }

        //Return the value from the gesture detector
        return val;
    }

    /**
     * Called by the framework while drawing; copies the scroller's current position into
     * scrollPosition and requests another frame until the animation ends.
     */
    @Override
    public void computeScroll() {
        super.computeScroll();
        // Once either one-shot scroll flag is set, which happens on the first draw, this method no
        // longer moves the content.
        if(nowScrolled) return;
        if(scrolledToDay) return;
        if(scroller == null) return;

        if (scroller.isFinished()) {
            // A finished scroller with a recorded fling direction triggers resetScroll(), which
            // also clears the fling state.
            if (lastScrollDirection != ScrollDirection.NONE) {
                resetScroll();
            }
            return;
        }

        // While a fling is recorded, this resets instead of following the fling positions.
        if(lastScrollDirection != ScrollDirection.NONE){
            resetScroll();
            return;
        }

        if (scroller.computeScrollOffset()) {
            scrollPosition.y = scroller.getCurrY();
            scrollPosition.x = scroller.getCurrX();
            ViewCompat.postInvalidateOnAnimation(this);
        }
    }

    public void setScheduleViewEvents(List<ScheduleViewEvent> scheduleViewEvents){
        this.scheduleViewEvents = scheduleViewEvents;
    }

    public void setLocationsList(List<Location> locationsList) { this.locationsList = locationsList; }

    public void setTimesList(List<Long> timesList) { this.timesList = timesList; }

    public void setOnEventClickListener(ScheduleViewEventClickListener eventClickListener){
        this.eventClickListener = eventClickListener;
    }

    public void setRevertScrollEnabled(boolean enabled) {revertScrollEnabled = enabled;}

    public void setDisplayAllDays(boolean displayAllDays) { this.displayAllDays = displayAllDays;}

    public void setMergeOverlappingEvents(boolean mergeEvents) { this.mergeOverlappingEvents = mergeEvents;}

    public void setShowFavoriteRight(boolean showFavoriteRight) { this.showFavoriteRight = showFavoriteRight; }

    public void setDrawEventWithShadow(boolean drawEventWithShadow) { this.drawEventWithShadow = drawEventWithShadow; }

    public void setDisplayDateInSeparateRow(boolean displayDateInSeparateRow) { this.displayDateInSeparateRow = displayDateInSeparateRow; }

    public void setMainColorInHeaderColumnEnabled(boolean mainColorInHeader) { this.mainColorInHeader = mainColorInHeader; }

    public void setDrawHourSeparatorEnabled(boolean drawHourSeparator) { this.drawHourSeparator = drawHourSeparator; }

    public void setDateMillis(long startMillis) { this.dateMillis = startMillis; }

    public void setShowNowLine(boolean showNowLine) { this.showNowLine = showNowLine; }

    public void setScrollingToNow(boolean isScrollToNowEnabled) { this.scrollToNowEnabled = isScrollToNowEnabled; }

    public void setHeaderRowTextMiddle(boolean headerRowTextMiddle) { this.headerRowTextMiddle = headerRowTextMiddle; }

    /**
     * Reads locationsList, timesList, scheduleViewEvents and mainColorInHeader, so these must be
     * set before the call. Calling it again replaces all maps, paints and detectors.
     */
    public void init() {

        //Init maps for quick retrieval of item rect infos during drawing
        columnRects = new HashMap<>();
        rowRects = new LongSparseArray<>();

        //Initialize Maps for events to use when calculating layout
        eventsByLocation = new HashMap<>();
        overlapCounts = new HashMap<>();


        // With a null list the count is 0, so measureLabelWidth() reads no labels and no bands are
        // sized from it.
        this.locationCount = (locationsList != null) ? locationsList.size() : 0;

        // Fits all bands on the screen height, dividing by at least 2. dateRowHeight and
        // headerRowHeight are still 0 on the first call because updateLayout() sets them. Example:
        // 1920 px high, 30 px vertical padding: 1920 - 60 = 1860, so 5 locations give 372 px and
        // 20 give 93 px, raised below to 180.
        int height = context.getResources().getDisplayMetrics().heightPixels;
        if (locationCount <= 2) {
            this.rowHeight = (int) (height - dateRowHeight - headerRowHeight - 2 * verticalPadding) / 2;
        } else {
            this.rowHeight = (int) (height - dateRowHeight - headerRowHeight - 2 * verticalPadding) / locationCount;
        }

        if (rowHeight < minRowHeightLimit) {
            rowHeight = minRowHeightLimit;
        }

        minRowHeight = (rowHeight >= minRowHeightLimit) ? minRowHeightLimit : rowHeight;
        timeCount = (timesList != null) ? timesList.size() : timeCount;
        // Caps the visible slot count at the number of slots, so a short timesList stretches its
        // slots across the full width.
        if (visibleDays > timeCount) visibleDays = timeCount;

        if(ScheduleEventUtils.isNotEmpty(scheduleViewEvents)){
            computeEventOverlaps();
        }

        // Scrolling initialization
        gestureDetector = new GestureDetectorCompat(context, gestureListener);
        scroller = new OverScroller(context, new FastOutLinearInInterpolator());
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

        labelPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        labelPaint.setTextAlign(Paint.Align.RIGHT);
        labelPaint.setTextSize(labelTextSize);

        if(mainColorInHeader){
            labelPaint.setColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(ColorUtils.getPrimaryColor()));
        }else{
            labelPaint.setColor(Color.DKGRAY);
        }
        labelPaint.setTypeface(Typeface.DEFAULT_BOLD);

        Rect rect = new Rect();
        // Heights come from sample strings, giving fixed heights for the label and time text
        // independent of the actual labels; the time sample is measured before the bold typeface
        // is applied.
        labelPaint.getTextBounds("Location", 0, 8, rect);
        locationTextHeight = rect.height();
        measureLabelWidth();

        dateTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        dateTextPaint.setColor(ColorUtils.getMatchingForegroundColorForBackgroundColor(ColorUtils.getPrimaryColor()));
        dateTextPaint.setTextAlign(Paint.Align.CENTER);
        dateTextPaint.setTextSize(labelTextSize);

        dateTextPaint.getTextBounds("00:00 PM", 0, 8, rect);
        timeTextHeight = rect.height();
        dateTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        headerPaint = new Paint();
        headerPaint.setColor(ColorUtils.getPrimaryColor());
        headerPaint.setAlpha(ScheduleViewConfig.defaultLimit);

        dateHeaderPaint = new Paint();
        dateHeaderPaint.setColor(ColorUtils.getPrimaryColor());
        dateHeaderPaint.setAlpha(ScheduleViewConfig.defaultLimit);

        gridPaint = new Paint();
        gridPaint.setStyle(Paint.Style.STROKE);
        gridPaint.setStrokeWidth(lineWidth);
        gridPaint.setColor(Color.WHITE);

        nowLinePaint = new Paint();
        nowLinePaint.setStyle(Paint.Style.STROKE);
        nowLinePaint.setStrokeWidth(3);
        nowLinePaint.setColor(Color.parseColor("#00B642"));

        hourSeparatorPaint = new Paint();
        hourSeparatorPaint.setStyle(Paint.Style.STROKE);
        hourSeparatorPaint.setStrokeWidth(eventStrokeWidth);
        hourSeparatorPaint.setColor(Color.LTGRAY);

        daySeparatorPaint = new Paint();
        daySeparatorPaint.setStyle(Paint.Style.STROKE);
        daySeparatorPaint.setStrokeWidth(separatorWidth);
        daySeparatorPaint.setColor(ColorUtils.getPrimaryColor());

        columnSeparatorPaint = new Paint();
        columnSeparatorPaint.setStyle(Paint.Style.STROKE);
        columnSeparatorPaint.setStrokeWidth(2);
        columnSeparatorPaint.setColor(Color.LTGRAY);

        eventBackgroundPaint = new Paint();
        eventBackgroundPaint.setColor(getResources().getColor(R.color.detail_view_button_background_color));

        columnBackgroundPaint = new Paint();

        if(mainColorInHeader){
            columnBackgroundPaint.setColor(ColorUtils.getPrimaryColor());
            columnBackgroundPaint.setAlpha(ScheduleViewConfig.defaultLimit);
        }else{
            columnBackgroundPaint.setColor(Color.parseColor("#F5F5F5"));
        }

        eventTextPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
        eventTextPaint.setStyle(Paint.Style.FILL);
        eventTextPaint.setColor(Color.DKGRAY);
        eventTextPaint.setTextSize(timeTextSize);

        eventTextAltPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
        eventTextAltPaint.setStyle(Paint.Style.FILL);
        eventTextAltPaint.setColor(Color.DKGRAY);
        eventTextAltPaint.setTextSize(smallTextSize);

        eventTextHighlightPaint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG | TextPaint.LINEAR_TEXT_FLAG);
        eventTextHighlightPaint.setStyle(Paint.Style.FILL);
        eventTextHighlightPaint.setColor(ColorUtils.getPrimaryColor());
        eventTextHighlightPaint.setTextSize(smallTextSize);

        // The pinch flags hide the zoom icon and block panning and flinging until onScaleEnd.
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.OnScaleGestureListener() {
            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                scaling = false;
                zoomIconVisible = true;
            }

            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                scaling = true;
                zoomIconVisible = false;
                resetScroll();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                // Keep proportional
                pendingRowHeight = Math.round(rowHeight * detector.getScaleFactor());
                invalidate();
                zoomIconVisible = false;
                return true;
            }
        });

        invalidate();
    }

    /**
     * Needs locationsList to hold at least locationCount entries. It throws if the interpreter
     * returns null, and it also fits the top-left date text, so the column never clips either of
     * them.
     */
    private void measureLabelWidth() {

        labelColumnWidth = 0;
        //Resize the label column to exactly fit all labels
        for (int i = 0; i < locationCount; i++) {
            String label = locationsList.get(i).getLabel();
            label = getDateTimeInterpreter().interpretLocation(label);
            if (label == null) throw new IllegalStateException("A DateTimeInterpreter must not return null time");
            labelColumnWidth = Math.max(labelColumnWidth, labelPaint.measureText(label));
        }

        labelColumnWidth = Math.max(labelColumnWidth, labelPaint.measureText(getDateText()));
    }

    /**
     * The date comes from dateMillis unless displayAllDays is set. In that case it comes from the
     * first slot, in time order, whose left edge lies right of timeColumnWidth - 2 * dayGap,
     * meaning the first slot not hidden under the label column. A null calendar yields an empty
     * string.
     */
    private String getDateText() {

        Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(getDateMillis());

        // Find the correct date to show for the top left label when displaying multiple days
        if(displayAllDays){
            for(int i = 0; i < rowRects.size(); i++){
                long time = rowRects.keyAt(i);

                RowRect row = rowRects.get(time);
                float left = row.left;
                float right = row.right;

                // Found the left most row that's not off screen
                if(row.left > timeColumnWidth - dayGap*2){
                    calendar = DateTimeUtils.parseDatabaseTimeToCalendar(time);
                    break;
                }

            }
        }

        String dateString;

        if(calendar != null){
            // Formatted and upper-cased with the app's locale, for example a full weekday name, an
            // abbreviated month and the day number.
            dateString = new SimpleDateFormat("EEEE, MMM d", LocalizationManager.getLocale(context)).format(calendar.getTime()).toUpperCase(LocalizationManager.getLocale(context));
        }else{
            dateString = "";
        }

        return dateString;
    }


    public long getDateMillis() {
        return dateMillis;
    }

    public boolean isShowNowLine() {
        return showNowLine;
    }

    public boolean isScrollToNowEnabled() {
        return scrollToNowEnabled;
    }

    public boolean isHeaderRowTextMiddle() {
        return headerRowTextMiddle;
    }

    /**
     * Recomputes widths every frame, so changes to the view size and zoom take effect on the next
     * draw. It also clamps scrollPosition to the content bounds.
     */
    private void updateLayout(){
        // Calculate the available width for each day.
        timeColumnWidth = labelColumnWidth + padding * 2;
        // Example: width 1080, timeColumnWidth 300, dayGap 9, 6 visible slots: (1080 - 300 - 45) /
        // 6 = 122.5 px per slot.
        dayColumnWidth = (getWidth() - timeColumnWidth) - dayGap * (visibleDays - 1);
        dayColumnWidth = dayColumnWidth / (float) visibleDays;
        // The hour separator stroke is as wide as a slot, so drawHourSeparators() shades whole
        // slots instead of drawing thin lines.
        eventStrokeWidth = (int) dayColumnWidth + 0;
        hourSeparatorPaint.setStrokeWidth(eventStrokeWidth);

        // Calculate the height of the date row and the header row.
        dateRowHeight = (displayDateInSeparateRow) ? timeTextHeight + padding * 2 : 0;
        headerRowHeight = timeTextHeight;

        // New rowHeight based on pendingRowHeight
        if(pendingRowHeight > 0){
            if(pendingRowHeight < minRowHeight){
                pendingRowHeight = minRowHeight;
            }else if(pendingRowHeight > 600){
                pendingRowHeight = 600;
            }

            scrollPosition.y = (scrollPosition.y/rowHeight) * pendingRowHeight;
            rowHeight = pendingRowHeight;

            pendingRowHeight = -1;
        }

        // We only want the user to be able to scroll up and down if the last location is not visible
        if(scrollPosition.y < getHeight() - rowHeight * locationCount - dateRowHeight - headerRowHeight - verticalPadding * 2 - locationTextHeight/2){
            scrollPosition.y = getHeight() - rowHeight * locationCount - dateRowHeight - headerRowHeight - verticalPadding * 2 - locationTextHeight/2;
        }

        // We only want the user to be able to scroll up as far as the first location stripe.
        if(scrollPosition.y > 0){
            scrollPosition.y = 0;
        }

        if(!revertScrollEnabled){

            // We only want the user to be able to scroll left as far as the first day
            if(scrollPosition.x < 0){
                scrollPosition.x = 0;
            }

            // We only want the user to be able to scroll right as far as the last day
            if(scrollPosition.x > dayColumnWidth * (timeCount-visibleDays) + dayGap * (timeCount-visibleDays)){
                scrollPosition.x = dayColumnWidth * (timeCount-visibleDays) + dayGap * (timeCount-visibleDays);
            }

        }else{

            // We only want the user to be able to scroll right as far as the last day
            if(scrollPosition.x > timeColumnWidth - dayGap * timeCount){
                scrollPosition.x = timeColumnWidth - dayGap * timeCount;
            }

            // We only want the user to be able to scroll left as far as the first day
            if(scrollPosition.x < -(dayColumnWidth * (timeCount-visibleDays)) - dayGap * timeCount){
                scrollPosition.x = -(dayColumnWidth * (timeCount-visibleDays)) - dayGap * timeCount;
            }

        }


    }

    /**
     * Builds one rectangle per location from the current y scroll. Bands whose top is at or below
     * the view bottom are left out, while bands scrolled above the header are still built. A null
     * interpreted name ends the loop, so later locations get no rect.
     */
    private void buildColumnRects(){
        columnRects.clear();

        for(int i = 0; i < locationsList.size(); i++){
            String locationName = locationsList.get(i).getLabel();
            String uuid = locationsList.get(i).getUuid();
            float top = scrollPosition.y + rowHeight * i + dateRowHeight + headerRowHeight + verticalPadding * 2;

            String name = getDateTimeInterpreter().interpretLocation(locationName);

            // Prepare the column labels
            if (name == null) return;

            // Don't build the rect if it isn't visible
            if(top < getHeight()) {
                // x is the right edge of the label text because labelPaint is right-aligned, so
                // labels line up against the slot area.
                PointF namePosition = new PointF(labelColumnWidth + padding, top + locationTextHeight + (headerRowHeight + locationTextHeight + verticalPadding*2)/2);
                ColumnLabel columnLabel = new ColumnLabel(uuid, name, namePosition);

                RectF rect = new RectF(
                        0, lineWidth + top,
                        timeColumnWidth, top + rowHeight - lineWidth);

                ColumnRect columnRect = new ColumnRect(columnLabel, rect);
                columnRects.put(uuid, columnRect);
            }
        }
    }

    /**
     * Lays out every slot in timesList at a fixed pitch of dayColumnWidth + dayGap. The start
     * offset is a whole number of slots derived from x, so slot edges move in whole-slot steps.
     */
    private void buildRowRects(){

        int startIndex;

        // Example with a pitch of 131.5: with revert, x = -250 gives ceil(-1.9) = -1, so the first
        // slot starts one pitch left of the label column; without revert, x = 250 gives -ceil(1.9)
        // = -2.
        if(revertScrollEnabled){
            startIndex = (int)(Math.ceil(scrollPosition.x/((dayColumnWidth + dayGap))));
        }else{
            startIndex =  (int)(- Math.ceil(scrollPosition.x/((dayColumnWidth + dayGap))));
        }

        float xPos = timeColumnWidth + (dayColumnWidth + dayGap) * startIndex;

        rowRects.clear();
        for(long time : timesList){
            // With displayAllDays, each entry is a full timestamp. Otherwise each entry is cast to
            // an int hour of day on dateMillis's date, so an entry of 14 becomes 14:00 on that
            // day.
            Calendar startDate = (displayAllDays) ? getDateTimeInterpreter().interpretTime(time) : getDateTimeInterpreter().interpretTime((int) time, getDateMillis());
            Calendar calendar = DateTimeUtils.getStartOfTime(startDate.getTimeInMillis());
            String name = DateTimeUtils.getFormattedTime(context, calendar.getTimeInMillis());

            // The label is shifted a further 40 px right when the device uses 12-hour time;
            // centring with headerRowTextMiddle overrides both offsets.
            float xOffset = (DateTimeUtils.is12HoursFormat(context)) ? 40 : 0;
            float tvXPos =  xPos + padding + dayGap * 2 + xOffset;

            if(isHeaderRowTextMiddle()){
                tvXPos =  xPos + dayColumnWidth/2;
            }

            PointF rowPosition = new PointF(tvXPos, dateRowHeight + timeTextHeight + verticalPadding);
            RowLabel rowLabel = new RowLabel(calendar.getTimeInMillis(), name, rowPosition);

            RectF rect = new RectF(
                    xPos, dateRowHeight,
                    xPos + dayColumnWidth - dayGap, dateRowHeight + headerRowHeight + verticalPadding * 2);
            RowRect rowRect = new RowRect(rowLabel, rect);

            // Keys are slot start millis, so events and the now line find their slot by exact
            // match. Two entries with the same start leave one rect under that key, but xPos still
            // advances for both.
            rowRects.append(calendar.getTimeInMillis(), rowRect);

            xPos += dayColumnWidth + dayGap;
        }
    }

    /**
     * Painted after the labels so the top-left corner covers slot and location labels scrolled
     * beneath it; when the date has no separate row, the date is written here.
     */
    private void drawHeaderBackground(Canvas canvas){
        // Draw the header background
        canvas.drawRect(0, 0, labelColumnWidth + padding * 2, dateRowHeight + headerRowHeight + verticalPadding * 2, headerPaint);
        if(!displayDateInSeparateRow){
            canvas.drawText(getDateText(), labelColumnWidth/2 + padding , timeTextHeight + verticalPadding, dateTextPaint);
        }

    }

    private void drawNowLine(Canvas canvas){
        // Draw the now line

        Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(System.currentTimeMillis());
        Calendar calendarInit = DateTimeUtils.getStartOfTime(calendar.getTimeInMillis());
        long durationInMinutes = calendarInit.getTimeInMillis();

        RowRect rect = rowRects.get(durationInMinutes);

        if(rect == null) return;

        float multiplier = dayColumnWidth / 60;
        float minutePixelWidth = multiplier * calendar.get(Calendar.MINUTE);

        float xPos = rect.rect.left + minutePixelWidth;

        float yPos = dateRowHeight + headerRowHeight + verticalPadding*2;
        float stopY = (float) getHeight();

        if(isShowNowLine() && xPos > timeColumnWidth){
            canvas.drawLine(xPos, yPos, xPos, stopY, nowLinePaint);
        }

        // Runs once: nowScrolled is set before the lookup, so a missing slot is never retried. The
        // target is the slot one hour before now, so the current hour appears after it.
        if(isScrollToNowEnabled() && !nowScrolled)
        {
            nowScrolled = true;
            calendarInit.set(Calendar.HOUR_OF_DAY, calendarInit.get(Calendar.HOUR_OF_DAY) - 1);

            RowRect rowRect = rowRects.get(calendarInit.getTimeInMillis());

            if(rowRect == null) return;

            scrollToOffset(rowRect.rect.left);
        }
    }

    /**
     * HashMap order does not matter because every label is drawn at its own stored position. The
     * separator under a band is drawn only while its bottom plus padding stays inside the view.
     */
    private void drawColumnLabels(Canvas canvas){

        // Draw the location column background.
        canvas.drawRect(0, dateRowHeight + headerRowHeight + verticalPadding * 2, timeColumnWidth, getHeight(), columnBackgroundPaint);

        // Draw the column labels.
        for (ColumnRect rect : columnRects.values()) {
            ColumnLabel label = rect.getLabel();
            String name = label.getName();
            PointF namePosition = label.getPosition();

            canvas.drawText(name, namePosition.x, namePosition.y, labelPaint);
            if (rect.bottom + verticalPadding < getHeight()) {
                drawColumnSeparator(canvas, rect);
            }
        }

        canvas.drawLine(timeColumnWidth,dateRowHeight + headerRowHeight + verticalPadding * 2, timeColumnWidth , getHeight(), columnSeparatorPaint);
    }

    private void drawColumnSeparator(Canvas canvas, ColumnRect rect){


        float startY = rect.bottom + lineWidth;
        float stopY = rect.bottom + lineWidth;

        canvas.drawLine(0, startY, timeColumnWidth - dayGap, stopY, gridPaint);

    }

    /**
     * c equals 0 only on the first pass, so the first slot always gets a date. After that, a date
     * is written each time two consecutive slots fall on different calendar days, half a slot past
     * the last slot of the earlier day.
     */
    private void drawDateHeaders(Canvas canvas){

        // Draw the date row background.
        canvas.drawRect(timeColumnWidth, 0, getWidth(), dateRowHeight, dateHeaderPaint);

        SimpleDateFormat formatter = new SimpleDateFormat("EEEE, MMM d", LocalizationManager.getLocale(context));
        long lastDate = 0;

        for(int i = 0, c = 0; i < rowRects.size(); i++, c++){

            long rowDate = rowRects.keyAt(i);

            if(c == 0){
                RowRect rowRect = rowRects.get(rowDate);
                float dateX = rowRect.rect.left + dayColumnWidth/2 + padding*2;
                canvas.drawText(formatter.format(DateTimeUtils.parseDatabaseTimeToCalendar(rowDate).getTime()).toUpperCase(Locale.getDefault()), dateX, dateRowHeight - verticalPadding, dateTextPaint);
            }

            if(lastDate != 0){
                if(DateTimeUtils.getStartOfDay(rowDate).compareTo(DateTimeUtils.getStartOfDay(lastDate)) != 0){
                    RowRect rowRect = rowRects.get(lastDate);
                    float dateX = rowRect.rect.right + dayColumnWidth/2 + padding*2;

                    canvas.drawText(formatter.format(DateTimeUtils.parseDatabaseTimeToCalendar(rowDate).getTime()).toUpperCase(Locale.getDefault()), dateX, dateRowHeight - verticalPadding, dateTextPaint);
                }
            }

            lastDate = rowDate;
        }
    }

    /**
     * Draws the slot label band and each slot label at the position fixed in buildRowRects().
     */
    private void drawRowLabels(Canvas canvas){
        // Draw the time row background.
        canvas.drawRect(timeColumnWidth, dateRowHeight, getWidth(), dateRowHeight + headerRowHeight + verticalPadding * 2, dateHeaderPaint);

        // Draw the row labels
        for(int i = 0; i < rowRects.size(); i++){
            long rowDate = rowRects.keyAt(i);
            RowRect rowRect = rowRects.get(rowDate);

            RowLabel label = rowRect.getLabel();
            String name = label.getName();
            PointF namePosition = label.getPosition();

            canvas.drawText(name, namePosition.x, namePosition.y, dateTextPaint);
        }
    }

    /**
     * For each slot column, collects one horizontal segment per band boundary that lies below the
     * header and above the view bottom. It clips the start to the label column edge and draws the
     * batch with drawLines.
     */
    private void drawGridLines(Canvas canvas, boolean isRevert){
        // Draw the horizontal grid lines.
        int maxLines = ((int) ((getHeight() - dateRowHeight - headerRowHeight - verticalPadding * 2) / rowHeight) + 1) * (visibleDays + 1);
        float left;

        float[] lines = new float[maxLines * 4];

        int firstVisibleDayIndex = (int) Math.floor(scrollPosition.x / (dayColumnWidth + dayGap));

        float xPos;
        if(isRevert){
            xPos = scrollPosition.x;
        }else{
            xPos = scrollPosition.x + firstVisibleDayIndex * (dayColumnWidth + dayGap) + timeColumnWidth;
        }

        float startDay = (isRevert) ? -firstVisibleDayIndex : firstVisibleDayIndex;

        for (int i = firstVisibleDayIndex + 1; i <= startDay + visibleDays + 1; i++) {

            left = xPos < timeColumnWidth ? timeColumnWidth : xPos;

            int c = 0;
            for (int j = 0; j < locationCount + 1; j++) {
                // Calculate top.
                float top = dateRowHeight + headerRowHeight + verticalPadding * 2 + scrollPosition.y + rowHeight * j;

                // Calculate lines paths.
                boolean isValid = (
                        top > dateRowHeight + headerRowHeight + verticalPadding * 2 + locationTextHeight / 2 - lineWidth &&
                                top < getHeight() &&
                                dayColumnWidth + xPos - left > 0);

                if (isValid) {

                    lines[c * 4] = left;
                    lines[c * 4 + 1] = top;
                    lines[c * 4 + 2] = dayColumnWidth + xPos;
                    lines[c * 4 + 3] = top;
                    c++;
                }
            }

            // Draw!
            canvas.drawLines(lines, gridPaint);
            xPos += dayColumnWidth + dayGap;
        }
    }

    /**
     * Groups events by location uuid, comparing case-insensitively. Each location's count is 1
     * plus the largest number of later events in list order that overlap one event. Example: A
     * overlaps B and C, B overlaps C: A sees 2, so the count is 3. A location with no events gets
     * 1.
     */
    private void computeEventOverlaps(){
        eventsByLocation.clear();
        overlapCounts.clear();

        for(int i = 0; i < locationsList.size(); i++){
            String uuid = locationsList.get(i).getUuid();

            eventsByLocation.put(uuid, new ArrayList<>());
            overlapCounts.put(uuid, 1);

            for(ScheduleViewEvent event : scheduleViewEvents){
                if(event.getLocation().getUuid().equalsIgnoreCase(uuid)){
                    eventsByLocation.get(uuid).add(event);
                }
            }

            List<ScheduleViewEvent> events = eventsByLocation.get(uuid);
            int maxOverlaps = 0;
            int currentOverlaps = 0;

            for(int j = 0; j < events.size(); j++){
                maxOverlaps = Math.max(maxOverlaps, currentOverlaps);
                currentOverlaps = 0;

                for(int k = j; k < events.size(); k++){
                    if(j == k) continue;

                    if(ScheduleEventUtils.isOverlapping(events.get(j), events.get(k))){
                        currentOverlaps++;
                    }
                }
            }

            maxOverlaps++;

            overlapCounts.put(uuid, maxOverlaps);
        }
    }

    /**
     * For each visible location, the band is split into sub-rows, one per overlap count, capped at
     * 3 when merging. Each event gets an x span from its start and end slots and a sub-row from
     * ScheduleEventUtils.placeInRow, and the results are stored on the event for tap hit-testing.
     */
    private void drawEventsByColumn(Canvas canvas){

        float multiplier = dayColumnWidth / 60;

        for(int i = 0; i < locationsList.size(); i++){
            String uuid = locationsList.get(i).getUuid();

            List<ScheduleViewEvent> events = eventsByLocation.get(uuid);

            int overlaps = overlapCounts.get(uuid);

            ColumnRect colRect = columnRects.get(uuid);

            if(colRect == null) continue;

            float colHeight = colRect.rect.bottom - colRect.rect.top;

            // Indexes 0 to overlaps - 1 are pre-created; placeInRow fills these lists, and the
            // merge step reads them back by index.
            HashMap<Integer, ArrayList<ScheduleViewEvent>> eventsByRow = new LinkedHashMap<>();

            // Initialize dictionary lists with an index numbered via overlap count
            for(int j = 0; j < overlaps; j++){
                eventsByRow.put(j, new ArrayList<>());
            }

            ScheduleEventUtils.sortEvents(events);

            int rowTotal = (mergeOverlappingEvents && overlaps > 3) ? 3 : overlaps;
            // This local shadows the rowHeight field, so below it means one sub-row. Example: a
            // 178 px band with 5 overlaps and merging on gives 3 sub-rows of about 59.3 px.
            float rowHeight =  colHeight / rowTotal;

            // Place each event in its calculated row
            for(ScheduleViewEvent event : events){
                Calendar start = event.getStartTimeCalendar();
                Calendar end = event.getEndTimeCalendar();

                // Ignore events with invalid time span
                if(start.compareTo(end) >= 0) continue;

                EventRect eventRect = new EventRect(event, null);

                Calendar calendarStart = DateTimeUtils.getStartOfTime(start.getTimeInMillis());
                Calendar calendarEnd = DateTimeUtils.getStartOfTime(end.getTimeInMillis());

                // Events whose start or end slot is not in the current slot map are skipped for
                // this frame, and their stored rect is left unchanged.
                RowRect rowRectStart = rowRects.get(calendarStart.getTimeInMillis());
                if(rowRectStart == null) continue;

                RowRect rowRectEnd = rowRects.get(calendarEnd.getTimeInMillis());
                if(rowRectEnd == null) continue;

                eventRect.left = rowRectStart.rect.left;
                eventRect.right = rowRectEnd.rect.right;

                int minStart = start.get(Calendar.MINUTE);
                int minEnd = end.get(Calendar.MINUTE);

                // Example: 120 px slots, 2 px per minute. An event from 9:15 to 10:45 starts 30 px
                // into the 9:00 slot and ends 30 px before the right edge of the 10:00 slot; an
                // end of exactly 10:00 stops at the left side of that slot.
                eventRect.left = rowRectStart.rect.left + minStart * multiplier;
                eventRect.right = rowRectEnd.rect.right - (60-minEnd) * multiplier;

                event.setEventRect(eventRect);

                // An event with no overlap fills the whole band. Otherwise it takes its sub-row,
                // with a 3 px gap at the bottom unless the row index equals rowTotal.
                if(!ScheduleEventUtils.hasOverlappingEvent(event, events)){
                    eventRect.top = colRect.rect.top;
                    eventRect.bottom = colRect.rect.bottom;
                }else{
                    int row = ScheduleEventUtils.placeInRow(event, eventsByRow);

                    float yOffset = (row == rowTotal) ? 0 : 3;

                    eventRect.top = colRect.rect.top + (rowHeight * row);
                    eventRect.bottom = colRect.rect.bottom - (colHeight - rowHeight * (row + 1)) - yOffset;
                }

                float paddingLeft = (event.getTrackColor() != -1) ? trackWidth : 0;

                eventRect.rect = new RectF(eventRect.left + paddingLeft, eventRect.top, eventRect.right, eventRect.bottom);
                event.setEventRect(eventRect);
            }

            // Generate a special event for "more" events

            ArrayList<ScheduleViewEvent> moreEvents = new ArrayList<>();

            // Sub-rows 2 and up are gathered into one block in the third sub-row, spanning from
            // the leftmost to the rightmost of their rects; 1E9 is the starting minimum. Each
            // merged event gets that shared rect, so tapping the block reports all of them.
            if(mergeOverlappingEvents && eventsByRow.size() > 3){
                for(int c = 2; c < eventsByRow.size(); c++){
                    ArrayList<ScheduleViewEvent> moreRow = eventsByRow.get(c);
                    moreEvents.addAll(moreRow);
                }

                int rowCount = 3;
                float moreRowHeight = colHeight / rowCount;

                float moreLeft = 1E9f;
                float moreRight = 0f;
                float moreTop = colRect.rect.top + moreRowHeight * 2;
                float moreBottom = colRect.rect.bottom - (colHeight - moreRowHeight * (rowCount)) - 3;

                for(ScheduleViewEvent event : moreEvents){
                    float left = event.getEventRect().rect.left;

                    if(!(moreLeft < left)){
                        moreLeft = left;
                    }

                    float right = event.getEventRect().rect.right;

                    if(moreRight <= right){
                        moreRight = right;
                    }
                }

                for(ScheduleViewEvent event : moreEvents){
                    EventRect moreRect = event.getEventRect();
                    moreRect.left = moreLeft;
                    moreRect.right = moreRight;
                    moreRect.top = moreTop;
                    moreRect.bottom = moreBottom;

                    moreRect.rect = new RectF(moreRect.left, moreRect.top, moreRect.right, moreRect.bottom);
                    event.setEventRect(moreRect);
                }

                if(moreEvents.size() > 0){
                    EventRect moreRect = moreEvents.get(0).getEventRect();

                    // A label-only event, drawn with the highlight paint and the smaller text
                    // size.
                    ScheduleViewEvent moreEvent = new ScheduleViewEvent( "+ " + LocalizationManager.getString("more"), null);


                    drawEventBackground(canvas, moreRect);
                    drawEventText(moreEvent, moreRect, canvas, true, true, 0);
                }
            }



            // Draw the events by column
            for(ScheduleViewEvent event : events){

                // Merged events were already drawn as the shared block; events skipped earlier
                // keep whatever rect they had before.
                if(moreEvents.contains(event)) continue;

                EventRect eventRect = event.getEventRect();

                if (eventRect == null) continue;

                drawEventBackground(canvas, eventRect);

                drawTrackStripe(event.getTrackColor(), trackWidth, eventRect, canvas);

                // Register the favorite icon and get it's size as offset increase
                float favoritePadding = 0;
                if(event.isFavorited()){
                    favoritePadding = drawFavoriteIcon(eventRect, canvas);
                    favoritePadding += eventPadding/2;
                }

                // Events that share their band with an overlapping event use the smaller text
                // paint.
                drawEventText(event, eventRect, canvas, ScheduleEventUtils.hasOverlappingEvent(event, events), false, favoritePadding);

            }
        }
    }

    /**
     * Every valid event gets a fresh EventRect with no RectF before placement. An event whose
     * location or slots are off-screen therefore keeps a null rect, and tap hit-testing ignores
     * it. Events placed here always fill their whole location band.
     */
    private void drawEventsFlat(Canvas canvas){

        // Initialize the list of eventRects.
        ArrayList<EventRect> eventRects = new ArrayList<>();
        for (ScheduleViewEvent event : scheduleViewEvents) {

            Calendar calendarStart = event.getStartTimeCalendar();
            Calendar calendarEnd = event.getEndTimeCalendar();
            // Ignore events with invalid time span
            if(calendarStart.compareTo(calendarEnd) >= 0) continue;

            EventRect eventRect = new EventRect(event, null);
            event.setEventRect(eventRect);

            eventRects.add(eventRect);
        }

        float multiplier = dayColumnWidth / 60;

        // Draw the events in flat list
        for (EventRect eventRect : eventRects) {

            ScheduleViewEvent event = eventRect.event;
            String uuid = event.getLocation().getUuid();
            ColumnRect colRect = columnRects.get(uuid);

            if(colRect == null) continue;

            eventRect.top = colRect.rect.top;
            eventRect.bottom = colRect.rect.bottom;

            Calendar calendarStart = DateTimeUtils.getStartOfTime(event.getStartTimeCalendar().getTimeInMillis());
            Calendar calendarEnd = DateTimeUtils.getStartOfTime(event.getEndTimeCalendar().getTimeInMillis());

            RowRect rowRectStart = rowRects.get(calendarStart.getTimeInMillis());
            if(rowRectStart == null) continue;

            RowRect rowRectEnd = rowRects.get(calendarEnd.getTimeInMillis());
            if(rowRectEnd == null) continue;

            eventRect.left = rowRectStart.rect.left;
            eventRect.right = rowRectEnd.rect.right;

            int minStart = event.getStartTimeCalendar().get(Calendar.MINUTE);
            int minEnd = event.getEndTimeCalendar().get(Calendar.MINUTE);

            eventRect.left = rowRectStart.rect.left + minStart * multiplier;
            eventRect.right = rowRectEnd.rect.right - (60-minEnd) * multiplier;

            float paddingLeft = (event.getTrackColor() != -1) ? trackWidth : 0;

            eventRect.rect = new RectF(eventRect.left + paddingLeft, eventRect.top, eventRect.right, eventRect.bottom);

            drawEventBackground(canvas, eventRect);

            drawTrackStripe(event.getTrackColor(), paddingLeft, eventRect, canvas);

            // Register the favorite icon and get it's size as offset increase
            float favoritePadding = 0;
            if(event.isFavorited()){
                favoritePadding = drawFavoriteIcon(eventRect, canvas);
                favoritePadding += eventPadding/2;
            }

            drawEventText(event, eventRect, canvas, false, false, favoritePadding);

            event.setEventRect(eventRect);
        }
    }

    /**
     * Because the stroke width equals the slot width, each line paints a solid band over the whole
     * slot. Every second slot in time order is shaded, starting with the first, which gives
     * alternating stripes.
     */
    private void drawHourSeparators(Canvas canvas){

        // Loop through the time columns and draw a separator on every second one
        for(int i = 0, c = 0; i < rowRects.size(); i++){
            long rowDate = rowRects.keyAt(i);
            RowRect rect = rowRects.get(rowDate);

            float startX = rect.rect.right - dayColumnWidth/2;
            float startY = 0;

            float stopY = (float) getHeight();

            if(c % 2 == 0) canvas.drawLine(startX, startY, startX, stopY, hourSeparatorPaint);
            c++;
        }
    }

    /**
     * Draws a vertical line just past the last slot of a day whenever the next slot in time order
     * starts a different calendar day.
     */
    private void drawDaySeparators(Canvas canvas){
        // Loop through the days to draw separators
        long lastDate = 0;
        for(int i = 0; i < rowRects.size(); i++){
            long rowDate = rowRects.keyAt(i);

            if(lastDate != 0){
                if(DateTimeUtils.getStartOfDay(rowDate).compareTo(DateTimeUtils.getStartOfDay(lastDate)) != 0){
                    RowRect rect = rowRects.get(lastDate);

                    float startX = rect.rect.right + separatorWidth;
                    float startY = 0;

                    float stopY = (float) getHeight();

                    canvas.drawLine(startX, startY, startX, stopY, daySeparatorPaint);
                }
            }

            lastDate = rowDate;
        }
    }

    /**
     * The nine-patch is fetched from resources on every call. The shadowed nine-patch is used when
     * the flag is set; otherwise a flat rectangle is drawn with eventBackgroundPaint.
     */
    private void drawEventBackground(Canvas canvas, EventRect eventRect){


        NinePatchDrawable drawable = (NinePatchDrawable) getResources().getDrawable(R.drawable.km_detail_section_body_background);

        if(drawable != null && drawEventWithShadow){
            drawable.setBounds(new Rect((int)eventRect.rect.left, (int)eventRect.rect.top, (int)eventRect.rect.right, (int)eventRect.rect.bottom));
            drawable.draw(canvas);

        }else{
            canvas.drawRect(eventRect.rect, eventBackgroundPaint);
        }
    }

    /**
     * A colour of -1 means no stripe. The stripe runs from the unpadded left edge across
     * paddingLeft pixels, ending 5 px short of the bottom when shadows are drawn.
     */
    private void drawTrackStripe(int color, float paddingLeft, EventRect eventRect, Canvas canvas){
        if (color == -1) return;

        // Shorten the stripe when the event is drawn with a shadow
        float extra = (drawEventWithShadow) ? 5f : 0f;
        RectF trackRect = new RectF(eventRect.left, eventRect.top, eventRect.left + paddingLeft, eventRect.bottom - extra);
        Paint p = new Paint();
        p.setColor(color);
        canvas.drawRect(trackRect, p);
    }

    /**
     * The highlight paint overrides the size choice made by isResized. The name is bold with a
     * trailing space, and a null name leaves the text empty. Nothing is drawn when the inner box,
     * minus eventPadding on each side and leftOffset, has negative size or is shorter than one
     * line.
     */
    private void drawEventText(ScheduleViewEvent event, EventRect eventRect, Canvas canvas, boolean isResized, boolean isHighlighted, float leftOffset){

        TextPaint paint = (!isResized) ? eventTextPaint : eventTextAltPaint;
        paint = (isHighlighted) ? eventTextHighlightPaint : paint;

        // Prepare the name of the event.
        SpannableStringBuilder bob = new SpannableStringBuilder();

        if (event.getName() != null) {
            bob.append(event.getName());
            bob.setSpan(new StyleSpan(Typeface.BOLD), 0, bob.length(), 0);
            bob.append(' ');
        }

        // Get text dimensions.
        RectF rect = eventRect.rect;

        if(rect == null) return;

        // Return if text will not at least fit
        if(rect.right - rect.left - eventPadding*2 - leftOffset < 0) return;
        if(rect.bottom - rect.top - eventPadding*2 < 0) return;

        int height = (int) (rect.bottom - rect.top - eventPadding*2);
        int width = (int) (rect.right - rect.left - eventPadding*2 - leftOffset);

        StaticLayout textLayout = new StaticLayout(bob, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

        int lineHeight = textLayout.getHeight() / textLayout.getLineCount();

        // Check if there is even room to draw a whole line
        if(height < lineHeight) return;

        // The text is ellipsized to i lines' worth of pixel width and laid out again, dropping one
        // line per pass until the layout fits. Example: a 100 px box with 30 px lines starts at 3
        // lines.
        int availableLines = height / lineHeight;
        // Compute the new string and retry drawing with one line less until it fits the available height
        for(int i = availableLines; true; i--){
            CharSequence ellipsized = TextUtils.ellipsize(bob, paint, i * width, TextUtils.TruncateAt.END);

            width = (int) (rect.right - rect.left - eventPadding*2 - leftOffset);

            textLayout = new StaticLayout(ellipsized, paint, width, Layout.Alignment.ALIGN_NORMAL, 1.0f, 0, false);

            if(textLayout.getHeight() <= height){
                break;
            }
        }

        canvas.save();
        // The text origin is the inner top-left corner, shifted right by leftOffset to clear a
        // left-side favourite icon.
        canvas.translate(rect.left + eventPadding + leftOffset, rect.top + eventPadding);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /*
    * Draws the favorite icon depending if user wants it to be right or left.
    *
    * @return: the width of the icon as it will need to be accounted for in adding padding to the left
    * to the rest of the text
    * */
    private float drawFavoriteIcon(EventRect eventRect, Canvas canvas){

        // The icon side is 30 px, reduced to the event width when narrower. It sits in the
        // bottom-right corner or inset at the top-left, and SRC_IN tints the icon shape with the
        // configured highlight colour. The bitmap is decoded on every call, and the side length is
        // returned.
        RectF rect = eventRect.rect;
        if(rect == null) return 0;

        if(rect.right - rect.left < 0) return 0;
        if(rect.bottom - rect.top < 0) return 0;

        // Get small myplan on icon
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap favoriteIcon = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.action_myplan_on, options);

        // The icon side is limited by the width of the event block
        float iconSide = 30;
        float availableSideX = rect.right - rect.left;

        if(availableSideX < iconSide){
            iconSide = availableSideX;
        }

        float offset = iconSide;

        RectF iconRect = (showFavoriteRight) ? new RectF(rect.right - iconSide, rect.bottom - iconSide, rect.right, rect.bottom) : new RectF(rect.left + eventPadding/2, rect.top + eventPadding, rect.left + iconSide + eventPadding/2, rect.top + iconSide + eventPadding);
        Paint iconPaint = new Paint();
        int highlightColor = CurrentEventConfigurationProvider.getFavoriteHighlightColor();
        iconPaint.setColorFilter(new PorterDuffColorFilter(highlightColor, PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(favoriteIcon, null, iconRect, iconPaint);

        return offset;
    }

    /**
     * The default interpreter is created on first use; the field is assigned only here. Location
     * labels are upper-cased, with "" when that throws, for example on a null label. Times are
     * parsed with minutes zeroed, and the two-argument form puts hour time on time2's date.
     */
    public DateTimeLocationInterpreter getDateTimeInterpreter() {
        if (dateTimeInterpreter == null) {
            dateTimeInterpreter = new DateTimeLocationInterpreter() {
                @Override
                public String interpretLocation(String location) {
                    try {
                        return location.toUpperCase(Locale.getDefault());
                    } catch(Exception e) {
                        e.printStackTrace();
                        return "";
                    }
                }

                @Override
                public Calendar interpretTime(long time) {
                    Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(time);
                    calendar.set(Calendar.MINUTE, 0);
                    return calendar;
                }

                @Override
                public Calendar interpretTime(int time, long time2) {
                    Calendar calendar = DateTimeUtils.parseDatabaseTimeToCalendar(time2);
                    calendar.set(Calendar.HOUR_OF_DAY, time);
                    calendar.set(Calendar.MINUTE, 0);
                    return calendar;
                }
            };
        }
        return dateTimeInterpreter;


    }

    /**
     * Axis lock states for a drag; NONE means no drag or fling is being tracked.
     */
    enum ScrollDirection {
        NONE, LEFT, RIGHT, VERTICAL
    }

    /**
     * Animates x from its current value to 0 over scrollDuration, leaves y as it is, and clears
     * both direction states.
     */
    private void resetScroll() {
        // Scroller is null until init() has been called.
        if (scroller == null) return;

        scroller.forceFinished(true);
        scroller.startScroll((int)scrollPosition.x, (int)scrollPosition.y, -(int)scrollPosition.x, 0, scrollDuration);
        ViewCompat.postInvalidateOnAnimation(ScheduleView.this);

        // Set status
        scrollDirection = lastScrollDirection = ScrollDirection.NONE;
    }

    /**
     * The position that takes effect is the direct assignment: -xPos with revert, xPos without.
     * Both callers set nowScrolled or scrolledToDay first, and after that computeScroll() no
     * longer copies scroller positions into scrollPosition.
     */
    private void scrollToOffset(float xPos) {
        scroller.forceFinished(true);

        scrollPosition.x = (int) ((revertScrollEnabled) ? -xPos : xPos);
        scroller.startScroll((int) scrollPosition.x, (int) scrollPosition.y, (revertScrollEnabled) ? (int)scrollPosition.x : -(int)scrollPosition.x, 0, scrollDuration);

        ViewCompat.postInvalidateOnAnimation(ScheduleView.this);

        // Set status
        scrollDirection = lastScrollDirection = ScrollDirection.NONE;
    }

    /**
     * Runs once. It walks slots in time order to the first one on dateMillis's day and scrolls to
     * the slot just before it. It does nothing if the first slot is already on that day or if no
     * slot matches.
     */
    private void scrollToToday(){

        if(scrolledToDay) return;

        scrolledToDay = true;
        long lastDate = 0;
        for(int i = 0; i < rowRects.size(); i++){
            long rowDate = rowRects.keyAt(i);

            if(DateTimeUtils.getStartOfDay(rowDate).compareTo(DateTimeUtils.getStartOfDay(getDateMillis())) == 0){
                if(lastDate != 0){
                    RowRect lastRect = rowRects.get(lastDate);
                    scrollToOffset(lastRect.rect.left);
                }
                break;
            }

            lastDate = rowDate;
        }
    }

    /**
     * The icon is 20 dp square, placed 10 dp from the right and bottom edges and tinted with the
     * primary colour. onDraw() skips it during a pinch.
     */
    private void drawZoomIcon(Canvas canvas){
        // Get the zoom icon
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap favoriteIcon = BitmapFactoryInstrumentation.decodeResource(getResources(), R.drawable.action_zoom, options);

        // Place the icon in the bottom right corner
        float iconSideOffset = Utils.dpToPx(20, context);
        float iconSide = Utils.dpToPx(10, context);

        RectF iconRect =  new RectF(getWidth() - iconSideOffset - iconSide, getHeight() - iconSideOffset - iconSide, getWidth() - iconSide, getHeight() - iconSide);
        Paint iconPaint = new Paint();
        iconPaint.setColorFilter(new PorterDuffColorFilter(ColorUtils.getPrimaryColor(), PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(favoriteIcon, null, iconRect, iconPaint);
    }
}
