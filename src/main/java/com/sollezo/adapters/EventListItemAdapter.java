/*
 * Builds the rows of an event list, each with an optional section header and a cell showing logo,
 * title, location, date and a download, progress or open state. getView binds the header first,
 * then the cell; the cell is tagged with its Event before
 * updateViewAppearanceAccordingToEventContentStatus reads that tag back and stores keyed tags for
 * the event and its content status. Taps on the cell go through onClick to onContentButtonClick,
 * which reads those keyed tags to start a download or launch the event. Taps on the delete icon
 * open a popup whose download or delete choice ends in EventsManager, with deletion confirmed in a
 * dialog first. Header placement depends on splitByTime, which chooses between EventsManager's
 * temporary upcoming and past lists and a local split made in the constructor.
 */
package com.sollezo.adapters;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.sollezo.ApplicationManager;
import com.sollezo.LocalizationManager;
import com.sollezo.R;
import com.sollezo.eventsmanager.Event;
import com.sollezo.eventsmanager.Event.EventAccessibilityStatus;
import com.sollezo.eventsmanager.Event.EventContentStatus;
import com.sollezo.eventsmanager.EventsManager;
import com.sollezo.permissions.PermissionsManager;
import com.sollezo.utils.ColorUtils;
import com.sollezo.utils.FragmentUtils;

import java.util.ArrayList;

