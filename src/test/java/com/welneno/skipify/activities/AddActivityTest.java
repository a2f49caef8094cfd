/*
 * Drives AddActivity the way the main screen starts it. Each test fills the table and opens
 * BlacklistActivity, then captures the for-result start that a fab or row tap makes and builds
 * AddActivity from that intent. It types into the fields, presses the fab and hands the result
 * back, then checks the snackbar, the table dump and the list. main and started are set during a
 * test and read by the helpers, so tapFab or tapRow must run before reply. The catch test instead
 * starts AddActivity alone and plays the player's side with broadcasts.
 */
package com.welneno.skipify.activities;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.support.design.widget.FloatingActionButton;
import android.view.MotionEvent;
import android.widget.EditText;

import com.welneno.skipify.R;
import com.welneno.skipify.PlayerKeys;
import com.welneno.skipify.TestApp;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerKeys.class)
public class AddActivityTest {

    private SQLiteDatabase db;
    private BlacklistActivity main;
    private Intent started;

    @Before
    public void setUp() {
        db = TestApp.emptyTable();
    }

    /** The main screen's fab, as a user taps it: AddActivity in add mode. */
    private AddActivity tapFab() {
        main.findViewById(R.id.fab).performClick();
        return startRequested(BlacklistActivity.ACTION_ADD, BlacklistActivity.REQUEST_CODE_ADD_ITEM);
    }

    /** A tap on a row of the main screen's list: AddActivity in edit mode. */
    private AddActivity tapRow(int position) {
        TestApp.touchRow(main, position, MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP);
        return startRequested(BlacklistActivity.ACTION_EDIT, BlacklistActivity.REQUEST_CODE_EDIT_ITEM);
    }

    private AddActivity startRequested(String action, int requestCode) {
        // Pops the next recorded start, so each tap is matched by exactly one call here.
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(action, request.intent.getAction());
        assertEquals(requestCode, request.requestCode);
        started = request.intent;
        // Robolectric records the start but never launches it, so AddActivity is built here from
        // the captured intent.
        return Robolectric.buildActivity(AddActivity.class, started).setup().get();
    }

    private static void type(AddActivity add, String artist, String track, String album) {
        ((EditText) add.findViewById(R.id.add_et_artist)).setText(artist);
        ((EditText) add.findViewById(R.id.add_et_track)).setText(track);
        ((EditText) add.findViewById(R.id.add_et_album)).setText(album);
    }

