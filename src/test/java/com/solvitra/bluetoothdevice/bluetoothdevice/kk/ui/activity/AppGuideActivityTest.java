/*
 * Opens the guide screen and checks that each of its seven arrows expands and collapses the answer
 * with the same index, swapping between the up and down drawables, and that the back icon finishes
 * the activity.
 */
package com.solvitra.bluetoothdevice.bluetoothdevice.kk.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ImageView;

import com.solvitra.bluetoothdevice.batterylevel.kk.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppGuideActivityTest {

    @Test
    public void eachArrowShowsAndHidesItsAnswerAndBackCloses() {
        AppGuideActivity guide = Robolectric.buildActivity(AppGuideActivity.class).setup().get();
        // The two arrays pair by index, so they must keep the same length and order; the loop is
        // bounded by arrows.length.
        int[] arrows = {R.id.arrow1, R.id.arrow2, R.id.arrow3, R.id.arrow4, R.id.arrow5, R.id.arrow6, R.id.arrow7};
        int[] answers = {R.id.answer1, R.id.answer2, R.id.answer3, R.id.answer4, R.id.answer5, R.id.answer6, R.id.answer7};
        for (int i = 0; i < arrows.length; i++) {
            ImageView arrow = guide.findViewById(arrows[i]);
            View answer = guide.findViewById(answers[i]);
            assertEquals(View.GONE, answer.getVisibility());

            arrow.performClick();
            assertEquals(View.VISIBLE, answer.getVisibility());
            // getCreatedFromResId gives the resource the arrow's current drawable was loaded from,
            // which tells which icon is showing.
            assertEquals(R.drawable.arrow_up_icn, shadowOf(arrow.getDrawable()).getCreatedFromResId());

            arrow.performClick();
            // A second click on the same arrow collapses the answer again, so each question is
            // checked in both directions.
            assertEquals(View.GONE, answer.getVisibility());
            assertEquals(R.drawable.down_arrow_icn, shadowOf(arrow.getDrawable()).getCreatedFromResId());
        }

        guide.findViewById(R.id.ivBack).performClick();
        assertTrue(guide.isFinishing());
    }
}
