/*
 * Feeds a RecyclerView with travels, each row showing the travel's name, creation time, state
 * styling and play/stop buttons. Callers pass in the full list; the adapter shows its own copy,
 * which search narrows by name and invalidate restores. The highlighted row is tracked by travel
 * id, not by position, through setSelection and setSelectionId. A site-status map set through
 * setMap marks failed rows. Row taps and button presses go to the registered listeners, and the
 * buttons follow whether GPSService is running.
 */
package com.app.LiveGPSTracker.app.adapters;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.RecyclerView;

import com.app.LiveGPSTracker.R;
import com.app.LiveGPSTracker.app.ServiceManagerImpl;
import com.app.LiveGPSTracker.app.TravelManager;
import com.app.LiveGPSTracker.app.TravelManager.Travel;
import com.lib.logger.Logger;

import java.util.ArrayList;
import java.util.HashMap;

public class TravelMenuAdapter extends RecyclerView.Adapter<TravelMenuAdapter.TravelMenuViewHolder> {
	/**
	 * These view types come from getItemViewType: non-negative travel ids are items, negative ids
	 * are groups.
	 */
	private static final int ITEM_HOLDER = 1;
	private static final int GROUP_HOLDER = 2;

	/**
	 * These codes are passed to OnButtonClickListener for the play and stop buttons.
	 */
	public static final int PLAY = 0;
	public static final int STOP = 1;

	private Context context;
	/**
	 * travels is the adapter's own list shown on screen. allTravels is the caller's list kept by
	 * reference, and search, invalidate and setSelection refill from it.
	 */
	private ArrayList<Travel> travels;
	private ArrayList<Travel> allTravels;
	private SharedPreferences preferences;
	private OnItemClickListener listener;
	private OnButtonClickListener buttonClickListener;
	/**
	 * Holds a travel id. A value of 0 means nothing is chosen yet, and binding then replaces it
	 * with the first shown travel's id.
	 */
	private int selected = 0;
	/**
	 * Maps a site id, as a string, to a status string. Statuses 2 to 6 mark a row as failed.
	 */
	private HashMap<String, String> map = new HashMap<String, String>();
	private RecyclerView recyclerView;

	public TravelMenuAdapter(Context context, ArrayList<Travel> travels, RecyclerView recyclerView) {
		super();
		this.context = context;
		this.travels = travels;
		this.recyclerView = recyclerView;
		
		this.travels = new ArrayList<TravelManager.Travel>();
		this.travels.addAll(travels);		
		allTravels = travels;
		
		this.preferences = PreferenceManager.getDefaultSharedPreferences(context);

		// An empty list leaves selected at 0.
		if(travels!=null && travels.size()!=0)
			selected = travels.get(0).getId();
	}

	public void setMap(HashMap<String, String> map) {
		this.map = map;
	}

	public HashMap<String, String> getMap() {
		return map;
	}

	/**
	 * Turns a position in the shown list into a travel id. An empty shown list is first refilled
	 * from allTravels, and if it is still empty nothing changes. A position past the end falls
	 * back to the first travel: with 3 shown and position 5, the first travel's id is selected.
	 */
	public void setSelection(int position) {	
		if(travels.size() == 0)	travels.addAll(allTravels);
		
		if(travels.size() == 0) return;
		
		if(position < travels.size()) selected = travels.get(position).getId();
		else selected = travels.get(0).getId();
		
		Logger.v("TravelMenuAdapter", "Set current travel id: "+selected, false);

		notifyDataSetChanged();
	}

	public void setSelectionId(int id) {
		// Id 0 means "select the first row" through setSelection(0). Any other id is stored as
		// given, even if no shown travel has it; in that case no row is highlighted.
		if(id == 0) setSelection(id);
		else
		{
			this.selected = id;
			Logger.v("TravelMenuAdapter", "Set current travel id: "+selected, false);
			notifyDataSetChanged();
		}		
	}
	
	public int getSelectedItem(){
		return this.selected;
	}

