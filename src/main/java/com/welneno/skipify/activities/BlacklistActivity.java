package com.welneno.skipify.activities;

import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ProgressBar;

import com.welneno.skipify.R;
import com.welneno.skipify.adapters.SimpleCursorRecyclerAdapter;
import com.welneno.skipify.database.DbHelper;
import com.welneno.skipify.dialogs.DeleteDialogFragment;
import com.welneno.skipify.dialogs.FirstRunDialogFragment;
import com.welneno.skipify.dialogs.InfoDialogFragment;
import com.welneno.skipify.listener.RecyclerItemClickListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

/**
 * Main screen listing the blacklist table with search. The fab adds a rule, a tap edits it and a
 * long press deletes it.
 */
public class BlacklistActivity extends AppCompatActivity {

    /**
     * Stored in this activity's private preferences. A missing value counts as a first run.
     */
    private static final String KEY_FIRST_RUN = "isFirstRun";
    private static final String KEY_SEARCH_ICONIFIED = "search_iconified";
    private static final String KEY_SEARCH_QUERY = "search_query";
    private static final String KEY_SEARCH_FOCUS = "search_has_focus";

    public static final String ACTION_ADD = "com.welneno.skipify.addentry";
    public static final String ACTION_EDIT = "com.welneno.skipify.editentry";
    /**
     * The list reloads on this broadcast only when its "delete_ok" extra is true.
     */
    public static final String ACTION_REFRESH_LIST = "com.welneno.skipify.refreshlist";
    public static final String EXTRA_ID = "ROW_ID";

    /**
     * These request codes let onActivityResult tell add results from edit results.
     */
    public static final int REQUEST_CODE_ADD_ITEM = 2412;
    public static final int REQUEST_CODE_EDIT_ITEM = 2103;

