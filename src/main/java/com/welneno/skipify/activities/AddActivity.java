package com.welneno.skipify.activities;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.AppCompatActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;

import com.welneno.skipify.R;
import com.welneno.skipify.database.DbHelper;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Screen for adding or editing one blacklist rule (artist, track, album). It replies to
 * BlacklistActivity with a RULE_* code under KEY_OPERATION.
 */
public class AddActivity extends AppCompatActivity {

    /**
     * These reply codes choose the snackbar in BlacklistActivity. Only edit mode returns
     * RULE_MERGED and RULE_UPDATED, and only add mode returns RULE_ADDED and RULE_EXISTS.
     */
    public static final int RULE_MERGED = 1;
    public static final int RULE_UPDATED = 2;
    public static final int RULE_ADDED = 3;
    public static final int RULE_EXISTS = 4;
    public static final String KEY_OPERATION = "operation";

    private SQLiteDatabase db;
    private EditText et_artist, et_track, et_album;
    private FloatingActionButton fab;
    /**
     * enableFab is true only while at least one field has text. Until then a fab click does
     * nothing.
     */
    private Boolean enableFab = false, editMode = false;
    private IntentFilter filter;
    private BroadcastReceiver receiver;
    /**
     * This is the row id of the rule being edited. In add mode no EXTRA_ID is sent, so it stays 0.
     */
    private long receivedID;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add);

        //Creating AdView
        adView = findViewById(R.id.adViewAdd);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        //Creating database instance
        DbHelper dbHelper = DbHelper.getInstance(this);
        db = dbHelper.getWritableDatabase();

        //Getting views
        et_artist = findViewById(R.id.add_et_artist);
        et_track = findViewById(R.id.add_et_track);
        et_album = findViewById(R.id.add_et_album);

        //Setting EditText TextWatchers
        TextWatcher textWatcher = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // setText also fires this watcher, so fields filled by the catch receiver or by
                // edit-mode loading update the fab too.
                checkFab(); //Checking fab status
            }
        };

        //Initializing BroadcastReceiver (used when we catch the current track from Spotify's playback state broadcast)
        receiver = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {

                //Setting EditTexts texts with catched data
                et_artist.setText(intent.getStringExtra("artist"));
                et_track.setText(intent.getStringExtra("track"));
                et_album.setText(intent.getStringExtra("album"));

                try {
                    // Unregistering on the first broadcast makes the catch one-shot, so later
                    // playback changes do not overwrite the fields. The exception, thrown when the
                    // receiver is not registered, is only logged.
                    unregisterReceiver(receiver);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
                // The catch toggled playback once to trigger this broadcast. A second toggle
                // returns playback to its earlier play/pause state.
                playPause(); //Toggling playback back
            }
        };
        // The filter starts empty. The Spotify action is added only when the catch menu item is
        // chosen.
        filter = new IntentFilter();

        //Registering Edittext TextWatchers
        et_artist.addTextChangedListener(textWatcher);
        et_track.addTextChangedListener(textWatcher);
        et_album.addTextChangedListener(textWatcher);

        //Setting on click listener on fab
        fab = findViewById(R.id.fab_add);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (enableFab) {
                    //Get contents of EditTexts
                    String artist = et_artist.getText().toString();
                    String track = et_track.getText().toString();
                    String album = et_album.getText().toString();

                    //Getting existing row id (if it is > 0 it, the string already exists)
                    long exists = alreadyExists(artist, track, album);


                    Intent replyIntent = new Intent();//Instantiate new intent used to reply to BlacklistActivity
                    int returnCode;

                    //Checking if we are in edit or add mode
                    if (editMode) {
                        // A different row with the same values already exists, so the edited row
                        // is deleted and the existing one remains. When the match is the edited
                        // row itself, it is updated, so a change in letter case is kept.
                        if (exists > 0 && exists != receivedID) {
                            //This means that the rule already exists, and the ID is different then the original rule ("exists" > 0). This means thta we have to merge the two rules
                            //Delete the rule (we are merging two rules that already exist)
                            db.delete("blacklist", "_id = " + String.valueOf(receivedID), null);
                            returnCode = RULE_MERGED;//The return code is merged, so we can show the right snackbar in BlacklistActivity
                            replyIntent.putExtra(KEY_OPERATION, returnCode);
                        } else {
                            //Updating rule (no other rule has these values, so we can update it)
                            ContentValues cv = new ContentValues();
                            cv.put("artist", artist);
                            cv.put("track", track);
                            cv.put("album", album);
                            // Updating in place keeps the row's _id.
                            db.update("blacklist", cv, "_id = ?", new String[]{String.valueOf(receivedID)});
                            returnCode = RULE_UPDATED;
                            replyIntent.putExtra(KEY_OPERATION, returnCode);
                        }
                    } else {
                        // In add mode, any case-insensitive match blocks the insert and returns
                        // RULE_EXISTS instead.
                        if (exists == 0) {
                            //The rule does not exist, so we can add it
                            ContentValues cv = new ContentValues();
                            cv.put("artist", artist);
                            cv.put("track", track);
                            cv.put("album", album);
                            db.insert("blacklist", null, cv);
                            returnCode = RULE_ADDED;
                            replyIntent.putExtra(KEY_OPERATION, returnCode);
                        } else {
                            returnCode = RULE_EXISTS; //The rule does exist, we cannot add it
                            replyIntent.putExtra(KEY_OPERATION, returnCode);
                        }
                    }

                    //All done, set the result and finish the activity
                    setResult(RESULT_OK, replyIntent);
                    finish();
                }
            }
        });

        //Getting intent that started the activity and his action
        Intent i = getIntent();
        String action = i.getAction();
        // 0 when the extra is absent, which is the add case.
        receivedID = i.getLongExtra(BlacklistActivity.EXTRA_ID, 0);

        //If we're in edit mode
        if (action.equals(BlacklistActivity.ACTION_EDIT)) {
            editMode = true;
            getSupportActionBar().setTitle(getString(R.string.add_editmode_title)); //Chaning the title of the activity

            //Querying the DB to get the rule to edit with the id passed to the intent
            Cursor c = db.query(true, "blacklist", new String[]{"artist", "track", "album"}, "_id = ?", new String[]{String.valueOf(receivedID)}, null, null, null, null);
            c.moveToFirst();

            //Setting Edit Texts with results of the query
            et_artist.setText(c.getString(c.getColumnIndex("artist")));
            et_track.setText(c.getString(c.getColumnIndex("track")));
            et_album.setText(c.getString(c.getColumnIndex("album")));
            c.close();
        }
    }

    @Override
    protected void onResume() {
        // Forward lifecycle events to the AdView so ad work pauses and ends with the activity.
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        try {
            // A catch still waiting for its broadcast ends with the activity.
            unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        switch (id) {
            case R.id.action_cancel_add: //If selected action is abort and close the activity
                // The caller acts only on RESULT_OK, so cancelling shows no snackbar and does not
                // refresh the list.
                setResult(RESULT_CANCELED, new Intent());
                finish();

                break;
            case R.id.action_catch_add: //If we are catching the current track from Spotify
                // The receiver must be registered before playback is toggled, otherwise the
                // broadcast caused by the toggle could be missed.
                filter.addAction(getString(R.string.spotify_action_playbackstatechanged)); //Adding intent to the filter
                registerReceiver(receiver, filter); //Registering receiver
                playPause();//Toggling playback

                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    //Check if a rule already exists
    private long alreadyExists(String artist, String track, String album) {
        // NOCASE makes "Abba" and "abba" the same rule. SQLite's NOCASE folds only ASCII letters.
        String selection = "artist = ? COLLATE NOCASE AND track = ? COLLATE NOCASE AND album = ? COLLATE NOCASE";

        //Querying the DB to get the rule ID
        Cursor c = db.query(true, "blacklist", new String[]{"_id"}, selection, new String[]{artist, track, album}, null, null, null, null);
        long result;
        // The cursor is closed on both paths.
        if (c.moveToNext()) {
            result = c.getLong(c.getColumnIndex("_id"));
            c.close();
        } else {
            c.close();
            result = 0;
        }
        return result;
    }

    //Method used to change FAB icon, depending on the contents of the EditTexts
    private void checkFab() {
        // The sum of the lengths only has to exceed 0. For example, artist "a" with empty track
        // and album gives 1 and enables the fab. Spaces count as text.
        if ((et_artist.getText().length() + et_track.getText().length() + et_album.getText().length()) > 0) {
            fab.setImageResource(R.drawable.ic_done_white);
            enableFab = true;
        } else {
            fab.setImageResource(R.drawable.ic_done_white_transp);
            enableFab = false;
        }
    }

    //Method used to toggle play/pause on Spotify
    private void playPause() {
        // A MEDIA_BUTTON key event is sent only to the Spotify package, so other media apps do not
        // react.
        Intent i = new Intent("android.intent.action.MEDIA_BUTTON");
        i.setPackage(getString(R.string.spotify_package));

        synchronized (this) {
            //Sending ACTION_DOWN key event
            i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            // A full press needs ACTION_DOWN and then ACTION_UP. The same intent is reused with
            // its key-event extra replaced.
            sendOrderedBroadcast(i, null);

            //Orered broadcast for ACTION_UP key event
            i.putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
            sendOrderedBroadcast(i, null);
        }
    }
}
