/*
 * Draws annotation views over a map: location or booth callouts, bare pins, and icons for the
 * nodes of a navigation route. Each child is tagged with a point in 0..1 map coordinates, and
 * every layout pass turns that point into pixel offsets, so markers move with the layer's size.
 * Callouts take their labels from a location row, or from booth query rows when no location row
 * exists. Clicks on a callout either open navigation to the annotation or go to the external
 * listener. setNavigationRouteAnnotations clears all existing children before it adds route icons,
 * the destination marker and possibly the destination's callout.
 */
package com.sollezo.map;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.database.DBQueriesProvider;
import com.sollezo.database.DatabaseEntityHelper;
import com.sollezo.database.DatabaseUtils;
import com.sollezo.database.generated.EntityColumns;
import com.sollezo.database.generated.EntityColumns.LOCATION;
import com.sollezo.eventsmanager.CurrentEventConfigurationProvider;
import com.sollezo.logging.LoggingUtils;
import com.sollezo.main.FragmentLauncher;
import com.sollezo.map.navigation.MapNavigationRouteView;
import com.sollezo.meglinks.Meglink;
import com.sollezo.meglinks.MeglinkUtils;
import com.sollezo.utils.ImageUtils;

import java.util.Collections;
import java.util.Locale;
import java.util.Vector;

public class MapMarkerLayer extends AbsoluteLayout implements View.OnClickListener
{
	/**
	 * View tag keys used throughout: this one holds the AnnotationWrapper on whichever area was
	 * made clickable.
	 */
	public static int MAP_ANNOTATION = R.id.map_annotation;
	/**
	 * Key for the normalized PointF stored on every child by addAnnotationView and read back in
	 * layoutAnnotations.
	 */
	public static int MAP_ANNOTATION_POINT = R.id.map_annotation_point;
	/**
	 * Key for the "<UUID column> in ('…','…')" selection string built from the booth rows of one
	 * annotation.
	 */
	public static int MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY = R.id.map_annotation_multiple_booths_query;



	/**
	 * onClick casts this to Activity when it handles navigation clicks, so an annotation with
	 * navigation enabled needs an Activity context.
	 */
	private Context context;
	/**
	 * Receives clicks from the top area and from annotationLayout; while null, those clicks do
	 * nothing.
	 */
	private View.OnClickListener annotationClickListener;

	public MapMarkerLayer (Context context)
	{
		super (context);

		this.context = context;

		setBackground (MapUtils.getLayoutBackgroundColor (context.getResources ().getColor (android.R.color.transparent)));
	}

	@Override
	protected void onLayout (boolean changed, int l, int t, int r, int b)
	{
		// Child x/y are set before super.onLayout, which places children from their LayoutParams,
		// so this pass already uses the new positions; measured sizes exist because measuring
		// comes before layout.
		this.layoutAnnotations (r - l, b - t);

		super.onLayout (changed, l, t, r, b);
	}

	@Override
	public void onClick (View v)
	{
		// The bottom area only gets this listener when map navigation is enabled, and it opens a
		// navigation meglink with no origin and the annotation's node uuid as destination.
		if (v.getId () == R.id.mapAnnotationBottom)
		{
			AnnotationWrapper wrapper = (AnnotationWrapper) v.getTag (MAP_ANNOTATION);

			if (wrapper != null)
			{
				String meglink = "meglink://navigation?origin=none&destination="
						+ DatabaseUtils.getNodeForAnnotation (context, wrapper.getUuid ()).getUuid ();

				FragmentLauncher.handleMeglink ((Activity) context, new Meglink (meglink));
			}
		}
		else if (v.getId () == R.id.mapAnnotationTop)
		{
			// With navigation enabled, the top area is the click target, and it carries both the
			// annotation tag and the booth query tag for the listener.
			if (this.annotationClickListener != null)
			{
				this.annotationClickListener.onClick (v);
			}
		}
		else if (annotationClickListener != null)
		{
			// Reached by annotationLayout, which is the click target when navigation is disabled.
			annotationClickListener.onClick (v);
		}
	}