	/**
	 * Matches the trimmed pattern as a case-insensitive substring of each name, so "  Sea "
	 * matches "Black Sea trip". A blank pattern restores the full list. The selected id is left
	 * unchanged, so the highlighted travel may be filtered out.
	 */
	public void search(String pattern) {
		if (pattern.trim().length() == 0) {
			travels.clear();
			travels.addAll(allTravels);
			notifyDataSetChanged();
		} else {
			travels.clear();
			for (Travel t : allTravels) {
				if (t.getTravelName().toLowerCase().contains(pattern.trim().toLowerCase()))
					travels.add(t);
			}
			notifyDataSetChanged();
		}
	}

	public void invalidate() {
		travels.clear();
		travels.addAll(allTravels);
		notifyDataSetChanged();
	}

	@Override
	public TravelMenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
		// Every view type inflates the same row layout; group rows differ only in being left
		// unbound.
		switch (viewType) {
		case ITEM_HOLDER:
			View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.travel_menu_item, viewGroup, false);
			return new TravelMenuViewHolder(view);
		case GROUP_HOLDER:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.travel_menu_item, viewGroup, false);
			return new TravelMenuViewHolder(view);
		default:
			view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.travel_menu_item, viewGroup, false);
			return new TravelMenuViewHolder(view);
		}
	}

	@Override
	public void onBindViewHolder(TravelMenuViewHolder holder, int position) {
		// Reads index 0, which exists whenever any row is being bound.
		if(selected == 0) {
			selected = travels.get(0).getId();
		}
		int siteStatus = 0;
		// Group rows (negative id) return before any view in the row is set.
		if (getItemViewType(position) == GROUP_HOLDER) {
		    return;
        };
		if (map.size() != 0) {
			try {
				// A site id missing from the map yields null, which Integer.valueOf rejects with a
				// NumberFormatException. Missing and non-numeric statuses therefore both count as
				// 0.
				siteStatus = Integer.valueOf(map.get(String.valueOf(travels.get(position).getSiteId())));
			} catch (NumberFormatException e) {
				e.printStackTrace();
				siteStatus = 0;
			}
		}
		
		holder.caption.setText(travels.get(position).getTravelName());

		// The created value is in seconds: the date helper receives it as is, while the time
		// helper receives milliseconds. An active value of 1 appends the closed label.
		holder.created.setText(context.getString(R.string.created) + " " + TravelManager.getNormalDate(travels.get(position).getCreated()) + " "
				+ TravelManager.getTime(travels.get(position).getCreated() * 1000L)
				+ (travels.get(position).getActive() == 1 ? ", " + context.getString(R.string.travel_closed_text) : ""));

		// Both rows use the same grey; the selected row has alpha 0x44 and other rows 0x11.
		if (travels.get(position).getId() == this.selected)
			holder.layout.setBackgroundColor(Color.parseColor("#44868686"));
		else
			holder.layout.setBackgroundColor(Color.parseColor("#11868686"));

		// The play row shows only for a current travel that is neither selected nor closed (active
		// 1).
		if (travels.get(position).getIsCurrent() == 1 && travels.get(position).getId() != this.selected
				&& travels.get(position).getActive() != 1)
			holder.playLayout.setVisibility(View.VISIBLE);
		else
			holder.playLayout.setVisibility(View.GONE);

		// Each bind re-checks GPSService. If it is running, only stop is enabled; otherwise only
		// play is. The grey filter marks whichever button is disabled.
		boolean isServiceRunning = ServiceManagerImpl.isServiceRunning(context,"com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");

		if (isServiceRunning) {
			holder.playButton.setEnabled(false);
			holder.stopButton.setEnabled(true);
			holder.playButton.setColorFilter(Color.parseColor("#868686"));
			holder.stopButton.setColorFilter(Color.parseColor("#FFFFFF"));
		}
		else {
			holder.playButton.setEnabled(true);
			holder.stopButton.setEnabled(false);
			holder.stopButton.setColorFilter(Color.parseColor("#868686"));
			holder.playButton.setColorFilter(Color.parseColor("#FFFFFF"));
		}

		if (!travels.get(position).isDataPresent() && travels.get(position).getIsCurrent() != TravelManager.TRIP_CURRENT) {
			holder.icon.setImageResource(R.drawable.ic_nodata);
			holder.caption.setTextColor(context.getResources().getColor(R.color.colorNavigation));
			holder.created.setTextColor(context.getResources().getColor(R.color.colorNavigation));
			holder.icon.setColorFilter(context.getResources().getColor(R.color.colorNavigation)); 
		}
		else {
			holder.icon.setImageResource(R.drawable.ic_menu_travel);
			holder.icon.setColorFilter(context.getResources().getColor(R.color.colorPrimary));
			holder.caption.setTextColor(context.getResources().getColor(R.color.colorPrimary));
			holder.created.setTextColor(context.getResources().getColor(R.color.colorPrimary));
		}
	

		// This check comes last, so the error style overrides the no-data or normal style set
		// above, for a negative site id or a status of 2 to 6.
		if(travels.get(position).getSiteId() < 0 || siteStatus == 2 || siteStatus == 3 || siteStatus == 4 || siteStatus == 5 || siteStatus == 6)  {
			holder.icon.setImageResource(R.drawable.ic_error);				
			holder.caption.setTextColor(context.getResources().getColor(R.color.colorError));
			holder.created.setTextColor(context.getResources().getColor(R.color.colorError));
			holder.icon.setColorFilter(context.getResources().getColor(R.color.colorError));
		}
	}

	@Override
	public int getItemCount() {
		return travels.size();
	}

	@Override
	public int getItemViewType(int position) {
		// A negative id marks a group row.
		if(travels.get(position).getId() >= 0) return ITEM_HOLDER;
		else return GROUP_HOLDER;
	}

	public class TravelMenuViewHolder extends RecyclerView.ViewHolder {
		private TextView caption;
		private TextView created;
		private RelativeLayout layout;
		private ImageView icon;
		private RelativeLayout playLayout;
		private ImageView playButton;
		private ImageView stopButton;

		public TravelMenuViewHolder(View itemView) {
			super(itemView);

			this.caption = (TextView) itemView.findViewById(R.id.caption);
			this.created = (TextView) itemView.findViewById(R.id.created);
			this.layout = (RelativeLayout) itemView.findViewById(R.id.base_layout);
			this.icon = (ImageView) itemView.findViewById(R.id.icon);
			this.playLayout = (RelativeLayout) itemView.findViewById(R.id.play_layout);
			this.playButton = (ImageView) itemView.findViewById(R.id.play);
			this.stopButton = (ImageView) itemView.findViewById(R.id.stop);

			this.layout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (listener != null) {
						// The position is NO_POSITION while the row is being removed or rebound.
						// The item is read from the filtered list, so it matches the row the user
						// tapped.
						int position = getAdapterPosition();
						if (position != RecyclerView.NO_POSITION) {
							listener.OnClick(travels.get(position), position);
						}
					}
				}
			});

			this.playButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (buttonClickListener != null) {
						// Play is disabled at once, and stop stays disabled for 3000 ms after the
						// play request. Handler() posts to the looper of the click thread, the
						// main thread.
						buttonClickListener.OnClick(PLAY);
						playButton.setEnabled(false);
						new Handler().postDelayed(new Runnable() {
							@Override
							public void run() {
								stopButton.setEnabled(true);
								stopButton.setColorFilter(Color.parseColor("#FFFFFF"));
							}
						}, 3000);
						playButton.setColorFilter(Color.parseColor("#868686"));
					}
				}
			});

			stopButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					if (buttonClickListener != null) {						
						// Stop acts only while GPSService is running, and play is re-enabled 1000
						// ms later.
						boolean isServiceRunning = ServiceManagerImpl.isServiceRunning(context,"com.app.LiveGPSTracker", "com.app.LiveGPSTracker.app.GPSService");

						if (isServiceRunning) {
							buttonClickListener.OnClick(STOP);
							new Handler().postDelayed(new Runnable() {
								@Override
								public void run() {
									playButton.setEnabled(true);
									playButton.setColorFilter(Color.parseColor("#FFFFFF"));
								}
							}, 1000);
							stopButton.setEnabled(false);
							stopButton.setColorFilter(Color.parseColor("#868686"));
						}
					}
				}
			});
		}
	}

	public interface OnItemClickListener {
		public void OnClick(Travel item, int position);
	}

	public interface OnButtonClickListener {
		public void OnClick(int button);
	}

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public void setButtonClickListener(OnButtonClickListener listener) {
		this.buttonClickListener = listener;
	}
}
