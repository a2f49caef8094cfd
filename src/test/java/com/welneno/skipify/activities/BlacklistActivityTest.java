package com.welneno.skipify.activities;

import android.database.sqlite.SQLiteDatabase;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.TextView;

import com.welneno.skipify.R;
import com.welneno.skipify.TestDb;
import com.welneno.skipify.dialogs.FirstRunDialogFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BlacklistActivityTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = TestDb.emptyTable();
    }

    static String row(BlacklistActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.recyclerView);
        View item = list.findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) item.findViewById(R.id.text_artist)).getText() + "/"
                + ((TextView) item.findViewById(R.id.text_track)).getText() + "/"
                + ((TextView) item.findViewById(R.id.text_album)).getText();
    }

    static int rows(BlacklistActivity activity) {
        return ((RecyclerView) activity.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    @Test
    public void mainScreenListsRulesSortedWithHelpHeader() {
        TestDb.rule(db, "Zed", "", "");
        TestDb.rule(db, "Abba", "Waterloo", "");
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        TestDb.settle();

        assertEquals(2, rows(activity));
        assertEquals("Abba/Waterloo/", row(activity, 0));
        assertEquals("Zed//", row(activity, 1));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.header_help).getVisibility());
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.adViewBlacklist) != null);
        assertTrue(activity.findViewById(R.id.fab).isShown());
    }

    @Test
    public void emptyTableHidesHelpHeader() {
        BlacklistActivity activity = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        TestDb.settle();

        assertEquals(0, rows(activity));
        assertEquals(View.INVISIBLE, activity.findViewById(R.id.header_help).getVisibility());
    }

    static boolean firstRunShown(BlacklistActivity activity) {
        for (android.app.Fragment fragment : activity.getFragmentManager().getFragments())
            if (fragment instanceof FirstRunDialogFragment)
                return true;
        return false;
    }

    @Test
    public void firstRunDialogShowsOnFirstStartOnlyAndClosesByOk() {
        BlacklistActivity first = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        TestDb.settle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(firstRunShown(first));
        TextView message = dialog.findViewById(android.R.id.message);
        assertTrue(((android.text.Spanned) message.getText()).getSpans(0, message.length(), StyleSpan.class).length > 0);
        dialog.onBackPressed();
        TestDb.settle();
        assertTrue(dialog.isShowing());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        TestDb.settle();
        assertFalse(dialog.isShowing());

        BlacklistActivity second = Robolectric.buildActivity(BlacklistActivity.class).setup().get();
        TestDb.settle();
        assertFalse(firstRunShown(second));
    }
}
