/*
 * Gives the Robolectric tests their shared steps over the app's DbHelper singleton and main
 * looper. emptyTable must come first in each test: it makes AsyncTasks run inline and clears the
 * blacklist table, which rule then fills. mainScreen, touchRow and snackbar each end by idling the
 * main looper for one second, so posted results, dialogs and snackbars are shown before a test
 * reads them.
 */
package com.welneno.skipify;

import android.app.Activity;
import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.welneno.skipify.activities.BlacklistActivity;
import com.welneno.skipify.database.DbHelper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.concurrent.TimeUnit;

/**
 * Shared test steps: an empty table in the app's own database, rules put in as AddActivity
 * writes them, touches on a row of the main screen's list, and a main looper run until the app's
 * work has settled.
 */
public class TestApp {

    public static SQLiteDatabase emptyTable() {
        // AsyncTasks run at once, so their results are posted before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // The same helper the app uses, so rows written here are what the screens and the receiver
        // read.
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        // Deletes rows but keeps the table made by DbHelper.onCreate.
        db.delete("blacklist", null, null);
        return db;
    }

    public static long rule(SQLiteDatabase db, String artist, String track, String album) {
        ContentValues cv = new ContentValues();
        cv.put("artist", artist);
        cv.put("track", track);
        cv.put("album", album);
        // insert gives the new row's _id, or -1 on failure, which tests match against the table
        // dump.
        return db.insert("blacklist", null, cv);
    }

    /** The launcher activity, started as Android starts it, with its first load done. */
    public static BlacklistActivity mainScreen() {
        // setup takes the activity through create, start, resume and being visible before the
        // looper runs.
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        settle();
        return activity;
    }

    public static void settle() {
        // Runs everything due within the next second of looper time, including delayed messages
        // such as a long-press timeout.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Sends these touch actions to the middle of the list's row at this position. */
    public static void touchRow(Activity activity, int position, int... actions) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        // Only a row already laid out has a holder; any other position gives null and throws here.
        View row = list.findViewHolderForAdapterPosition(position).itemView;
        // getX and getY are relative to the list, which matches the coordinates dispatchTouchEvent
        // expects.
        float x = row.getX() + row.getWidth() / 2f, y = row.getY() + row.getHeight() / 2f;
        // All events share one down time, so they form one gesture; a lone ACTION_DOWN becomes a
        // long press once settle runs past the timeout.
        long down = SystemClock.uptimeMillis();
        for (int action : actions)
            list.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0));
        settle();
    }

    public static String snackbar(Activity activity) {
        settle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        // No snackbar view gives null, which tests read as no snackbar shown.
        return text == null ? null : text.getText().toString();
    }
}
