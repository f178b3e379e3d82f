/*
 * Shows a Playlist in a RecyclerView, inflating one track_row per item. Taps and context-menu
 * requests go back to the two listeners by adapter position. A null playlist gives an empty list,
 * and setPlaylist swaps the playlist and redraws every row. The playlist's current index decides
 * which row is activated and tinted with the current_track colour.
 */
package jss.aghanimaher.zain.app.ma;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A row per playlist item with its title and description; the current track is marked. A tap
 * selects the track, a long press opens its context menu.
 */
public class TrackListAdapter extends RecyclerView.Adapter<TrackListAdapter.Holder> {
	public interface TrackSelectListener {
		void onTrackSelected(int position);
	}

	public interface TrackMenuListener {
		void onCreateTrackMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final TrackSelectListener selectListener;
	private final TrackMenuListener menuListener;
	private final int currentColor;
	/**
	 * Package-visible and replaceable, and it may be null. Prefer setPlaylist, which also redraws.
	 */
	Playlist playlist;

	public TrackListAdapter(Context context, TrackSelectListener selectListener, TrackMenuListener menuListener, Playlist playlist) {
		this.inflater = LayoutInflater.from(context);
		this.selectListener = selectListener;
		this.menuListener = menuListener;
		// The colour is resolved once here, not per bind.
		this.currentColor = ContextCompat.getColor(context, R.color.current_track);
		this.playlist = playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// The whole data set may differ, so every row is rebound.
		notifyDataSetChanged();
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Holder(inflater.inflate(R.layout.track_row, parent, false));
	}

	@Override
	public void onBindViewHolder(Holder holder, int position) {
		// Binding only happens for positions below getItemCount, so playlist is non-null here.
		AudioItem item = playlist.getItem(position);
		holder.title.setText(item.title);
		holder.description.setText(item.description);
		boolean current = position == playlist.getCurrentIndex();
		holder.itemView.setActivated(current);
		// A background of 0 clears the tint. A recycled row that was current would otherwise keep
		// the colour.
		holder.itemView.setBackgroundColor(current ? currentColor : 0);
	}

	final class Holder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
		final TextView title;
		final TextView description;

		Holder(View view) {
			super(view);
			title = view.findViewById(R.id.track_row_title);
			description = view.findViewById(R.id.track_row_description);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View v) {
			// getAdapterPosition can be RecyclerView.NO_POSITION (-1) while the row is being
			// removed. The listener gets it as it is.
			selectListener.onTrackSelected(getAdapterPosition());
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			menuListener.onCreateTrackMenu(menu, getAdapterPosition());
		}
	}
}
