/*
 * Builds the game activity with Robolectric's setup, drains the main looper so work posted during
 * startup runs, then walks the content view tree and prints one line naming every view's class,
 * visibility and pixel size, with nested groups in brackets. It asserts nothing, so it fails only
 * if startup or teardown throws.
 */
package com.evvolia.tkochess.wgmf;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

// Starts the game as the Android host does and prints what is on screen.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class Start {

    @Test
    public void start() {
        ActivityController<TheKingOfChess> controller = Robolectric.buildActivity(TheKingOfChess.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        ViewGroup content = controller.get().findViewById(android.R.id.content);
        StringBuilder screen = new StringBuilder("TheKingOfChess started; on screen:");
        describe(content, screen);
        System.out.println(screen);
        // Runs the rest of the lifecycle so the activity is torn down as the host would do it.
        controller.pause().stop().destroy();
    }

    // Names each view below the group with its visibility and size in pixels.
    private static void describe(ViewGroup group, StringBuilder screen) {
        for (int i = 0; i < group.getChildCount(); i++) {
            View child = group.getChildAt(i);
            // GONE and INVISIBLE views both print as hidden.
            screen.append(' ').append(child.getClass().getSimpleName())
                    .append(child.getVisibility() == View.VISIBLE ? " (visible " : " (hidden ")
                    .append(child.getWidth()).append('x').append(child.getHeight()).append(')');
            if (child instanceof ViewGroup) {
                screen.append(" [");
                describe((ViewGroup) child, screen);
                screen.append(" ]");
            }
        }
    }
}
