/*
 * Prints MainActivity's title and every non-empty text in its content view, walking the view tree
 * depth first. Rows inside a ListView are prefixed with "  | " at each list level.
 */
package com.beldetia.xtools;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * Starts the bt_bind app's MainActivity under Robolectric and prints what its screen shows:
 * mvn -q -pl 001_com test -Dtest=ShowScreen
 */
@RunWith(RobolectricTestRunner.class)
public class ShowScreen {
    @Test
    public void show() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ShadowLooper.idleMainLooper();
        System.out.println("[" + activity.getTitle() + "]");
        print(activity.getWindow().getDecorView().findViewById(android.R.id.content), "");
    }

    private static void print(View v, String indent) {
        // Empty texts are skipped, so unfilled labels and empty buttons print nothing.
        if (v instanceof TextView && ((TextView) v).getText().length() > 0)
            System.out.println(indent + ((TextView) v).getText());
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
                print(((ViewGroup) v).getChildAt(i), indent + (v instanceof android.widget.ListView ? "  | " : ""));
    }
}