	public void setOnAnnotationClickListener (OnClickListener listener)
	{
		this.annotationClickListener = listener;
	}

	/**
	 * Removes the first element from the caller's vector when it holds more than one hotspot, so
	 * three hotspots produce two views, while a single hotspot is kept.
	 */
	public void addAnnotationFromHotSpots (Activity context, Vector<HotSpot> hs, boolean isBottomLayoutHidden)
	{
		if (hs.size () > 1)
		{
			hs.remove (0);
		}

		for (HotSpot aHs : hs)
		{
			// Each hotspot is wrapped in a one-element vector, so createHotSpotAnnotationView uses
			// that hotspot's own annotation for the booth fallback as well.
			View aView = createHotSpotAnnotationView (context, new Vector<HotSpot> (Collections.singletonList (aHs)), isBottomLayoutHidden);
			if (aView != null)
			{
				// The open event is logged only when a view was actually built.
				String meglink = MeglinkUtils.getDetailViewMeglink (DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION, aHs.getAnnotation ().getUuid ());
				LoggingUtils.logEvent (this.context, null, "maps", "open_annotation", meglink);
				addAnnotationView (aView, aHs.getAnnotation ().getCentroidPoint ());
			}
		}
	}

	public void addAnnotationFromAnnotation (Activity context, AnnotationWrapper annot, boolean isBottomLayoutHidden)
	{
		View aView = createWrapperAnnotationView (context, annot, isBottomLayoutHidden);
		if (aView != null)
		{
			String meglink = MeglinkUtils.getDetailViewMeglink (DatabaseEntityHelper.DatabaseEntityAliases.ANNOTATION, annot.getUuid ());
			LoggingUtils.logEvent (this.context, null, "maps", "open_annotation", meglink);
			addAnnotationView (aView, annot.getCentroidPoint ());
		}
	}

	private void layoutAnnotations (int width, int height)
	{
		for (int i = 0; i < this.getChildCount (); i++)
		{
			View aView = getChildAt (i);
			// Every child must contain a view with id annotationLayout; route views set that id on
			// their root, and findViewById returns the view itself when its own id matches.
			View container = aView.findViewById (R.id.annotationLayout);
			PointF annotationPoint = (PointF) aView.getTag (MAP_ANNOTATION_POINT);

			// centre the annotation horizontally over its point, with its bottom edge on the point
			int x = (int) (annotationPoint.x * width - container.getMeasuredWidth () * 1.0f / 2.0f);
			// Example: point (0.5, 0.25) on a 1000×800 layer with a 200×100 container gives x =
			// 500 − 100 = 400 and y = 200 − 100 = 100.
			int y = (int) (annotationPoint.y * height - container.getMeasuredHeight ());

			AbsoluteLayout.LayoutParams aParams = (AbsoluteLayout.LayoutParams) aView.getLayoutParams ();
			aParams.x = x;
			aParams.y = y;

			aView.setLayoutParams (aParams);
		}
	}

	private void addAnnotationView (View annotationView, PointF annotationPoint)
	{
		// The child is added at 0,0 with wrap-content size; its real offset comes from the point
		// tag in the next layout pass, which requestLayout schedules.
		addView (annotationView, new AbsoluteLayout.LayoutParams (ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 0, 0));
		annotationView.setTag (MAP_ANNOTATION_POINT, annotationPoint);
		requestLayout ();
	}