    private SimpleCursorRecyclerAdapter adapter;
    private SQLiteDatabase db;
    private SearchView search;
    private ProgressBar progressBar;
    /**
     * Registered only between onResume and onPause, so a broadcast sent while paused is not
     * received.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra counts as false.
            Boolean deleteOk = intent.getBooleanExtra("delete_ok", false);
            if (deleteOk) {
                refreshList(); //Refreshing our list with blacklist items
                CoordinatorLayout coordinatorLayout = findViewById(R.id.blacklist_coodinator);
                Snackbar.make(coordinatorLayout, getString(R.string.snackbar_delete), Snackbar.LENGTH_LONG).show();
            }
        }
    };
    private String searchQuery;
    private Boolean searchIconified;
    private Boolean searchHasFocus;
    private AdView adView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_blacklist);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        //If the activity is being recreated, we get the previous saved state for search
        if (savedInstanceState != null) {
            searchIconified = savedInstanceState.getBoolean(KEY_SEARCH_ICONIFIED);
            searchQuery = savedInstanceState.getString(KEY_SEARCH_QUERY);
            searchHasFocus = savedInstanceState.getBoolean(KEY_SEARCH_FOCUS);
        }

        //Preparing AdView
        adView = findViewById(R.id.adViewBlacklist);
        AdRequest adRequest = new AdRequest.Builder()
                .build();
        adView.loadAd(adRequest);

        //Check if it's the first time that the user runs the application. If so, we show the first run dialog
        SharedPreferences settings = getPreferences(Context.MODE_PRIVATE);
        // The flag is written immediately after the dialog is shown, so it appears only once.
        Boolean firstRun = settings.getBoolean(KEY_FIRST_RUN, true);
        if (firstRun) {
            FirstRunDialogFragment dialog = new FirstRunDialogFragment();
            dialog.show(getFragmentManager(), null);
            settings.edit().putBoolean(KEY_FIRST_RUN, false).apply(); //Preventing opening the dialog again using shared preferences
        }

        //Creating database instance
        DbHelper dbHelper = DbHelper.getInstance(getApplicationContext());
        db = dbHelper.getWritableDatabase();

        //Preparing custom adapter
        setupAdapter(null);
        // This runs before progressBar is assigned and before the menu creates search. The null
        // checks then skip the progress bar, and the first load is unfiltered.
        refreshList();

        //Getting progress bar and recyclerview
        progressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        //Setting adapter and layout manager for the recyclerview
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        //Adding a simple on touch (or long touch) listener to the recyclerview
        recyclerView.addOnItemTouchListener(new RecyclerItemClickListener(this, recyclerView, new RecyclerItemClickListener.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int position) {
                //When we tap a blacklist item, we will edit it
                Intent i = new Intent(BlacklistActivity.this, AddActivity.class);
                i.setAction(ACTION_EDIT);
                // AddActivity uses this id as the _id of the row to load and update.
                i.putExtra(EXTRA_ID, adapter.getItemId(position)); //The intent extra is the id of the item clicked
                startActivityForResult(i, REQUEST_CODE_EDIT_ITEM);
            }

            @Override
            public void onLongItemClick(View view, int position) {
                //When tapping long on a blacklist item, we will delete it, showing a delete dialog
                DeleteDialogFragment dialogFragment = new DeleteDialogFragment();
                Bundle arguments = new Bundle();
                // The row id is passed to the delete dialog as a string under "delete".
                arguments.putString("delete", String.valueOf(adapter.getItemId(position)));
                dialogFragment.setArguments(arguments);
                dialogFragment.show(getFragmentManager(), null);
            }
        }));

        //Setting up FAB
        FloatingActionButton fab = findViewById(R.id.fab);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent i = new Intent(BlacklistActivity.this, AddActivity.class);
                i.setAction(ACTION_ADD);
                startActivityForResult(i, REQUEST_CODE_ADD_ITEM);
            }
        });
    }

    @Override
    protected void onResume() {
        //Reigstering receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(ACTION_REFRESH_LIST);
        registerReceiver(refreshReceiver, filter);
        if (adView != null)
            adView.resume();
        super.onResume();
    }

    @Override
    protected void onPause() {
        try {
            unregisterReceiver(refreshReceiver);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        if (adView != null)
            adView.pause();
        super.onPause();
    }

    @Override
    public void onDestroy() {
        if (adView != null)
            adView.destroy();
        adapter.changeCursor(null); //Closing the list's cursor
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        //Receiving result from AddActivity
        if (resultCode == RESULT_OK) {
            //Getting the operation performed (taken from AddActivity as returning code)
            int operationPerformed = data.getIntExtra(AddActivity.KEY_OPERATION, -1);
            CoordinatorLayout coordinatorLayout = findViewById(R.id.blacklist_coodinator);

            // Each code is checked only under its own request code. An add result never shows the
            // merge or update message.
            if (requestCode == REQUEST_CODE_ADD_ITEM) {

                //Getting operation, and consequently showing a different Snackbar, depending if the item has been added or not
                if (operationPerformed == AddActivity.RULE_ADDED) {
                    refreshList();
                    Snackbar.make(coordinatorLayout, getString(R.string.snackbar_add), Snackbar.LENGTH_LONG).show();
                }
                if (operationPerformed == AddActivity.RULE_EXISTS) {
                    refreshList();
                    Snackbar.make(coordinatorLayout, getString(R.string.snackbar_exists), Snackbar.LENGTH_LONG).show();
                }
            }

            if (requestCode == REQUEST_CODE_EDIT_ITEM) {

                //Getting operation performed, and consequently showing a different Snackbar, depending if the item has been edited or not
                if (operationPerformed == AddActivity.RULE_MERGED) {
                    refreshList();
                    Snackbar.make(coordinatorLayout, getString(R.string.snackbar_merge), Snackbar.LENGTH_LONG).show();
                }
                if (operationPerformed == AddActivity.RULE_UPDATED) {
                    refreshList();
                    Snackbar.make(coordinatorLayout, getString(R.string.snackbar_update), Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {

        //Preserving search widget state using bundle
        searchIconified = search.isIconified();
        searchQuery = search.getQuery().toString();
        searchHasFocus = search.hasFocus();
        outState.putBoolean(KEY_SEARCH_ICONIFIED, searchIconified);
        outState.putString(KEY_SEARCH_QUERY, searchQuery);
        outState.putBoolean(KEY_SEARCH_FOCUS, searchHasFocus);

        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_blacklist, menu);
        SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);

        //Setting up OnQueryTextListener
        search = (SearchView) menu.findItem(R.id.search).getActionView();
        search.setSearchableInfo(searchManager.getSearchableInfo(getComponentName()));
        search.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            //Everytime the search query change, we refresh list
            @Override
            public boolean onQueryTextChange(String newText) {
                refreshList();
                return true;
            }
        });

        //Retoring search state
        MenuItem searchItem = menu.findItem(R.id.search);
        // searchIconified is read only when searchQuery is non-null. Both come from the same
        // restored bundle, so the Boolean is never unboxed while null.
        if (searchQuery != null && !searchIconified) {
            searchItem.expandActionView();
            // An unlimited max width lets the restored, expanded search fill the toolbar.
            search.setMaxWidth(Integer.MAX_VALUE);
            search.setQuery(searchQuery, true);
            if (searchHasFocus)
                search.requestFocus();
            else
                search.clearFocus();
            refreshList();
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        switch (id) {
            case R.id.about: //Showing the about dialog
                InfoDialogFragment dialog = new InfoDialogFragment();
                dialog.show(getFragmentManager(), null);
                break;
        }

        // super is called after any item is handled, and its result is returned.
        return super.onOptionsItemSelected(item);
    }

    private void setupAdapter(Cursor cursor) {
        String[] from = {"artist", "track", "album"};
        int[] to = {R.id.text_artist, R.id.text_track, R.id.text_album};

        adapter = new SimpleCursorRecyclerAdapter(R.layout.blacklist_item, cursor, from, to);
    }


    private void refreshList() {
        //Setting up refresh list AsyncTask, using an asynctask is a better practice, then executing operations on the main UI thread.
        RefreshAsync task = new RefreshAsync();
        // An AsyncTask runs only once, so each refresh creates a new one.
        task.execute();
    }

    /**
     * Loads the blacklist off the main thread. A null query means no filter is applied.
     */
    private class RefreshAsync extends AsyncTask<Void, Void, Cursor> {

