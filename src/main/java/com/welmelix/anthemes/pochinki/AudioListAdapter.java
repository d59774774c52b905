/*
 * Binds a Playlist to a RecyclerView, one row per track. Items are read straight from the current
 * playlist on every bind, so a different playlist object has to go through setPlaylist, which
 * calls notifyDataSetChanged. Each RowHolder makes itself its row's click and context-menu
 * listener and passes the adapter position to the two callbacks, either of which may be null.
 */
package com.welmelix.anthemes.pochinki;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per playlist track, from the row layout given: its title_text shows the title and its
 * description_text the description. A tap plays the track, a long press opens its context menu.
 */
public class AudioListAdapter extends RecyclerView.Adapter<AudioListAdapter.RowHolder>
{
	public interface ItemClickListener
	{
		void onItemClick(int position);
	}

	public interface ItemLongClickListener
	{
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final LayoutInflater inflater;
	private final ItemClickListener clickListener;
	private final ItemLongClickListener longClickListener;
	private final int rowLayoutRes;
	private Playlist playlist;

	public AudioListAdapter(Context context, ItemClickListener clickListener,
		ItemLongClickListener longClickListener, Playlist playlist, int rowLayoutRes)
	{
		this.inflater = LayoutInflater.from(context);
		this.clickListener = clickListener;
		this.longClickListener = longClickListener;
		this.playlist = playlist;
		this.rowLayoutRes = rowLayoutRes;
	}

	public void setPlaylist(Playlist playlist)
	{
		this.playlist = playlist;
		notifyDataSetChanged();
	}

	public AudioItem getItem(int position)
	{
		// A null playlist gives a null item, which onBindViewHolder shows as empty text.
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount()
	{
		// With no playlist the list is simply empty.
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType)
	{
		// attachToRoot is false because the RecyclerView attaches the row itself.
		return new RowHolder(inflater.inflate(rowLayoutRes, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position)
	{
		AudioItem item = getItem(position);
		holder.title.setText(item != null ? item.title : null);
		String description = item != null ? item.description : null;
		holder.description.setText(description);
		// A null or empty description hides its view entirely, so that row shows only the title.
		holder.description.setVisibility(description != null && description.length() > 0 ?
			View.VISIBLE : View.GONE);
	}

	class RowHolder extends RecyclerView.ViewHolder
		implements View.OnClickListener, View.OnCreateContextMenuListener
	{
		final TextView title;
		final TextView description;

		RowHolder(View view)
		{
			super(view);
			title = (TextView)view.findViewById(R.id.title_text);
			description = (TextView)view.findViewById(R.id.description_text);
			view.setOnClickListener(this);
			view.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onClick(View view)
		{
			// While the row has no current adapter position, such as during a pending layout after
			// notifyDataSetChanged, the tap is dropped.
			int position = getAdapterPosition();
			if(position != RecyclerView.NO_POSITION && clickListener != null)
				clickListener.onItemClick(position);
		}

		@Override
		public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo info)
		{
			int position = getAdapterPosition();
			// Same guard as in onClick, so a menu is only built for a row that is still bound to a
			// track.
			if(position != RecyclerView.NO_POSITION && longClickListener != null)
				longClickListener.onCreateItemContextMenu(menu, position);
		}
	}
}