	private View createAnnotationView (Activity context, AnnotationWrapper annot, String topLabel, String bottomLabel, String iconUrl, boolean hasMultipleEntries, boolean isBottomLayoutHidden)
	{
		View mAnnotationView = View.inflate (context, R.layout.km_map_annotation_button, null);

		if (mAnnotationView == null)
		{
			return null;
		}

		// With the bottom hidden, only a pin tinted in the event's pin colour is shown, and no
		// tags, listeners or labels are set.
		if (isBottomLayoutHidden)
		{
			ImageView pointer = (ImageView) mAnnotationView.findViewById (R.id.img_map_annotation_pointer);
			pointer.setVisibility (View.VISIBLE);
			pointer.setImageResource (R.drawable.action_location);
			pointer.setColorFilter (CurrentEventConfigurationProvider.getMapPinColor (), PorterDuff.Mode.SRC_IN);

			return mAnnotationView;
		}

		View annotationLayout = mAnnotationView.findViewById (R.id.annotationLayout);

		View topLayout = mAnnotationView.findViewById (R.id.mapAnnotationTop);
		if (topLayout != null)
		{
			topLayout.setVisibility (View.VISIBLE);
		}
		// With navigation enabled, the top area becomes the click target; otherwise the whole
		// annotationLayout is, and the top area is still made visible.
		if (topLayout != null && CurrentEventConfigurationProvider.isMapNavigationEnabled ())
		{
			topLayout.setTag (MAP_ANNOTATION, annot);
			topLayout.setOnClickListener (this);
		}
		else if (annotationLayout != null)
		{
			annotationLayout.setTag (MAP_ANNOTATION, annot);
			annotationLayout.setOnClickListener (this);
		}

		bindBottomLayout (context, mAnnotationView, annot);

		// isBottomLayoutHidden is always false at this point, so the icon shows whenever the URL
		// is non-empty and the labels keep their inflated gravity.
		loadAnnotationIcon (context, mAnnotationView, iconUrl, isBottomLayoutHidden);
		setTopLabel (mAnnotationView, topLabel, isBottomLayoutHidden);

		// topLabel must not be null here. The bottom label is shown only when it differs from the
		// top label ignoring case, so "Hall A" and "HALL A" appear once.
		if (!topLabel.equalsIgnoreCase (bottomLabel))
		{
			setBottomLabel (mAnnotationView, bottomLabel, isBottomLayoutHidden);
		}

		return mAnnotationView;
	}

	private void bindBottomLayout (Activity context, View containerView, AnnotationWrapper annotation)
	{
		View bottomLayout = containerView.findViewById (R.id.mapAnnotationBottom);
		if (bottomLayout == null)
		{
			return;
		}

		bottomLayout.setVisibility (View.VISIBLE);

		// With navigation, the bottom area becomes a navigate button in the event's primary colour
		// that leads to onClick's navigation branch; without navigation it only gets a selector
		// background and no listener.
		if (CurrentEventConfigurationProvider.isMapNavigationEnabled ())
		{
			bottomLayout.setOnClickListener (this);
			bottomLayout.setTag (MAP_ANNOTATION, annotation);

			TextView navigateText = (TextView) bottomLayout.findViewById (R.id.txt_map_annotation_navigate);
			ImageView icon = (ImageView) bottomLayout.findViewById (R.id.img_map_annotation_navigate);

			int primaryColor = CurrentEventConfigurationProvider.getEventPrimaryColor ();

			icon.setVisibility (View.VISIBLE);
			icon.setColorFilter (primaryColor);


			navigateText.setVisibility (View.VISIBLE);
			navigateText.setTextColor (primaryColor);
			navigateText.setText (LocalizationManager.getString ("annotation_button_navigate"));
		}
		else
		{
			bottomLayout.setBackground (context.getResources ().getDrawable (R.drawable.km_map_annotation_selector));
		}
	}

	private void loadAnnotationIcon (Activity context, View containerView, String iconUrl, boolean hideIcon)
	{
		ImageView iconHolder = (ImageView) containerView.findViewById (R.id.map_annotation_icon);
		if (iconHolder == null)
		{
			return;
		}

		// The icon is hidden first, so a missing or empty URL leaves no empty image slot.
		iconHolder.setVisibility (View.GONE);

		if (!hideIcon && !TextUtils.isEmpty (iconUrl))
		{
			iconHolder.setVisibility (View.VISIBLE);

			ImageUtils.loadImage (context, iconUrl, null, iconHolder);
		}
	}

