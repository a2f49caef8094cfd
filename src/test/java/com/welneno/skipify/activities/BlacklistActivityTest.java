/*
 * Checks the main screen through its views: the rule list with its help header and progress bar,
 * the first-run dialog, long-press delete, toolbar search kept across recreation, and the about
 * dialog. Each test empties the table, adds rules with TestApp.rule, starts BlacklistActivity and
 * settles the main looper before it reads any view. row and rows are package-level, so
 * AddActivityTest reads the list through them as well.
 */
package com.welneno.skipify.activities;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.welneno.skipify.R;
import com.welneno.skipify.TestApp;
import com.welneno.skipify.dialogs.FirstRunDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = TestApp.emptyTable();
    }

    /**
     * Joins a laid-out row's three TextViews as artist/track/album, so an empty album gives
     * Abba/Waterloo/.
     */
    static String row(BlacklistActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.text_artist)).getText() + "/"
                + ((TextView) item.findViewById(R.id.text_track)).getText() + "/"
                + ((TextView) item.findViewById(R.id.text_album)).getText();
    }

    static int rows(BlacklistActivity activity) {
        // Counts the adapter's items, not the rows on screen.
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void mainScreenListsRulesSortedWithHelpHeader() {
        // Zed goes in first yet Abba lists first, so the list is sorted rather than shown in _id
        // order.
        TestApp.rule(db, "Zed", "", "");
        TestApp.rule(db, "Abba", "Waterloo", "");
        BlacklistActivity activity = TestApp.mainScreen();

        assertEquals(2, rows(activity));
        assertEquals("Abba/Waterloo/", row(activity, 0));
        assertEquals("Zed//", row(activity, 1));
        // The header shows when there are rules and hides on an empty table, as the next test
        // checks.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_help).getVisibility());
        // The progress bar is hidden once the first load is done.
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.fab).isShown());
    }

    @Test
    public void emptyTableHidesHelpHeader() {
        BlacklistActivity activity = TestApp.mainScreen();

        assertEquals(0, rows(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.header_help).getVisibility());
    }

    static boolean firstRunShown(BlacklistActivity activity) {
        // Searches the framework fragment manager, where FirstRunDialogFragment is looked for.
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof FirstRunDialogFragment)
                return true;
        return false;
    }

    @Test
    public void firstRunDialogShowsOnFirstStartOnlyAndClosesByOk() {
        BlacklistActivity first = TestApp.mainScreen();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(firstRunShown(first));
        TextView message = dialog.findViewById(android.R.id.message);
        // A StyleSpan in the message shows its HTML markup was applied.
        assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), StyleSpan.class).length > 0);
        // Back leaves the dialog open, so only OK closes it.
        dialog.onBackPressed();
        TestApp.settle();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertFalse(dialog.isShowing());

        // A second start in the same test finds no such fragment, so the dialog shows on the first
        // start only.
        BlacklistActivity second = TestApp.mainScreen();
        assertFalse(firstRunShown(second));
    }

    @Test
    public void longPressDeletesOnYesOnlyAndListReloads() {
        TestApp.rule(db, "Abba", "", "");
        TestApp.rule(db, "Queen", "", "");
        BlacklistActivity activity = TestApp.mainScreen();

        // A lone ACTION_DOWN held through settle becomes a long press, which opens the delete
        // dialog.
        TestApp.touchRow(activity, 0, MotionEvent.ACTION_DOWN);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // No keeps both rows and shows no snackbar.
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        TestApp.settle();
        assertEquals(2, rows(activity));
        assertNull(TestApp.snackbar(activity));

        TestApp.touchRow(activity, 0, MotionEvent.ACTION_DOWN);
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Yes deletes the Abba row at position 0; the list reloads to Queen alone, with a
        // snackbar.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertEquals(activity.getString(R.string.snackbar_delete), TestApp.snackbar(activity));
        assertEquals(1, rows(activity));
        assertEquals("Queen//", row(activity, 0));
    }

    private static SearchView searchView(BlacklistActivity activity) {
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        return (SearchView) toolbar.getMenu().findItem(R.id.search).getActionView();
    }

    @Test
    public void searchFiltersAndSurvivesRecreation() {
        TestApp.rule(db, "Abba", "Waterloo", "");
        TestApp.rule(db, "Queen", "", "News of the World");
        TestApp.rule(db, "Sting", "", "");
        // The controller is kept so the activity can be recreated later.
        ActivityController<BlacklistActivity> controller = Robolectric.buildActivity(BlacklistActivity.class).setup();
        TestApp.settle();
        Toolbar toolbar = controller.get().findViewById(R.id.toolbar);
        // The search item is expanded first so its SearchView takes the query.
        toolbar.getMenu().findItem(R.id.search).expandActionView();

        // WORLD finds Queen through the album News of the World, so search ignores case and covers
        // the album.
        searchView(controller.get()).setQuery("WORLD", false);
        TestApp.settle();
        assertEquals(1, rows(controller.get()));
        assertEquals("Queen//News of the World", row(controller.get(), 0));
        // An empty query brings back all three rules.
        searchView(controller.get()).setQuery("", false);
        TestApp.settle();
        assertEquals(3, rows(controller.get()));
        // terl matches only the track Waterloo.
        searchView(controller.get()).setQuery("terl", false);
        TestApp.settle();

        // After recreation the item is still expanded, the query is still terl and the list is
        // still filtered.
        controller.recreate();
        TestApp.settle();
        toolbar = controller.get().findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().findItem(R.id.search).isActionViewExpanded());
        assertEquals("terl", searchView(controller.get()).getQuery().toString());
        assertEquals(1, rows(controller.get()));
        assertEquals("Abba/Waterloo/", row(controller.get(), 0));
    }

    @Test
    public void aboutShowsHtmlWithClickableLinks() {
        BlacklistActivity activity = TestApp.mainScreen();
        shadowOf(activity).clickMenuItem(R.id.about);
        TestApp.settle();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView text = dialog.findViewById(R.id.info_textView);
        assertTrue(text.getMovementMethod() instanceof LinkMovementMethod);
        // URL spans with a LinkMovementMethod make the about text's links clickable.
        assertTrue(((Spanned) text.getText()).getSpans(0, text.length(), URLSpan.class).length > 0);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestApp.settle();
        assertFalse(dialog.isShowing());
    }
}
