package de.quaviren.idcheck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;

import de.quaviren.idcheck.Activities.MenuActivity;
import de.quaviren.idcheck.Fragments.ScanFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void opensOnScanScreen() {
        MenuActivity activity = Robolectric.setupActivity(MenuActivity.class);
        assertTrue(activity.getCurrentFragment() instanceof ScanFragment);
        assertEquals(View.GONE, activity.findViewById(R.id.scan_layout).getVisibility());
    }
}