	private void setTopLabel (View containerView, String labelValue, boolean hideIcon)
	{
		TextView labelPlaceHolder = (TextView) containerView.findViewById (R.id.labelTop);

		// A null label leaves the text view as inflated.
		if (labelPlaceHolder != null && labelValue != null)
		{
			labelPlaceHolder.setText (labelValue);
			labelPlaceHolder.setVisibility (View.VISIBLE);
			if (hideIcon)
			{
				labelPlaceHolder.setGravity (Gravity.CENTER);
			}
		}
	}

	private void setBottomLabel (View containerView, String labelValue, boolean hideIcon)
	{
		TextView labelPlaceHolder = (TextView) containerView.findViewById (R.id.labelBottomLocation);

		// Same rule as setTopLabel, but for the bottom text view.
		if (labelPlaceHolder != null && labelValue != null)
		{
			labelPlaceHolder.setText (labelValue);
			labelPlaceHolder.setVisibility (View.VISIBLE);

			if (hideIcon)
			{
				labelPlaceHolder.setGravity (Gravity.CENTER);
			}
		}
	}

	private View createBoothAnnotationView (Activity context, AnnotationWrapper annot, boolean isBottomLayoutHidden)
	{
		String topLabel, bottomLabel = null, iconUrl = null, companyName = null;
		String boothName;
		StringBuilder boothQuery = new StringBuilder ();
		Cursor annotCursor = DBQueriesProvider.getBoothAnnotationQuery (annot.getUuid ()).toCursor (context);

		if (annotCursor != null && annotCursor.getCount () > 0)
		{
			annotCursor.moveToFirst ();

			// fields:
			// 0 = booth_number
			// 1 = company name
			// 2 = booth uuid
			// 3 = annotation_label
			// 4 = icon_url
			boothName = annotCursor.getString (0);
			// The company name of the first row becomes the bottom label; the shown text is then
			// "company name / booth number" from that row.
			bottomLabel = annotCursor.getString (1);
			topLabel = annotCursor.getString (3);
			iconUrl = annotCursor.getString (4);
			companyName = bottomLabel.concat (" / ").concat (boothName);

			// With several rows, the top label becomes the localized multiple-companies text, but
			// the bottom text still comes from the first row.
			if (annotCursor.getCount () != 1)
			{
				topLabel = LocalizationManager.getString ("map_view_annotation_multiple_companies");
			}

			// Each non-empty booth uuid is quoted and followed by a comma.
			do
			{
				String boothUuid = annotCursor.getString (2);
				if (!TextUtils.isEmpty (boothUuid))
				{
					boothQuery.append ("'").append (boothUuid).append ("',");
				}
			}
			while (annotCursor.moveToNext ());

			annotCursor.close ();

			if (boothQuery.length () > 0)
			{
				// Removes the trailing comma and wraps the list, turning "'a','b'," into "<UUID
				// column> in ('a','b')"; when there are no uuids the tag becomes an empty string.
				boothQuery.deleteCharAt (boothQuery.length () - 1);
				boothQuery.insert (0, EntityColumns.UUID + " in (").append (")");
			}

			View rootLayout = createAnnotationView (context, annot, topLabel, companyName, iconUrl, annotCursor.getCount () > 1, isBottomLayoutHidden);

			// set tag for the root layout
			rootLayout.findViewById (R.id.annotationLayout).setTag (MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY, boothQuery.toString ());

			View topLayout = rootLayout.findViewById (R.id.mapAnnotationTop);
			if (topLayout != null)
			{
				//set tag for the top layout, the view clicked when navigation is enabled
				topLayout.setTag (MAP_ANNOTATION_MULTIPLE_BOOTHS_QUERY, boothQuery.toString ());
			}

			return rootLayout;
		}

		// A null cursor or zero rows gives null, and callers then add nothing.
		if (annotCursor != null)
		{
			annotCursor.close ();
		}
		return null;
	}

