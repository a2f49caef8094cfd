/*
 * Plays the player's broadcasts at the app and checks what it answers. playerSends sends a
 * metadata or playback-state broadcast with artist, track, album and playing extras, settles the
 * looper and returns the media keys the PlayerKeys shadow saw going back to the player. A rule
 * that matches while playing must give one next-track press and a toast naming the rule's fields;
 * any other case sends nothing.
 */
package com.welneno.skipify.main;

import android.app.Application;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.view.KeyEvent;

import com.welneno.skipify.PlayerKeys;
import com.welneno.skipify.TestApp;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerKeys.class)
public class MediaReceiverTest {

    private SQLiteDatabase db;

    @Before
    public void setUp() {
        db = TestApp.emptyTable();
    }

    /** The player's broadcast, sent as the player sends it; returns the keys the app sent back. */
    private static List<String> playerSends(String action, String artist, String track, String album, boolean playing) {
        Application app = RuntimeEnvironment.getApplication();
        PlayerKeys.received.clear();
        // Sent from the application as a normal broadcast, it reaches the app's registered
        // receivers.
        app.sendBroadcast(new Intent(action).putExtra("artist", artist).putExtra("track", track)
                .putExtra("album", album).putExtra("playing", playing));
        TestApp.settle();
        // Copied because the shared list is cleared on the next call.
        return new ArrayList<>(PlayerKeys.received);
    }

    private static final List<String> NEXT = List.of("DOWN " + KeyEvent.KEYCODE_MEDIA_NEXT, "UP " + KeyEvent.KEYCODE_MEDIA_NEXT);

    @Test
    public void playingBlacklistedTrackIsSkippedWithToast() {
        TestApp.rule(db, "Abba", "", "");
        // A rule with only artist Abba matches, and the toast names only the rule's filled field,
        // Abba, not the track.
        assertEquals(NEXT, playerSends("com.spotify.music.metadatachanged", "Abba", "Waterloo", "Gold", true));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Abba"));
        assertTrue(toast, !toast.contains("Waterloo"));
    }

    @Test
    public void notPlayingOrNoRuleMatchingSendsNothing() {
        TestApp.rule(db, "Abba", "", "");
        // A matching track that is not playing is left alone.
        assertEquals(List.of(), playerSends("com.spotify.music.playbackstatechanged", "Abba", "Waterloo", "Gold", false));
        assertEquals(List.of(), playerSends("com.spotify.music.playbackstatechanged", "Queen", "Waterloo", "Gold", true));
        // Neither case shows a toast.
        assertNull(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void ruleMatchesWithEmptyFieldsAsAnyAndCaseIgnored() {
        TestApp.rule(db, "", "waterloo", "GOLD");
        // The empty artist matches Anyone, and waterloo and GOLD match Waterloo and Gold despite
        // case.
        assertEquals(NEXT, playerSends("com.spotify.music.playbackstatechanged", "Anyone", "Waterloo", "Gold", true));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.contains("Waterloo") && toast.contains("Gold") && !toast.contains("Anyone"));
        // A different album, Arrival, breaks the match.
        assertEquals(List.of(), playerSends("com.spotify.music.playbackstatechanged", "Anyone", "Waterloo", "Arrival", true));
    }

    @Test
    public void playingItemWithoutAlbumIsCheckedAgainstRulesWithoutAlbum() {
        TestApp.rule(db, "Abba", "", "");
        TestApp.rule(db, "", "", "Gold");
        // With a null album the artist-only rule still matches, while the album-only Gold rule
        // never does, so Queen is not skipped.
        assertEquals(NEXT, playerSends("com.spotify.music.metadatachanged", "Abba", "Waterloo", null, true));
        assertEquals(List.of(), playerSends("com.spotify.music.metadatachanged", "Queen", "Waterloo", null, true));
    }
}
