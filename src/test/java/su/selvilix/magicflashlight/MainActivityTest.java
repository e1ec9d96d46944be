package su.selvilix.magicflashlight;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    private MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static int background(MainActivity activity) {
        return ((ColorDrawable) activity.findViewById(R.id.fl_layout).getBackground()).getColor();
    }

    private static String text(MainActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void startStoresDefaultsAndShowsWarning() {
        MainActivity activity = launch();
        SharedPreferences prefs = activity.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("setSettings", false));
        assertEquals("torch", prefs.getString("source_light", null));
        assertFalse(prefs.getBoolean("showClock", true));
        assertTrue(prefs.getBoolean("showBatteryInfo", false));
        assertTrue(prefs.getBoolean("showWarning", false));
        assertEquals(0xff000000, background(activity));
        assertEquals(activity.getString(R.string.warning), text(activity, R.id.warning_text));
    }
}
