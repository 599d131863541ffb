/*
 * Checks that MainActivity, once set up by Robolectric, shows the app_name string in the first
 * TextView of its layout.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk;

import static org.junit.Assert.assertEquals;

import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsActivityMain() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        ViewGroup content = main.findViewById(android.R.id.content);
        // Child 0 of android.R.id.content is the root the activity set as its content, and that
        // root's child 0 must be a TextView or the cast fails.
        ViewGroup root = (ViewGroup) content.getChildAt(0);
        assertEquals(main.getString(com.solvitra.bluetoothdevice.batterylevel.kk.R.string.app_name),
                ((TextView) root.getChildAt(0)).getText().toString());
    }
}
