/*
 * Shows each cursor row as one RecyclerView item. onCreateViewHolder inflates the layout and looks
 * up the TextViews whose ids are in to, and onBindViewHolder moves the cursor to the item's
 * position and copies column from[i] into view i. The cursor is the one state all calls share, so
 * getItemCount and every bind read whatever changeCursor last set, and changeCursor itself does
 * not notify observers, so the caller has to. from and to pair up by index, so from must not be
 * longer than to.
 */
package com.welneno.skipify.adapters;

import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * RecyclerView adapter that shows each row of a cursor in the given layout, binding each "from"
 * column to the TextView with the matching "to" id.
 */
public class SimpleCursorRecyclerAdapter extends RecyclerView.Adapter<SimpleCursorRecyclerAdapter.ViewHolder> {

    private final int layout;
    private final String[] from;
    private final int[] to;
    private Cursor cursor;

    public SimpleCursorRecyclerAdapter(int layout, Cursor cursor, String[] from, int[] to) {
        this.layout = layout;
        this.cursor = cursor;
        this.from = from;
        this.to = to;
    }

    /**
     * Swaps in the new cursor and closes the old one.
     */
    public void changeCursor(Cursor newCursor) {
        // Closing only a different cursor keeps a re-passed current cursor usable, and a null new
        // cursor just empties the list.
        if (cursor != null && cursor != newCursor)
            cursor.close();
        cursor = newCursor;
    }

    @Override
    public int getItemCount() {
        // With no cursor the list has zero items, so binding is never asked for.
        return cursor == null ? 0 : cursor.getCount();
    }

    /**
     * The _id of the row at this position.
     */
    @Override
    public long getItemId(int position) {
        // The query must include an _id column, or getColumnIndexOrThrow throws
        // IllegalArgumentException.
        cursor.moveToPosition(position);
        return cursor.getLong(cursor.getColumnIndexOrThrow("_id"));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(layout, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Every bind shares the one cursor, so it is moved to this position before any column is
        // read.
        cursor.moveToPosition(position);
        for (int i = 0; i < from.length; i++)
            holder.views[i].setText(cursor.getString(cursor.getColumnIndexOrThrow(from[i])));
    }

    class ViewHolder extends RecyclerView.ViewHolder {
        /**
         * One view per id in to, looked up once when the holder is made rather than on each bind.
         */
        final TextView[] views = new TextView[to.length];

        ViewHolder(View itemView) {
            super(itemView);
            for (int i = 0; i < to.length; i++)
                views[i] = itemView.findViewById(to[i]);
        }
    }
}