    /** Hands AddActivity's reply back to the main screen and returns its snackbar. */
    private String reply(AddActivity add) {
        // AddActivity must have finished itself, or the main screen would never get a result.
        assertTrue(add.isFinishing());
        // Delivers AddActivity's result code and data to the main screen against the original
        // request intent, as a real finish would.
        shadowOf(main).receiveResult(started, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        TestApp.settle();
        return TestApp.snackbar(main);
    }

    private String table() {
        StringBuilder rows = new StringBuilder();
        // Columns 0 to 3 are read as _id, artist, track and album, so a rule Abba with an empty
        // track and album dumps as 1:Abba// when its _id is 1.
        Cursor c = db.query("blacklist", null, null, null, null, null, "_id");
        while (c.moveToNext())
            rows.append(c.getLong(0)).append(':').append(c.getString(1)).append('/')
                    .append(c.getString(2)).append('/').append(c.getString(3)).append(' ');
        c.close();
        // Drops the trailing space; an empty table gives "".
        return rows.toString().trim();
    }

    private static int fabIcon(AddActivity add) {
        // One pixel tells the two icon states apart; the drawable must be a BitmapDrawable at
        // least 5 by 25 pixels.
        return ((BitmapDrawable) ((FloatingActionButton) add.findViewById(R.id.fab_add)).getDrawable()).getBitmap().getPixel(4, 24);
    }

    @Test
    public void addInsertsNewRuleAndDoneStaysInertWhileEmpty() {
        main = TestApp.mainScreen();
        AddActivity add = tapFab();
        // The icon while all three fields are empty; a click then must neither finish nor insert.
        int inert = fabIcon(add);
        add.findViewById(R.id.fab_add).performClick();
        assertFalse(add.isFinishing());
        assertEquals("", table());

        // One filled field, here the album alone, is enough to change the icon.
        type(add, "", "", "x");
        assertTrue(fabIcon(add) != inert);
        // type rewrites all three fields, so only the artist Abba is left filled.
        type(add, "Abba", "", "");
        add.findViewById(R.id.fab_add).performClick();

        assertEquals(main.getString(R.string.snackbar_add), reply(add));
        // Only the end is checked because the new _id is not known here.
        assertTrue(table().endsWith(":Abba//"));
        // The list on the main screen must have reloaded after the reply.
        assertEquals("Abba//", BlacklistActivityTest.row(main, 0));
    }

    @Test
    public void addOfExistingRuleInOtherCaseInsertsNothing() {
        long id = TestApp.rule(db, "Abba", "Waterloo", "");
        main = TestApp.mainScreen();
        AddActivity add = tapFab();
        // Only the case differs from the stored rule, so it counts as the same rule: nothing is
        // inserted and the stored spelling stays.
        type(add, "ABBA", "waterloo", "");
        add.findViewById(R.id.fab_add).performClick();

        assertEquals(main.getString(R.string.snackbar_exists), reply(add));
        assertEquals(id + ":Abba/Waterloo/", table());
    }

    @Test
    public void editLoadsTheRowAndUpdatesItInPlace() {
        TestApp.rule(db, "Abba", "", "");
        long id = TestApp.rule(db, "Queen", "Bicycle", "Jazz");
        main = TestApp.mainScreen();
        // Position 1 is the Queen rule, after Abba.
        AddActivity edit = tapRow(1);
        // The row's _id travels in EXTRA_ID; 0 is the default when the extra is missing.
        assertEquals(id, started.getLongExtra(BlacklistActivity.EXTRA_ID, 0));
        assertEquals(edit.getString(R.string.add_editmode_title), edit.getSupportActionBar().getTitle());
        assertEquals("Queen", ((EditText) edit.findViewById(R.id.add_et_artist)).getText().toString());
        assertEquals("Bicycle", ((EditText) edit.findViewById(R.id.add_et_track)).getText().toString());
        assertEquals("Jazz", ((EditText) edit.findViewById(R.id.add_et_album)).getText().toString());

        type(edit, "Queen", "", "");
        edit.findViewById(R.id.fab_add).performClick();

        assertEquals(main.getString(R.string.snackbar_update), reply(edit));
        // The same _id shows the row changed in place rather than being replaced.
        assertTrue(table().endsWith(id + ":Queen//"));
    }

    @Test
    public void editIntoCopyOfAnotherRuleMergesThem() {
        long kept = TestApp.rule(db, "Abba", "", "");
        TestApp.rule(db, "Queen", "", "");
        main = TestApp.mainScreen();
        AddActivity edit = tapRow(1);
        // abba differs from the Abba rule only in case, so the edited Queen row goes and the older
        // Abba row stays with its own spelling.
        type(edit, "abba", "", "");
        edit.findViewById(R.id.fab_add).performClick();

        assertEquals(main.getString(R.string.snackbar_merge), reply(edit));
        assertEquals(kept + ":Abba//", table());
        assertEquals(1, BlacklistActivityTest.rows(main));
    }

    @Test
    public void cancelChangesNothing() {
        long id = TestApp.rule(db, "Abba", "", "");
        main = TestApp.mainScreen();
        AddActivity edit = tapRow(0);
        type(edit, "Queen", "", "");
        shadowOf(edit).clickMenuItem(R.id.action_cancel_add);

        assertEquals(Activity.RESULT_CANCELED, shadowOf(edit).getResultCode());
        // A canceled reply shows no snackbar, so reply gives null.
        assertNull(reply(edit));
        assertEquals(id + ":Abba//", table());
    }

    @Test
    public void catchFillsFieldsFromPlayerOnceAndTogglesPlaybackBack() {
        // The list is static and shared, so earlier sends are cleared first.
        PlayerKeys.received.clear();
        AddActivity add = Robolectric.buildActivity(AddActivity.class, new Intent(BlacklistActivity.ACTION_ADD)).setup().get();
        shadowOf(add).clickMenuItem(R.id.action_catch_add);
        // The catch item sends one key press, down then up, to the player's package.
        assertEquals(List.of("DOWN 85", "UP 85"), PlayerKeys.received);

        String action = add.getString(R.string.spotify_action_playbackstatechanged);
        // This first broadcast fills all three fields, and the app sends the same press again, so
        // received holds two presses.
        add.sendBroadcast(new Intent(action).putExtra("artist", "Abba").putExtra("track", "Waterloo")
                .putExtra("album", "Gold").putExtra("playing", false));
        TestApp.settle();
        assertEquals("Abba", ((EditText) add.findViewById(R.id.add_et_artist)).getText().toString());
        assertEquals("Waterloo", ((EditText) add.findViewById(R.id.add_et_track)).getText().toString());
        assertEquals("Gold", ((EditText) add.findViewById(R.id.add_et_album)).getText().toString());
        assertEquals(List.of("DOWN 85", "UP 85", "DOWN 85", "UP 85"), PlayerKeys.received);

        // A second broadcast changes neither the fields nor the keys, so one catch takes only one
        // track.
        add.sendBroadcast(new Intent(action).putExtra("artist", "Queen").putExtra("track", "")
                .putExtra("album", "").putExtra("playing", true));
        TestApp.settle();
        assertEquals("Abba", ((EditText) add.findViewById(R.id.add_et_artist)).getText().toString());
        assertEquals(4, PlayerKeys.received.size());
    }
}