public class EventListItemAdapter extends ArrayAdapter<Event> implements
		View.OnClickListener
{
	private Context context;
	/**
	 * The list that row positions index into; it is the same list handed to the ArrayAdapter
	 * constructor.
	 */
	private ArrayList<Event> events;
	/**
	 * Filled once in the constructor and not rebuilt afterwards. It is only read for header
	 * placement when splitByTime is false.
	 */
	private ArrayList<Event> upcomingEvents;
	private ArrayList<Event> pastEvents;
	private boolean hideHeaders;
	private boolean splitByTime;

	/**
	 * Keys for the keyed tags that hold the bound Event and its content status on a cell.
	 * onContentButtonClick depends on them being set at bind time.
	 */
	private static int eventTagKey = R.id.events_list_event_tag;
	private static int contentStatusTagKey = R.id.events_list_event_content_status_tag;

	public EventListItemAdapter(final Context context, int textViewResourceId,
			ArrayList<Event> events, boolean hideHeaders, boolean splitByTime)
	{
		super(context, textViewResourceId, events);
		this.events = events;
		this.context = context;
		this.hideHeaders = hideHeaders;
		this.splitByTime = splitByTime;

		// Split into upcoming and past events for the section headers.
		this.upcomingEvents = new ArrayList<Event>();
		this.pastEvents = new ArrayList<Event>();
		// For example, three upcoming and two past events give upcomingEvents size 3 and
		// pastEvents size 2, whatever order they have in the list.
		for (Event e : events)
		{
			if (e.isUpcoming())
			{
				upcomingEvents.add(e);
			}
			else
			{
				pastEvents.add(e);
			}
		}
	}

	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent)
	{
		if (convertView == null)
		{
			// Inflated without a parent; only a null convertView inflates, so every later step
			// must reset whatever a recycled row may still show.
			convertView = View.inflate(context, R.layout.events_list_item,
					null);
		}

		// When hideHeaders is set, header binding is skipped entirely and the header keeps
		// whatever visibility the view already has.
		if (!hideHeaders)
		{
			bindGroupHeader(convertView, position);
		}

		// The inner cell, not the whole row, is the click target. Its id is not imgVwDelete, so
		// onClick routes its taps to onContentButtonClick.
		View cell = convertView.findViewById(R.id.cell_holder);
		cell.setOnClickListener(this);

		bindItemView(cell, position);

		return convertView;
	}

	public ArrayList<Event> getEvents()
	{
		return this.events;
	}

	private void bindItemView(View convertView, int position)
	{
		if (convertView == null)
		{
			return;
		}

		Event event = events.get(position);
		// The tag must be set before updateViewAppearanceAccordingToEventContentStatus runs,
		// because that method reads the Event back from this tag.
		convertView.setTag(event);

		bindLogo(convertView, event);
		bindTitle(convertView, event);
		bindLocation(convertView, event);
		bindDate(convertView, event);
		updateViewAppearanceAccordingToEventContentStatus(convertView);
	}

	private void bindDate(View convertView, Event event)
	{
		TextView txtVwDate = (TextView) convertView
				.findViewById(R.id.txtVwDate);

		if (txtVwDate == null)
		{
			return;
		}

		// A case-insensitive match shows the start date alone; otherwise, for a start of X and an
		// end of Y, the text becomes "X - Y".
		if (event.getStartDate().equalsIgnoreCase(event.getEndDate()))
		{
			txtVwDate.setText(event.getStartDate());
		}
		else
		{
			txtVwDate.setText(event.getStartDate().concat(" - ")
					.concat(event.getEndDate()));
		}
	}

	private void bindLocation(View convertView, Event event)
	{
		TextView txtVwLocation = (TextView) convertView
				.findViewById(R.id.txtVwLocation);
		if (txtVwLocation == null)
		{
			return;
		}

		// Without a location the view is hidden, so a recycled row does not keep its
		// previous location state.
		if (event.getEventLocation() == null
				|| TextUtils.isEmpty(event.getEventLocation())
				|| event.getEventLocation().equalsIgnoreCase("null"))
		{
			// don't display
			txtVwLocation.setVisibility(View.GONE);
		}
		else
		{
			txtVwLocation.setVisibility(View.VISIBLE);
			txtVwLocation.setText(event.getEventLocation());
		}

	}

	private void bindTitle(View convertView, Event event)
	{
		TextView txtVwTitle = (TextView) convertView
				.findViewById(R.id.txtVwTitle);
		if (txtVwTitle == null)
		{
			return;
		}
		txtVwTitle.setText(event.getEventTitle());
	}

	private void bindLogo(View convertView, Event event)
	{
		ImageView imgVwLogo = (ImageView) convertView
				.findViewById(R.id.imgVwLogo);
		if (imgVwLogo == null)
		{
			return;
		}

		// Without an event image, the start screen image is used, centre-cropped. If that is also
		// null, the ImageView is cleared.
		if (imgVwLogo.getTag() == null)
		{
			// On the first bind the layout's own scale type is stored in the tag. Later bitmap
			// binds restore it, undoing the CENTER_CROP set by the fallback on a recycled view.
			imgVwLogo.setTag(imgVwLogo.getScaleType());
		}
		Bitmap image = event.getEventLandscapeImage();
		if (image == null)
		{
			Drawable drawable = ApplicationManager.getInstance(context)
					.getStartScreenImage(false);
			if(drawable != null)
			{
				imgVwLogo.setVisibility(View.VISIBLE);
				imgVwLogo.setImageDrawable(drawable);
				imgVwLogo.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
			else
			{
				// The drawable is cleared here, but the visibility is left as it was.
				imgVwLogo.setImageDrawable(null);
			}
		}
		else
		{
			imgVwLogo.setVisibility(View.VISIBLE);
			imgVwLogo.setScaleType((ImageView.ScaleType) imgVwLogo.getTag());
			imgVwLogo.setImageBitmap(image);
		}

	}

	private void bindGroupHeader(View convertView, int position)
	{
		View headerLayout = convertView.findViewById(R.id.list_category_item);

		Event event = events.get(position);

		if (headerLayout != null)
		{
			TextView headerText = (TextView) headerLayout
					.findViewById(R.id.txtEventsListHeader);
			headerText.setTextColor(ColorUtils.getPrimaryColor());

			View topLine = headerLayout.findViewById(R.id.vwTopLine);
			topLine.setBackgroundColor(ColorUtils.getPrimaryColor());

			// With splitByTime, header positions come from EventsManager's temporary lists rather
			// than the local split. For example, with 4 upcoming and 3 past there, position 0 gets
			// "upcoming_events" and the past event at position 4 gets "past_events". With no
			// upcoming events, the past header moves to position 0.
			if (splitByTime)
			{
				if (event.isPastEvent())
				{
					if (EventsManager.getInstance().getTempPastEvents().size() > 0)
					{
						if (EventsManager.getInstance()
								.getTempUpComingEvents().size() > 0)
						{
							if (position == EventsManager.getInstance()
									.getTempUpComingEvents().size())
							{
								headerLayout.setVisibility(View.VISIBLE);
								headerText
										.setText(LocalizationManager
												.getString("past_events"));
							}
							else
							{
								headerLayout.setVisibility(View.GONE);
							}
						}
						else
						{
							if (position == 0)
							{
								headerLayout.setVisibility(View.VISIBLE);
								headerText
										.setText(LocalizationManager
												.getString("past_events"));
							}
							else
							{
								headerLayout.setVisibility(View.GONE);
							}
						}
					}
					else
					{
						headerLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					if (EventsManager.getInstance().getTempUpComingEvents()
							.size() > 0)
					{
						if (position == 0)
						{
							headerLayout.setVisibility(View.VISIBLE);
							headerText
									.setText(LocalizationManager
											.getString("upcoming_events"));
						}
						else
						{
							headerLayout.setVisibility(View.GONE);
						}
					}
					else
					{
						headerLayout.setVisibility(View.GONE);
					}
				}
			}
			else
			{
				// The local split assumes upcoming events come first in the list. With 3 upcoming
				// and 2 past, position 0 shows "upcoming_events" and position 3 shows
				// "past_events". With no upcoming events, position 0 shows "past_events" instead,
				// and every other position hides its header.
				if (position == 0)
				{
					if (upcomingEvents.size() > 0)
					{
						headerLayout.setVisibility(View.VISIBLE);
						headerText.setText(LocalizationManager
								.getString("upcoming_events"));
					}
					else if (pastEvents.size() > 0)
					{
						headerLayout.setVisibility(View.VISIBLE);
						headerText
								.setText(LocalizationManager
										.getString("past_events"));
					}
					else
					{
						headerLayout.setVisibility(View.GONE);
					}
				}
				else
				{
					if (position == upcomingEvents.size())
					{
						headerLayout.setVisibility(View.VISIBLE);
						headerText.setText(LocalizationManager
								.getString("past_events"));
					}
					else
					{
						headerLayout.setVisibility(View.GONE);
					}
				}
			}
		}
	}

	/**
	 * Resets the overlay, the delete icon and the restricted icon to defaults, then sets the
	 * download label, progress and icons from the event's accessibility and content status. It
	 * reads the Event from the view's plain tag, so bindItemView's setTag must come first.
	 */
	public void updateViewAppearanceAccordingToEventContentStatus(
			View convertView)
	{
		if (convertView == null)
		{
			return;
		}

		Event event = (Event) convertView.getTag();

		View openDownloadLayout = convertView
				.findViewById(R.id.open_download_layout);
		TextView txtVwOpenDownload = (TextView) convertView
				.findViewById(R.id.txt_open_download);
		TextView progressPercentage = (TextView) convertView
				.findViewById(R.id.progress_percentange);
		ProgressBar progressBar = (ProgressBar) convertView
				.findViewById(R.id.progress_bar);

		View imgVwLogoOverlay = convertView
				.findViewById(R.id.imgVwLogoOverlay);
		View imgVwDelete = convertView.findViewById(R.id.imgVwDelete);

		// depending on the case, we are showing or hiding the overlay
		if (imgVwLogoOverlay != null)
		{
			imgVwLogoOverlay.setVisibility(View.VISIBLE);
			imgVwLogoOverlay.setBackgroundColor(ColorUtils.getPrimaryColor());
		}

		// hide the delete button unless the content status shows it
		if (imgVwDelete != null)
		{
			// Each rebind clears the delete icon's visibility, tag and listener, so the popup
			// later finds the current row's Event on it.
			imgVwDelete.setVisibility(View.GONE);
			imgVwDelete.setTag(event);
			imgVwDelete.setOnClickListener(this);
		}

		// Without an Event, the keyed tags are never set, so onContentButtonClick ignores taps on
		// this cell.
		if (event == null)
		{
			return;
		}

		EventAccessibilityStatus status = event.getAccessibilityStatus();
		EventContentStatus contentStatus = event.getContentStatus();

		convertView.setTag(eventTagKey, event);
		convertView.setTag(contentStatusTagKey, contentStatus);

		// The restricted icon is reset here because a recycled row may still show the lock from a
		// restricted event.
		txtVwOpenDownload.setVisibility(View.VISIBLE);
		View restrictedIcon = convertView.findViewById(R.id.restrictedIcon);
		if (restrictedIcon != null)
		{
			restrictedIcon.setVisibility(View.GONE);
		}

		// Statuses other than Accessible and ComingSoon keep only the defaults set above.
		if (status == EventAccessibilityStatus.Accessible)
		{

			// Restricted events hide the download and delete controls, show a white-tinted lock,
			// zero the progress and return before the content-status switch.
			if (PermissionsManager.getInstance(context)
					.isEventRestricted(event))
			{
				openDownloadLayout.setVisibility(View.GONE);
				txtVwOpenDownload.setVisibility(View.GONE);

				if (imgVwLogoOverlay != null)
				{
					imgVwLogoOverlay.setVisibility(View.VISIBLE);
				}

				if (imgVwDelete != null)
				{
					imgVwDelete.setVisibility(View.GONE);
				}

				ImageView imgVwLock = (ImageView) convertView
						.findViewById(R.id.restrictedIcon);
				if (imgVwLock != null)
				{
					imgVwLock.setVisibility(View.VISIBLE);
					imgVwLock.setImageResource(R.drawable.action_lock);
					imgVwLock.setColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);// white
				}

				progressBar.setVisibility(View.GONE);
				progressPercentage.setVisibility(View.GONE);
				progressBar.setProgress(0);
				return;
			}

			// Missing or undefined content offers "download" with the delete icon. Downloading and
			// extracting hide the label and show progress. Content already on the device hides the
			// overlay so the logo shows plainly.
			switch (contentStatus)
			{
				case ContentNotOnDevice:
				case Undefined:

					openDownloadLayout.setVisibility(View.VISIBLE);
					txtVwOpenDownload.setText(LocalizationManager
							.getString("download"));

					if (imgVwLogoOverlay != null)
					{
						imgVwLogoOverlay.setVisibility(View.VISIBLE);
					}

					if (imgVwDelete != null)
					{
						imgVwDelete.setVisibility(View.VISIBLE);
					}

					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					progressPercentage.setVisibility(View.GONE);
					break;
				case Downloading:

					openDownloadLayout.setVisibility(View.GONE);

					if (imgVwLogoOverlay != null)
					{
						imgVwLogoOverlay.setVisibility(View.VISIBLE);
					}
					if (imgVwDelete != null)
					{
						imgVwDelete.setVisibility(View.VISIBLE);
					}

					progressBar.setVisibility(View.VISIBLE);
					progressPercentage.setVisibility(View.VISIBLE);
					// The progress is truncated, not rounded: for example, 0.456 becomes 45.6,
					// then 45, shown as "45 %".
					int downloadProgress = (int) (event.getTotalProgress() * 100f);
					progressBar.setProgress(downloadProgress);
					progressPercentage.setText(Integer
							.toString(downloadProgress).concat(" %"));

					break;
				case Extracting:

					openDownloadLayout.setVisibility(View.GONE);

					if (imgVwLogoOverlay != null)
					{
						imgVwLogoOverlay.setVisibility(View.VISIBLE);
					}
					if (imgVwDelete != null)
					{
						imgVwDelete.setVisibility(View.VISIBLE);
					}
					progressBar.setVisibility(View.VISIBLE);
					progressPercentage.setVisibility(View.VISIBLE);
					int extractingProgress = (int) (event.getTotalProgress() * 100f);
					progressBar.setProgress(extractingProgress);
					progressPercentage.setText(Integer
							.toString(extractingProgress).concat(" %"));

					break;
				case ContentOnDevice:

					openDownloadLayout.setVisibility(View.GONE);

					if (imgVwLogoOverlay != null)
					{
						imgVwLogoOverlay.setVisibility(View.GONE);
					}
					if (imgVwDelete != null)
					{
						imgVwDelete.setVisibility(View.VISIBLE);
					}
					progressBar.setProgress(0);
					progressBar.setVisibility(View.GONE);
					progressPercentage.setVisibility(View.GONE);
					break;
			}
		}
		else if (status == EventAccessibilityStatus.ComingSoon)
		{
			// Upcoming events show the coming-soon text with the delete icon hidden. Past events
			// hide the label and the overlay and show the delete icon. The progress is cleared in
			// both cases.
			openDownloadLayout.setVisibility(View.VISIBLE);

			if (event.isUpcoming())
			{
				txtVwOpenDownload.setText(LocalizationManager
						.getString("event_coming_soon"));
				if (imgVwLogoOverlay != null)
				{
					imgVwLogoOverlay.setVisibility(View.VISIBLE);
				}

				if (imgVwDelete != null)
				{
					imgVwDelete.setVisibility(View.GONE);
				}
			}
			else if (event.isPastEvent())
			{
				openDownloadLayout.setVisibility(View.GONE);
				if (imgVwLogoOverlay != null)
				{
					imgVwLogoOverlay.setVisibility(View.GONE);
				}

				if (imgVwDelete != null)
				{
					imgVwDelete.setVisibility(View.VISIBLE);
				}

			}

			progressBar.setVisibility(View.GONE);
			progressPercentage.setVisibility(View.GONE);
			progressBar.setProgress(0);
		}
	}

	@Override
	public void onClick(View v)
	{
		// The delete icon opens an action popup; any other view registered with this listener is
		// treated as a cell tap.
		if (v.getId() == R.id.imgVwDelete)
		{
			final Event event = (Event) v.getTag();

			ContextThemeWrapper cw = new ContextThemeWrapper(context,
					R.style.EventOverflowMenu);
			PopupMenu popupMenu = new PopupMenu(cw, v);

			EventContentStatus contentStatus = event.getContentStatus();
			// Only missing or undefined content gets a download item, and only content on the
			// device gets a delete item; other states add no item.
			switch (contentStatus)
			{
				case ContentNotOnDevice:
				case Undefined:
					popupMenu.getMenu().add(Menu.NONE, R.id.download,
							Menu.NONE,
							LocalizationManager.getString("download"));
					break;
				case ContentOnDevice:
					popupMenu.getMenu().add(Menu.NONE, R.id.delete, Menu.NONE,
							LocalizationManager.getString("delete"));
					break;
				default:
					break;
			}

			popupMenu
					.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener()
					{
						public boolean onMenuItemClick(MenuItem item)
						{
							return onPopupItemSelected(event, item);
						}
					});

			popupMenu.show();
		}
		else
		{

			onContentButtonClick(v);
		}
	}

	private boolean onPopupItemSelected(Event aEvent, MenuItem item)
	{
		// Returns true for delete or download, even when the download is skipped because the event
		// is null, and false otherwise so the menu treats the item as unhandled.
		if (item.getItemId() == R.id.delete)
		{
			confirmDeleteEvent(aEvent);
		}
		else if (item.getItemId() == R.id.download)
		{
			if (aEvent != null)
			{
				aEvent.downloadAndExtractEventContent(context, null);
			}
		}
		else
		{
			return false;
		}

		return true;
	}

	private void onContentButtonClick(View view)
	{
		if (view == null)
		{
			return;
		}

		// Nothing happens unless the keyed tags from the last bind are present and the event is
		// Accessible. Taps during a download or extraction are ignored as well.
		EventContentStatus contentStatus = (EventContentStatus) view
				.getTag(contentStatusTagKey);
		if (contentStatus == null)
		{
			return;
		}

		Event event = (Event) view.getTag(eventTagKey);
		if (event == null)
		{
			return;
		}

		EventAccessibilityStatus accessibilityStatus = event
				.getAccessibilityStatus();
		if (accessibilityStatus == null)
		{
			return;
		}

		if (accessibilityStatus != EventAccessibilityStatus.Accessible)
		{
			return;
		}

		switch (contentStatus)
		{
			case Downloading:
				// do nothing
				break;
			case ContentNotOnDevice:
			case Undefined:
				event.downloadAndExtractEventContent(this.context, null);
				break;
			case Extracting:
				// do nothing
				break;
			case ContentOnDevice:
				Intent intent = null;
				if (this.context != null)
				{
					// This cast requires the context to be an Activity; its intent is passed on to
					// launchEvent.
					Activity activity = (Activity) this.context;
					intent = activity.getIntent();
				}
				FragmentUtils.launchEvent(event, this.context, null, intent);
				break;
			default:
				break;
		}
	}

	private void confirmDeleteEvent(final Event event)
	{
		if (event == null)
		{
			return;
		}

		// This alias lets the anonymous dialog listener call deleteEventContent on this adapter.
		final EventListItemAdapter _this = this;

		AlertDialog dialog = new AlertDialog.Builder(context)
				.setTitle(
						String.format(LocalizationManager
								.getString("delete_local_event_data"), event
								.getEventTitle()))
				.setMessage(
						LocalizationManager.getString("confirmation_message"))
				.setPositiveButton(
						LocalizationManager.getString("continue"),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								_this.deleteEventContent(event, dialog, which);
							}
						})
				.setNegativeButton(LocalizationManager.getString("cancel"),
						new DialogInterface.OnClickListener()
						{
							@Override
							public void onClick(DialogInterface dialog,
									int which)
							{
								cancelDialog(dialog, which);
							}
						}).create();
		// The dialog is shown only while the Activity, the context cast again here, is not
		// finishing.
		if (dialog != null && !dialog.isShowing()
				&& !((Activity) context).isFinishing())
		{
			dialog.show();
		}
	}

	private void deleteEventContent(Event event, DialogInterface dialog,
			int which)
	{
		// The content is deleted before notifyDataSetChanged so the redraw reflects the new
		// status; the dialog is closed last.
		EventsManager.getInstance().deleteEvent(event);
		this.notifyDataSetChanged();

		dialog.cancel();
	}

	private static void cancelDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}
}
