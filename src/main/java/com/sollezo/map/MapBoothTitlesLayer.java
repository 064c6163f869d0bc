/*
 * Places a text label for each map annotation at its normalized centroid and, on every layout
 * pass, picks one of two label sets by available width: full top/bottom titles or compact
 * booth-number titles. setupFromCursor reads annotations, resolves label texts from the database
 * and inflates both label views per annotation. onLayout then runs a fixed pipeline over the
 * active set: switch visibility, compute rectangles, hide overlaps, rebuild the visible/invisible
 * uuid lists, and write positions into the layout params. Per-view state is kept in view tags
 * (centroid, rectangle, current and previous visibility, uuid), which later steps read back and
 * cast, so every view needs those tags set before layout.
 */
package com.sollezo.map;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.Rect;
import android.os.Build;
import android.text.TextUtils;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class MapBoothTitlesLayer extends AbsoluteLayout {

    /**
     * Rebuilt on every layout from the active label set: uuids whose label survived overlap
     * removal go here, and the rest go into invisibleUuids.
     */
    public List<String> visibleUuids = new ArrayList<>();
    public List<String> invisibleUuids = new ArrayList<>();
    /**
     * Size of this layout from the last onLayout, used to scale normalized centroids into pixels.
     */
    int layoutWidth, layoutHeight;

    //tag key constants to keep track of all the booth view layout params
    int centroidTagKey = R.id.centroid, rectangleTagKey = R.id.rectangle, currentVisibilityTagKey = R.id.currentVisibility, previousVisibilityTagKey = R.id.previousVisibility, uuidTagKey = R.id.uuid;

    //collections for booth titles
    private HashMap<String, String> topTexts = new HashMap<>();
    private HashMap<String, String> bottomTexts = new HashMap<>();
    private HashMap<String, PointF> centroidPoints = new HashMap<>();

    //toggle variables depending on os version
    private boolean useAlphaFade = false;
    /**
     * Width in pixels that one text-size unit needs; the layout width divided by this gives the
     * size used to choose between full and number titles.
     */
    private int unitWidth = 300;

    //collection of all the booth titles
    private List<View> titleViews = new ArrayList<>();
    Context context;
    private List<View> numberTitleViews = new ArrayList<>();


    /**
     * Chooses alpha-based or visibility-based hiding by SDK level, since View.setAlpha is only
     * available from API 11, and uses a smaller unit width on older devices.
     */
    public MapBoothTitlesLayer(Context context) {
        super(context);
        this.context = context;

        if (Build.VERSION.SDK_INT >= 11) {
            useAlphaFade = true;
            unitWidth = 300;
        } else {
            useAlphaFade = false;
            unitWidth = 200;
        }

        topTextColor = CurrentEventConfigurationProvider.getMapExhibitorInfoTopTextColor();
        bottomTextColor = CurrentEventConfigurationProvider.getMapExhibitorInfoBottomTextColor();
        setBackground(MapUtils.getLayoutBackgroundColor(context.getResources().getColor(android.R.color.transparent)));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        layoutWidth = r - l;
        layoutHeight = b - t;

        //switch between booth titles and booth number titles
        final int booth_text_size = layoutWidth / unitWidth;
        List<View> currentTitleViews;
        final int default_size = getResources().getInteger(R.integer.mediumDefault);

        if (booth_text_size >= (default_size)) {
            currentTitleViews = titleViews;
            setTitleVisibility(1, 0);//switch to booth title view
            setTextSizes(default_size, false, currentTitleViews);
        } else {
            currentTitleViews = numberTitleViews;
            setTitleVisibility(0, 1);//switch to booth number title view
            setTextSizes(
                    booth_text_size,
                    true,
                    currentTitleViews
            );
        }
        // Order matters: positions must exist before overlap tests, and overlap results must exist
        // before the uuid lists and visibility changes are applied.
        positionTitles(currentTitleViews);
        hideOverlappingTitles(currentTitleViews);
        collectVisibleUuids(currentTitleViews);
        applyLayoutParams(currentTitleViews);

        // The superclass lays out children using the AbsoluteLayout params just updated.
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Reads from the cursor's current position with moveToNext, so it should be positioned before
     * the first row. Top texts, and the bottom texts filled by the fallback query, are resolved
     * before addBoothTitle, which reads them.
     */
    public void setupFromCursor(Cursor annotationsCursor) {

        //clear previous values
        topTexts.clear();
        bottomTexts.clear();
        centroidPoints.clear();
        visibleUuids.clear();
        invisibleUuids.clear();
        titleViews.clear();
        numberTitleViews.clear();


        //create the titles for each annotation
        ContentValues cv;
        while (annotationsCursor.moveToNext()) {
            cv = new ContentValues();
            DatabaseUtils.copyCursorToContentValues(annotationsCursor, cv);
            AnnotationWrapper annotation = new AnnotationWrapper(cv);
            String uuid = annotation.getUuid();
            String topText = resolveTopText(uuid);
            topTexts.put(uuid, topText);
            String centroidNormalized = annotation.getCentroidNormalized();
            centroidPoints.put(uuid, AnnotationWrapper.getCentroidNormalizedPoint(centroidNormalized));
            // Each annotation gets one full title and one number title, keeping the two lists
            // index-aligned.
            addBoothTitle(uuid);

        }
        //force layout
        requestLayout();

    }

    /**
     * The number title shows the bottom text (the booth number) in the top-text color; labels with
     * no text are left as inflated.
     */
    private void addBoothTitle(String uuid) {

        //add booth title view
        View titleView = View.inflate(context, R.layout.map_booth_title, null);

        TextView topLabel = (TextView) titleView.findViewById(R.id.top_label);
        TextView bottomLabel = (TextView) titleView.findViewById(R.id.bottom_label);
        if (topLabel != null && topTexts.get(uuid) != null) {
            topLabel.setTextColor(topTextColor);
            topLabel.setText(topTexts.get(uuid));
        }
        if (bottomLabel != null && bottomTexts.get(uuid) != null) {
            bottomLabel.setTextColor(bottomTextColor);
            bottomLabel.setText(bottomTexts.get(uuid));
        }


        //add number title view
        View numberTitleView = View.inflate(context, R.layout.map_booth_number_title, null);

        TextView numberTitleLabel = (TextView) numberTitleView.findViewById(R.id.main_label);
        if (numberTitleLabel != null && bottomTexts.get(uuid) != null) {
            numberTitleLabel.setTextColor(topTextColor);
            numberTitleLabel.setText(bottomTexts.get(uuid));
        }

        //set tag properties
        titleView.setTag(centroidTagKey, centroidPoints.get(uuid));
        numberTitleView.setTag(centroidTagKey, centroidPoints.get(uuid));

        // Visibility tags must be non-null Booleans because later steps unbox them and a missing
        // tag would throw.
        titleView.setTag(currentVisibilityTagKey, true);
        numberTitleView.setTag(currentVisibilityTagKey, true);

        titleView.setTag(uuidTagKey, uuid);
        numberTitleView.setTag(uuidTagKey, uuid);

        //add views to the layout
        addView(titleView);
        // Full titles start hidden and number titles shown, until the first layout picks the
        // active set.
        setViewVisibility(titleView, View.INVISIBLE, 0);
        addView(numberTitleView);
        setViewVisibility(numberTitleView, View.VISIBLE, 0);

        titleViews.add(titleView);
        numberTitleViews.add(numberTitleView);
    }


    /**
     * Centers each label's measured rectangle on its centroid, e.g. centroid (0.5, 0.25) in a
     * 1000x800 layout with a 100x40 label gives the rect (450,180,550,220). It also saves the
     * current visibility as previous and resets current to true so overlap tests start fresh.
     */
    private void positionTitles(List<View> views) {
        for (int i = 0; i < views.size(); i++) {
            View titleView = views.get(i);
            View mapBoothTitleView = titleView.findViewById(R.id.map_booth_title);

            PointF centroid = (PointF) titleView.getTag(centroidTagKey);

            // Measured sizes come from the measure pass that precedes onLayout.
            final int layoutParamsWidth = mapBoothTitleView.getMeasuredWidth();
            final int layoutParamsHeight = mapBoothTitleView.getMeasuredHeight();

            int layoutParamsX = (int) (centroid.x * layoutWidth - layoutParamsWidth * 1f / 2);
            int layoutParamsY = (int) (centroid.y * layoutHeight - layoutParamsHeight * 1f / 2);
            Rect rect = new Rect();
            rect.set(layoutParamsX, layoutParamsY, layoutParamsX + layoutParamsWidth, layoutParamsY + layoutParamsHeight);
            titleView.setTag(rectangleTagKey, rect);
            boolean currentVisibility = (Boolean) titleView.getTag(currentVisibilityTagKey);
            titleView.setTag(previousVisibilityTagKey, currentVisibility);
            titleView.setTag(currentVisibilityTagKey, true);
        }
    }

    /**
     * A label is hidden when it intersects any other label still marked visible. Because hidden
     * labels are skipped as obstacles, for two overlapping labels A then B, A is hidden when
     * tested against B and B then stays visible, so later labels in the list win.
     */
    private void hideOverlappingTitles(List<View> views) {
        for (int i = 0; i < views.size(); i++) {
            View titleView = views.get(i);
            Rect rect = (Rect) titleView.getTag(rectangleTagKey);
            for (int j = 0; j < views.size(); j++) {

                View anotherTitleView = views.get(j);
                boolean currentVisibility = (Boolean) anotherTitleView.getTag(currentVisibilityTagKey);
                if (anotherTitleView == titleView || !currentVisibility)
                    continue;

                Rect r = (Rect) anotherTitleView.getTag(rectangleTagKey);

                if (Rect.intersects(rect, r)) {
                    titleView.setTag(currentVisibilityTagKey, false);
                    break;
                }
            }
        }
    }

    /**
     * Append uuid to the visible or invisible list
     */
    private void collectVisibleUuids(List<View> views) {
        visibleUuids.clear();
        invisibleUuids.clear();
        for (int i = 0; i < views.size(); i++) {
            View titleView = views.get(i);
            String uuid = (String) titleView.getTag(uuidTagKey);
            boolean currentVisibility = (Boolean) titleView.getTag(currentVisibilityTagKey);
            if (currentVisibility)
                visibleUuids.add(uuid);
            else {
                if(!(Boolean)titleView.getTag(currentVisibilityTagKey)
                        ) invisibleUuids.add(uuid);
            }
        }
    }

    /**
     * Moves each label to its rectangle's top-left corner and fades or hides it only when its
     * visibility changed since the previous pass.
     */
    private void applyLayoutParams(List<View> views) {
        for (int i = 0; i < views.size(); i++) {
            View titleView = views.get(i);

            AbsoluteLayout.LayoutParams params = (AbsoluteLayout.LayoutParams)titleView.getLayoutParams();
            Rect layoutRect = (Rect)titleView.getTag(rectangleTagKey);
            params.x = layoutRect.left;
            params.y = layoutRect.top;

            boolean previously = (Boolean)titleView.getTag(previousVisibilityTagKey);
            boolean currently = (Boolean)titleView.getTag(currentVisibilityTagKey);

            //if it was not visible but currently visible, fade it in or change visibility
            if(!previously && currently) {
                //fade it in
                setViewVisibility(titleView, View.VISIBLE, 1);
            } else if(previously && !currently){//if it was visible but it is not visible currently, fadeOut it or change visibility
                setViewVisibility(titleView, View.INVISIBLE, 0);
            }
            titleView.setLayoutParams(params);
        }
    }

    private int topTextColor;
    private int bottomTextColor;

    /**
     * Uses the top text from the first LOCATION row for this annotation; when there is no such
     * row, it falls back to booth lookups, which also fill the bottom text.
     */
    private String resolveTopText(String uuid) {
        ContentValues cv = DBQueriesProvider.getLocationFirstRowQuery
                (
                        getContext(),
                        uuid,
                        LOCATION.ANNOTATION,
                        true
                ).toContentValues(getContext());

        return cv != null ? extractTopText(cv) : queryFallbackLabels(uuid);
    }

    private String extractTopText(ContentValues contentValues) {
        return contentValues.getAsString(LOCATION.ROW_TOP);
    }

    /**
     * Finds booth locations for the annotation (single quotes doubled for SQL) and records a
     * non-empty booth number as the bottom text, where a later row overwrites an earlier one. It
     * then looks up the booths by uuid: one booth yields its top text, several yield a shared
     * localized string, none yields null.
     */
    private String queryFallbackLabels(String uuid) {
        String top;
        String where = EntityColumns.BOOTH_LOCATION.ANNOTATION + " in ('" + String.valueOf(uuid).replace("'", "''") + "')";
        StringBuilder whereBuilder = new StringBuilder();
        String[] projection = {EntityColumns._ID, EntityColumns.BOOTH_LOCATION.BOOTH, EntityColumns.BOOTH_LOCATION.BOOTH_NUMBER};
        Cursor boothIds = DBQueriesProvider.getBoothLocationQuery(getContext(), null, where, projection).toCursor(getContext());
        if (boothIds != null && boothIds.getCount() > 0) {
            String boothId;
            while (boothIds.moveToNext()) {
                boothId = boothIds.getString(1);
                String boothNumber;
                if (!TextUtils.isEmpty(boothIds.getString(2))) {
                    boothNumber = boothIds.getString(2);
                    bottomTexts.put(uuid,boothNumber);
                }
                if (!TextUtils.isEmpty(boothId)) {
                    whereBuilder.append("'");
                    whereBuilder.append(boothId.replace("'", "''"));
                    whereBuilder.append("',");
                }
            }

            // Turns "'a','b''c'," into "uuid in ('a','b''c')" by dropping the trailing comma and
            // wrapping the list.
            if (whereBuilder.length() > 0) {
                whereBuilder.deleteCharAt(whereBuilder.length() - 1);
                whereBuilder.insert(0, EntityColumns.UUID + " in (").append(")");
            }
            //booth top label
            Cursor booths = DBQueriesProvider.getBoothQuery(context, null, whereBuilder.toString()).toCursor(context);
            if (booths != null && booths.moveToFirst() && booths.getCount() > 0) {
                if (booths.getCount() == 1) {
                    top = booths.getString(booths.getColumnIndex(EntityColumns.ROW_TOP));
                } else {
                    //multiple booths found get shared text
                    top = LocalizationManager.getString("map_view_annotation_multiple_companies");
                }
                booths.close();
            }else {
                top = null;
            }
            boothIds.close();
        }else{
            top = null;
        }

        return top;
    }

    /**
     * Each argument is 1 for shown or 0 for hidden and is passed as the alpha as well. It acts on
     * the inner title view of both sets and records the old and new visibility in the outer view's
     * tags.
     */
    private void setTitleVisibility(int boothTitleVisibility, int boothNumberTitleVisibility) {

        //show or hide booth titles
        for (int i = 0; i < titleViews.size(); i++) {
            View titleView = titleViews.get(i);
            View mapBoothTitle = titleView.findViewById(R.id.map_booth_title);
            setViewVisibility(mapBoothTitle, (boothTitleVisibility == 0) ? View.INVISIBLE : View.VISIBLE, boothTitleVisibility);
            boolean currentVisibility = (Boolean) titleView.getTag(currentVisibilityTagKey);
            titleView.setTag(previousVisibilityTagKey, currentVisibility);
            titleView.setTag(currentVisibilityTagKey, (boothTitleVisibility != 1) ? false : true);
        }

        for (int i = 0; i < numberTitleViews.size(); i++) {
            View titleView = numberTitleViews.get(i);
            View mapBoothNumberTitle = titleView.findViewById(R.id.map_booth_title);
            setViewVisibility(mapBoothNumberTitle, (boothNumberTitleVisibility == 0) ? View.INVISIBLE : View.VISIBLE, boothNumberTitleVisibility);
            boolean currentVisibility = (Boolean) titleView.getTag(currentVisibilityTagKey);
            titleView.setTag(previousVisibilityTagKey, currentVisibility);
            titleView.setTag(currentVisibilityTagKey, (boothNumberTitleVisibility != 1) ? false : true);
        }
    }

    /**
     * The int is passed to TextView.setTextSize, which reads it as scaled pixels; colors are
     * reapplied on each call.
     */
    private void setTextSizes(int textSize, boolean numberTitle, List<View> views) {
        for (int i = 0; i < views.size(); i++) {
            View titleView = views.get(i);
            View mapBoothTitle = titleView.findViewById(R.id.map_booth_title);
            if(numberTitle){
                TextView mainLabel = (TextView) mapBoothTitle.findViewById(R.id.main_label);
                mainLabel.setTextColor(topTextColor);
                mainLabel.setTextSize(textSize);
            } else {
                TextView topLabel = (TextView) mapBoothTitle.findViewById(R.id.top_label);
                TextView bottomLabel = (TextView) mapBoothTitle.findViewById(R.id.bottom_label);
                topLabel.setTextColor(topTextColor);
                bottomLabel.setTextColor(bottomTextColor);
                topLabel.setTextSize(textSize);
                bottomLabel.setTextSize(textSize);
            }
        }
    }

    /**
     * With alpha fading, views stay VISIBLE and keep their layout; only the alpha changes.
     */
    private void setViewVisibility(View view, int visibility, float alpha) {
        if (useAlphaFade) {
            view.setAlpha(alpha);
        } else {
            view.setVisibility(visibility);
        }
    }

}
