/*
 * Adapts a replaceable, possibly null Playlist to a RecyclerView: the playlist field is the one
 * shared source that getItemCount, getItem and onBindViewHolder all read, so a null playlist
 * simply yields an empty list. onCreateViewHolder inflates the caller's row layout and attaches
 * the click and context-menu handlers once per holder; onBindViewHolder then fills the texts and
 * highlights the row at the playlist's current index each time a holder is reused.
 */
package com.mivorio.dev492494.app700707;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows a playlist's items as rows (title and description), marking the current one. A tap on a
 * row goes to the OnItemClickListener; a long press opens the row's context menu, filled by the
 * OnItemContextListener, whose choice reaches the activity's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextListener {
		void onPopulateContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextListener contextListener;
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextListener contextListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextListener = contextListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	/**
	 * notifyDataSetChanged makes RecyclerView re-read the count and rebind every visible row;
	 * without it the old rows and count would stay on screen. Null is accepted and shows no rows.
	 */
	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	/** The item at that position, or null when there is none. */
	public AudioItem getItem(int position) {
		return (playlist != null) ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return (playlist != null) ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// attachToRoot is false because RecyclerView adds the row to the parent itself.
		View row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
		final RowHolder holder = new RowHolder(row);
		row.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The position is read when the tap happens, not captured at creation, because a
				// holder is rebound to other positions; it is negative while the row is being
				// removed, so such taps are dropped.
				int position = holder.getAdapterPosition();
				if ((clickListener != null) && (position >= 0)) {
					clickListener.onItemClick(position);
				}
			}
		});
		row.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
			@Override
			public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
				// Same reasoning as the click: the menu is filled for the row's position at
				// long-press time, and nothing is added when that position is negative.
				int position = holder.getAdapterPosition();
				if ((contextListener != null) && (position >= 0)) {
					contextListener.onPopulateContextMenu(menu, position);
				}
			}
		});
		return holder;
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		// The row layout is chosen by the caller and may lack either text view, so each one is set
		// only when it was found.
		if (holder.title != null) {
			holder.title.setText((item != null) ? item.title : "");
		}
		if (holder.description != null) {
			holder.description.setText((item != null) ? item.description : "");
		}
		// Both the selected state and the background are set on every bind, so a recycled row that
		// was current before loses its highlight; with current index 2, only row 2 gets
		// R.color.current_row and all others are transparent.
		boolean current = (playlist != null) && (position == playlist.getCurrentIndex());
		holder.itemView.setSelected(current);
		holder.itemView.setBackgroundColor(current ? context.getResources().getColor(R.color.current_row) : Color.TRANSPARENT);
	}

	static class RowHolder extends RecyclerView.ViewHolder {
		final TextView title;
		final TextView description;

		RowHolder(View row) {
			super(row);
			title = (TextView)row.findViewById(R.id.row_title);
			description = (TextView)row.findViewById(R.id.row_description);
		}
	}
}
