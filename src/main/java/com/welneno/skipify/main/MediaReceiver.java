/*
 * Checks each broadcast carrying playback state and artist, album and track extras against the
 * blacklist, where a rule matches when each of its fields is empty or equal to the incoming value
 * ignoring case. On a match it shows a toast naming the fields that caused it and sends a
 * next-track key press to the player package from a string resource. shouldSkip fills the reason
 * flags that onReceive then reads.
 */
package com.welneno.skipify.main;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;
import android.widget.Toast;

import com.welneno.skipify.R;
import com.welneno.skipify.database.DbContract;
import com.welneno.skipify.database.DbHelper;

public class MediaReceiver extends BroadcastReceiver {

    private Context mContext;
    private Intent mIntent;
    String intArtist;
    String intAlbum;
    String intTrack;
    /**
     * Set only by shouldSkip when it finds a match, and read only after it returns true, so their
     * initial null is never unboxed.
     */
    Boolean reasonArtist;
    Boolean reasonTrack;
    Boolean reasonAlbum;

    @Override
    public void onReceive(Context context, Intent intent) {
        mContext = context;
        mIntent = intent;
        intArtist = mIntent.getStringExtra("artist");
        intAlbum = mIntent.getStringExtra("album");
        intTrack = mIntent.getStringExtra("track");
        if (shouldSkip()) {
            Intent i = new Intent("android.intent.action.MEDIA_BUTTON");
            // Targeting the player package sends the key event to that app rather than to any
            // media button receiver.
            i.setPackage(context.getString(R.string.spotify_package));

            String skipMessage = mContext.getString(R.string.skip_message);
            if (reasonArtist) skipMessage += "\n" + mContext.getString(R.string.artist) + " " + intArtist;
            if (reasonTrack) skipMessage += "\n" + mContext.getString(R.string.track) + " " + intTrack;
            if (reasonAlbum) skipMessage += "\n" + mContext.getString(R.string.album) + " " + intAlbum;
            Toast.makeText(context, skipMessage, Toast.LENGTH_LONG).show();

            synchronized (this) {
                // A down event then an up event form one press of the next key; the same intent is
                // reused, with the extra replaced before the second send.
                i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_NEXT));
                context.sendOrderedBroadcast(i, null);

                i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_NEXT));
                context.sendOrderedBroadcast(i, null);
            }
        }
    }

    private Boolean shouldSkip() {
        Boolean result = false;

        // When the playing extra is absent or false, no query runs and the result stays false.
        if (isPlaying(mIntent)) {
            DbHelper dbHelper = DbHelper.getInstance(mContext);
            SQLiteDatabase db = dbHelper.getReadableDatabase();

            //Setup query
            String query = "(" + DbContract.BlacklistEntry.COLUMN_NAME_ARTIST + " = '' OR " +
                    DbContract.BlacklistEntry.COLUMN_NAME_ARTIST + " = ? COLLATE NOCASE) AND (" +
                    DbContract.BlacklistEntry.COLUMN_NAME_TRACK + " = '' OR " +
                    DbContract.BlacklistEntry.COLUMN_NAME_TRACK + " = ? COLLATE NOCASE) AND (" +
                    DbContract.BlacklistEntry.COLUMN_NAME_ALBUM + " = '' OR " +
                    DbContract.BlacklistEntry.COLUMN_NAME_ALBUM + " = ? COLLATE NOCASE)";
            // A missing extra, such as an ad's album, binds as empty, so only rules that leave
            // that field empty can match it.
            String[] args = {intArtist == null ? "" : intArtist, intTrack == null ? "" : intTrack,
                    intAlbum == null ? "" : intAlbum};
            String[] columns = { DbContract.BlacklistEntry.COLUMN_NAME_ARTIST,
                    DbContract.BlacklistEntry.COLUMN_NAME_TRACK,
                    DbContract.BlacklistEntry.COLUMN_NAME_ALBUM
            };

            // Distinct query over the three columns, so identical rules collapse into one row.
            Cursor c = db.query(true, DbContract.BlacklistEntry.TABLE_NAME,
                    columns,
                    query,
                    args,
                    null, null, null, null);
            // For example, a rule with artist "abc" and empty track and album matches an incoming
            // artist "ABC" with any track and album, so the count is 1 and only reasonArtist
            // becomes true.
            if (c.getCount() > 0) {
                result = true;
                // Flags start false and each turns true once any matching row has that field set,
                // so several rules can combine reasons.
                reasonArtist = false;
                reasonTrack = false;
                reasonAlbum = false;
                while(c.moveToNext()) {
                    // A non-empty column means that field caused the match
                    if (!reasonArtist && c.getString(c.getColumnIndex(DbContract.BlacklistEntry.COLUMN_NAME_ARTIST)).length() != 0) reasonArtist = true;
                    if (!reasonTrack && c.getString(c.getColumnIndex(DbContract.BlacklistEntry.COLUMN_NAME_TRACK)).length() != 0) reasonTrack = true;
                    if (!reasonAlbum && c.getString(c.getColumnIndex(DbContract.BlacklistEntry.COLUMN_NAME_ALBUM)).length() != 0) reasonAlbum = true;
                }
            }
            c.close();

        }
        return result;
    }

    private Boolean isPlaying(Intent intent) {
        return intent.getBooleanExtra("playing", false);
    }
}