        String orderByClause;
        String query;
        String whereClause;
        String[] whereArgs;

        RefreshAsync() {
            query = null;
            orderByClause = "artist, track, album";
        }

        @Override
        protected void onPreExecute() {
            //If we are searching for something
            if (search != null) {
                // toString never gives null, so once the menu exists every refresh is filtered. An
                // empty query becomes "%%", which matches every non-null value.
                query = search.getQuery().toString();
            }

            //If there is no query, we just do the query without where clauses
            if (query == null) {
                whereClause = null;
                whereArgs = null;
            } else {
                // Wrapping in % matches anywhere in the text, so "love" becomes "%love%". Any % or
                // _ the user types also works as a wildcard.
                query = "%" + query + "%";
                whereClause = "artist LIKE ? OR + track LIKE ? OR album LIKE ?";
                whereArgs = new String[]{query, query, query};
            }

            //Showing the progress bar
            if (progressBar != null)
                progressBar.setVisibility(View.VISIBLE);
        }


        @Override
        protected Cursor doInBackground(Void... voids) {
            // DISTINCT over all columns, ordered by artist, then track, then album.
            return db.query(true, "blacklist", null, whereClause, whereArgs, null, null, orderByClause, null);
        }

        @Override
        protected void onPostExecute(Cursor cursor) {
            //Changing cursor
            adapter.changeCursor(cursor);
            adapter.notifyDataSetChanged();

            // The help header is hidden whenever there are no rows, including when a search
            // matches nothing.
            if (adapter.getItemCount() == 0) {
                findViewById(R.id.header_help).setVisibility(View.INVISIBLE);
            } else {
                findViewById(R.id.header_help).setVisibility(View.VISIBLE);
            }

            //Hiding the progress bar
            if (progressBar != null)
                progressBar.setVisibility(View.INVISIBLE);

        }
    }
}