	private View createAnnotationViewFromValues (Activity context, AnnotationWrapper annotation, ContentValues values, boolean hideHotSpot)
	{
		// Location rows give top and bottom labels only, with no icon URL.
		return createAnnotationView (context, annotation, values.getAsString (LOCATION.ROW_TOP), values.getAsString (LOCATION.ROW_BOTTOM), null, false, hideHotSpot);
	}

	private View createWrapperAnnotationView (Activity context, AnnotationWrapper annot, boolean hideHotSpot)
	{
		// The location row takes priority; the booth query runs only when it yields no values.
		ContentValues annotValues = DBQueriesProvider.getLocationFirstRowQuery (context, annot.getUuid (), LOCATION.ANNOTATION, true).toContentValues (context);

		if (annotValues != null)
		{
			return createAnnotationViewFromValues (context, annot, annotValues, hideHotSpot);
		}

		return createBoothAnnotationView (context, annot, hideHotSpot);
	}

	private View createHotSpotAnnotationView (Activity context, Vector<HotSpot> hotSpots, boolean hideHotSpot)
	{
		if (hotSpots.size () == 0)
		{
			return null;
		}

		String annotationUuid = hotSpots.get (0).getAnnotation ().getUuid ();
		ContentValues annotValues = DBQueriesProvider.getLocationFirstRowQuery (null, annotationUuid, LOCATION.ANNOTATION, true).toContentValues (context);

		if (annotValues != null)
		{
			return createAnnotationViewFromValues (context, hotSpots.get (0).getAnnotation (), annotValues, hideHotSpot);
		}

		// Uses the second hotspot's annotation when more than one is given; through
		// addAnnotationFromHotSpots the vector always holds exactly one.
		AnnotationWrapper annot = hotSpots.size () > 1 ? hotSpots.get (1).getAnnotation () : hotSpots.get (0).getAnnotation ();

		return createBoothAnnotationView (context, annot, hideHotSpot);
	}

