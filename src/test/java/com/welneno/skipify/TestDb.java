package com.welneno.skipify;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.widget.TextView;

import com.welneno.skipify.database.DbHelper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

/**
 * Shared test set-up: an empty table in the app's own database, rules put in as AddActivity
 * writes them, and a main looper run until the app's work has settled.
 */
public class TestDb {

    public static SQLiteDatabase emptyTable() {
        // AsyncTasks run at once, so their results are posted before the looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        SQLiteDatabase db = DbHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase();
        db.delete("blacklist", null, null);
        return db;
    }

    public static long rule(SQLiteDatabase db, String artist, String track, String album) {
        ContentValues cv = new ContentValues();
        cv.put("artist", artist);
        cv.put("track", track);
        cv.put("album", album);
        return db.insert("blacklist", null, cv);
    }

    public static void settle() {
        ShadowLooper.idleMainLooper(Duration.ofSeconds(1).toMillis(), java.util.concurrent.TimeUnit.MILLISECONDS);
    }

    public static String snackbar(android.app.Activity activity) {
        settle();
        TextView text = activity.findViewById(android.support.design.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }
}
