/*
 * Each live screen, when set up, shows exactly one toast with the licence-refusal text. Its
 * broadcast button's click then reports false, and the screen does not finish.
 */
package com.weltara.app.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Intent;

import com.weltara.beta.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LiveBroadcastTest {

    @Test
    public void liveScreensShowTheGoCoderLicenceRefusal() {
        for (Class<? extends BaseActivity> screen : List.of(LiveActivity.class, StudioLiveActivity.class)) {
            // The toast count is reset for each screen, so the count of 1 belongs to that screen
            // alone.
            ShadowToast.reset();
            BaseActivity live = Robolectric.buildActivity(screen, new Intent()).setup().get();
            assertEquals(screen.getSimpleName(), 1, ShadowToast.shownToastCount());
            assertEquals("GoCoder SDK error: The GoCoder SDK licence key is not valid", ShadowToast.getTextOfLatestToast());
            assertFalse(live.findViewById(R.id.broadcast_button).performClick());
            assertFalse(live.isFinishing());
        }
    }
}
