/*
 * Once a test installs it through @Config(shadows = PlayerKeys.class), every ordered broadcast
 * from a context passes here. Media-button intents aimed at the player's package add one line to
 * the static received list and then go on as usual, while all others pass untouched. The list
 * outlives each test, so tests clear it before they check it.
 */
package com.welneno.skipify;

import android.content.Intent;
import android.view.KeyEvent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays the music player's side: records each media key that the app sends to the player's
 * package, as it stands when it is sent. Android copies an intent when it is sent, while
 * Robolectric keeps the sender's object, which the app then changes for the next key.
 */
@Implements(className = ShadowContextImpl.CLASS_NAME)
public class PlayerKeys extends ShadowContextImpl {

    public static final List<String> received = new ArrayList<>();

    @Implementation
    @Override
    protected void sendOrderedBroadcast(Intent intent, String receiverPermission) {
        if (Intent.ACTION_MEDIA_BUTTON.equals(intent.getAction()) && "com.spotify.music".equals(intent.getPackage())) {
            KeyEvent key = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            // Reading the key now fixes its state at this send; a next-track press gives "DOWN "
            // then "UP " plus KEYCODE_MEDIA_NEXT.
            received.add((key.getAction() == KeyEvent.ACTION_DOWN ? "DOWN " : "UP ") + key.getKeyCode());
        }
        // Delivery still goes ahead, so real receivers get the broadcast too.
        super.sendOrderedBroadcast(intent, receiverPermission);
    }
}