	// Add map annotations for navigation Route
	public void setNavigationRouteAnnotations (String floorUuid, MapNavigationRouteView mapNavigationRouteView)
	{
		// Returns without clearing, so existing annotations stay when there is no route.
		if (mapNavigationRouteView == null || mapNavigationRouteView.getNavigationEdges () == null)
		{
			return;
		}

		// Removes every child, including callouts added earlier through
		// addAnnotationFromAnnotation.
		this.removeAllViews ();

		for (Edge edge : mapNavigationRouteView.getNavigationEdges ())
		{

			Vertex sourceVertice = edge.getSource ();
			String nodeType = sourceVertice.nodeType;

			// Only each edge's source vertex is considered, and only when it lies on the shown
			// floor and its type is neither "default" nor "entrance"; the route's end is handled
			// separately below.
			if (nodeType != null && !nodeType.equals ("default") && !nodeType.equals ("entrance") && floorUuid.equals (sourceVertice.getLocationUuid ()))
			{
				RelativeLayout annotationView = (RelativeLayout) (View.inflate (context, R.layout.map_node_annotation, null));
				annotationView.setId (R.id.annotationLayout);

				// Normalized coordinates are stored as strings; parseFloat throws on null or
				// non-numeric text, outside the try block.
				Float x = Float.parseFloat (sourceVertice.getXNormalized ());
				Float y = Float.parseFloat (sourceVertice.getYNormalized ());
				try
				{
					// The drawable is found by reflection from the lowercased type, so "Elevator"
					// resolves to map_icon_elevator; a missing field is printed and the layout's
					// default image stays.
					String drawableName = "map_icon_" + nodeType.toLowerCase (Locale.getDefault ());
					int drawableId = R.drawable.class.getField (drawableName).getInt (null);
					ImageView drawable = (ImageView) annotationView.findViewById (R.id.map_node_annotation_icon);
					drawable.setImageResource (drawableId);
				}
				catch (Exception e)
				{
					e.printStackTrace ();
				}

				// add floor name
				if (nodeType.equals ("stair") || nodeType.equals ("escalator") || nodeType.equals ("elevator"))
				{
					String floorLocation = null;
					if (mapNavigationRouteView != null && mapNavigationRouteView.getCurrentEdge () != null)
					{
						String currentSourceFloorUuid = mapNavigationRouteView.getCurrentEdge ().getSource ().getLocationUuid ();
						String currentDestinationFloorUuid = mapNavigationRouteView.getCurrentEdge ().getDestination ().getLocationUuid ();
						String sourceFloorUuid = edge.getSource ().getLocationUuid ();
						String destinationFloorUuid = edge.getDestination ().getLocationUuid ();
						String nodeFloorUuid = sourceVertice.getLocationUuid ();

						// A label is set only when the current edge lies entirely on this floor
						// and this edge leaves it; on floor F1 with current edge F1→F1 and edge
						// F1→F2, the label shows F2's name.
						if (floorUuid.equalsIgnoreCase (currentSourceFloorUuid) && floorUuid.equalsIgnoreCase (currentDestinationFloorUuid) && !floorUuid.equalsIgnoreCase (destinationFloorUuid) && floorUuid.equalsIgnoreCase (sourceFloorUuid) && floorUuid.equalsIgnoreCase (nodeFloorUuid))
						{
							floorLocation = destinationFloorUuid;
						}
					}

					if (floorLocation != null)
					{

						String floorLabel = MapUtils.getFloorLabel (context, floorLocation);

						// An empty floor label leaves the text hidden.
						if (!TextUtils.isEmpty (floorLabel))
						{
							TextView annotationText = (TextView) annotationView.findViewById (R.id.map_node_annotation_text);
							annotationText.setText (floorLabel);
							annotationText.setVisibility (View.VISIBLE);
						}
					}
				}
				this.addAnnotationView (annotationView, new PointF (x, y));
			}
		}


		// add end navigation annotation
		if (mapNavigationRouteView.getEndVertex () != null)
		{
			if (floorUuid.equals (mapNavigationRouteView.getEndVertex ().getLocationUuid ()))
			{
				// A plain image marker gets the annotationLayout id so layoutAnnotations can size
				// and place it like the other markers.
				ImageView destinationAnnotationView = new ImageView (this.getContext ());
				destinationAnnotationView.setImageResource (R.drawable.map_annotation_destination);
				destinationAnnotationView.setId (R.id.annotationLayout);

				this.addAnnotationView (destinationAnnotationView, mapNavigationRouteView.getEndVertex ().getCentroidNormalizedPoint ());
			}

			// The destination callout is added only when the current edge leads to the end
			// vertex's non-empty annotation uuid, whatever floor is shown.
			if (mapNavigationRouteView.getEndVertex ().getAnnotationUuid () != null && mapNavigationRouteView.getCurrentEdge () != null && mapNavigationRouteView.getCurrentEdge ().getDestination () != null && mapNavigationRouteView.getEndVertex ().getAnnotationUuid ().equals (mapNavigationRouteView.getCurrentEdge ().getDestination ().getAnnotationUuid ()) && !TextUtils.isEmpty (mapNavigationRouteView.getEndVertex ().getAnnotationUuid ()))
			{
				// The annotation row is looked up by its uuid; with no row, no callout is added.
				ContentValues annotationValues = DBQueriesProvider.getAnnotationQuery (mapNavigationRouteView.getEndVertex ().getAnnotationUuid (), EntityColumns.UUID, true).toContentValues (this.getContext ());
				if (annotationValues != null)
				{
					AnnotationWrapper currentAnnotation = new AnnotationWrapper (annotationValues);
					// Goes through the normal callout path with the bottom layout visible, which
					// also logs an open_annotation event.
					this.addAnnotationFromAnnotation ((Activity) this.getContext (), currentAnnotation, false);
				}
			}
		}
	}
}
