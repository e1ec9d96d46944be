/*
 * Robolectric tests drive MainActivity and Settings through clicks, menu picks, battery broadcasts
 * and simulated time, then check views, window flags, the shadow Camera and the stored
 * preferences. A test usually seeds the mysettings preferences with stored and then calls launch,
 * which builds a fresh activity into main. The helpers click, menu and battery all idle the main
 * looper afterwards, so posted work has run before the asserts. Because the looper is paused,
 * timers, the strobe and the clock move only through idle(millis). Settings tests build the
 * activity from the Intent MainActivity started, then resume MainActivity by hand after Save or
 * Cancel.
 */
package su.selvilix.magicflashlight;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Full-alpha ARGB ints in the form that ColorDrawable.getColor and getCurrentTextColor return.
     */
    static final int BLACK = 0xff000000, WHITE = 0xffffffff, ORANGE = 0xffff5b00, RED = 0xffff0000;

    /**
     * Both are replaced on every launch; an earlier activity of the same test is not destroyed.
     */
    ActivityController<MainActivity> controller;
    MainActivity main;

    /** Stores settings as a former run of the app did, before the launch. */
    static void stored(String source, boolean clock, boolean battery, boolean warning) {
        // commit() writes synchronously, so the values are in place before the next launch reads
        // them.
        RuntimeEnvironment.getApplication().getSharedPreferences("mysettings", Context.MODE_PRIVATE).edit()
                .putBoolean("setSettings", true).putString("source_light", source).putBoolean("showClock", clock)
                .putBoolean("showBatteryInfo", battery).putBoolean("showWarning", warning).commit();
    }

    void launch() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        // idle(0) runs the tasks already due, such as work posted during create or resume, without
        // moving the clock.
        idle(0);
    }

    void click(int id) {
        main.findViewById(id).performClick();
        idle(0);
    }

    static void idle(long millis) {
        // Runs every task due within millis in time order, advancing the simulated clock; 0 runs
        // only those already due.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    String text(int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    static int resId(Drawable drawable) {
        // A missing drawable maps to 0, so asserts can compare resource ids without a null check.
        return drawable == null ? 0 : shadowOf(drawable).getCreatedFromResId();
    }

    int image(int id) {
        return resId(((ImageView) main.findViewById(id)).getDrawable());
    }

    int background(int id) {
        return resId(main.findViewById(id).getBackground());
    }

    int screenColor() {
        // Casts the fl_layout background to ColorDrawable; an image background would throw
        // ClassCastException here.
        return ((ColorDrawable) main.findViewById(R.id.fl_layout).getBackground()).getColor();
    }

    /** Picks an item of the options menu that MainActivity creates. */
    boolean menu(int id) {
        // Acts as if the item had been picked from the options panel; the returned flag is true
        // only when the item was found and handled.
        boolean picked = main.getWindow().performPanelIdentifierAction(Window.FEATURE_OPTIONS_PANEL, id, 0);
        idle(0);
        return picked;
    }

    boolean enabled(int id) {
        return main.findViewById(id).isEnabled();
    }

    boolean keptOn() {
        return (main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0;
    }

    static void battery(int status, int level, int tenthsOfDegree) {
        // Delivered through the main looper, so the idle(0) below is what makes the receivers run;
        // temperature is in tenths, so 300 is shown as 30.0 C.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, status).putExtra("level", level)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, tenthsOfDegree));
        idle(0);
    }

    @Test
    public void startStoresDefaultsAndShowsWarning() {
        // Empty preferences at this point, so the launch must write the defaults read back below.
        launch();
        SharedPreferences prefs = main.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
        assertTrue(prefs.getBoolean("setSettings", false));
        assertEquals("torch", prefs.getString("source_light", null));
        assertFalse(prefs.getBoolean("showClock", true));
        assertTrue(prefs.getBoolean("showBatteryInfo", false));
        assertTrue(prefs.getBoolean("showWarning", false));
        assertEquals(BLACK, screenColor());
        assertEquals(main.getString(R.string.warning), text(R.id.warning_text));

        // a later launch reads the stored values back
        stored("display", false, true, false);
        // A second MainActivity reads the stored showWarning false and leaves the warning text
        // empty.
        launch();
        assertEquals("", text(R.id.warning_text));
    }

    @Test
    public void powerLightsEachSourceAndSwitchesOff() {
        for (String source : new String[] {"torch", "display", "torch_display"}) {
            stored(source, false, true, true);
            launch();
            // Each source tells which outputs it should drive: torch_display drives both, torch
            // only the LED, display only the screen.
            boolean torch = !source.equals("display"), display = !source.equals("torch");

            click(R.id.power_button);
            // mCamera is read straight from the activity; it must be non-null exactly when the
            // torch is used.
            Camera camera = main.mCamera;
            assertEquals(source, torch, camera != null);
            if (torch)
                assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
            assertEquals(source, display ? WHITE : BLACK, screenColor());
            assertEquals(R.drawable.light_on, image(R.id.power_button));
            assertTrue(keptOn());
            // While lit, the timer and strobe buttons are disabled; switching off must enable them
            // again.
            assertFalse(enabled(R.id.setTimer));
            assertFalse(enabled(R.id.strobe_button));

            click(R.id.power_button);
            if (torch)
                assertTrue(shadowOf(camera).isReleased());
            assertNull(main.mCamera);
            assertEquals(BLACK, screenColor());
            assertEquals(R.drawable.light_off, image(R.id.power_button));
            assertFalse(keptOn());
            assertTrue(enabled(R.id.setTimer));
            assertTrue(enabled(R.id.strobe_button));
        }
    }

    /** The light is off and the timer back to none, with both mode buttons enabled. */
    void assertOffAndTimerReset(Camera camera) {
        // The camera passed in is the one captured while lit, as mCamera is already null.
        assertTrue(shadowOf(camera).isReleased());
        assertEquals(R.drawable.light_off, image(R.id.power_button));
        assertEquals("", text(R.id.setTimer));
        assertEquals(R.drawable.timer_off, background(R.id.setTimer));
        assertTrue(enabled(R.id.setTimer));
        assertTrue(enabled(R.id.strobe_button));
    }

    @Test
    public void timerLightsAndCountsDownThenSwitchesOff() {
        launch();
        click(R.id.setTimer);
        // The first click picks the first step, one minute, and disables the strobe button.
        assertEquals("01:00", text(R.id.setTimer));
        assertEquals(R.drawable.timer_on, background(R.id.setTimer));
        assertFalse(enabled(R.id.strobe_button));

        click(R.id.power_button);
        Camera camera = main.mCamera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        assertFalse(enabled(R.id.setTimer));
        // One simulated second later the countdown shows 00:59.
        idle(1000);
        assertEquals("00:59", text(R.id.setTimer));

        // Sixty more seconds run past the end of the one-minute countdown, so the light must have
        // switched itself off.
        idle(60000);
        assertOffAndTimerReset(camera);
        // the strobe can be chosen again at once
        click(R.id.strobe_button);
        assertEquals(R.drawable.strobe_on, background(R.id.strobe_button));
        assertFalse(enabled(R.id.setTimer));
    }

    @Test
    public void powerDuringCountdownStopsAndResetsTimer() {
        launch();
        click(R.id.setTimer);
        click(R.id.power_button);
        Camera camera = main.mCamera;
        idle(2000);
        // Power pressed two seconds into the countdown must cancel it; the idle(60000) below shows
        // that no pending countdown step relights the torch or reopens the camera.
        click(R.id.power_button);
        assertOffAndTimerReset(camera);
        idle(60000);
        assertEquals(R.drawable.light_off, image(R.id.power_button));
        assertNull(main.mCamera);
    }

    @Test
    public void timerButtonWrapsAndShowsMinutesAndSeconds() {
        launch();
        // Steps are 1, 5 and 10 minutes, then none, then 1 again; the strobe button is enabled
        // only while no timer is set.
        String[] shown = {"01:00", "05:00", "10:00", "", "01:00"};
        for (String expected : shown) {
            click(R.id.setTimer);
            assertEquals(expected, text(R.id.setTimer));
            assertEquals(expected.isEmpty() ? R.drawable.timer_off : R.drawable.timer_on, background(R.id.setTimer));
            assertEquals(expected.isEmpty(), enabled(R.id.strobe_button));
        }
        // whole hours are dropped
        main.setTextTime(3725);
        // 3725 s is 62 min 5 s; dropping the whole hour leaves 2 minutes, shown as 02:05.
        assertEquals("02:05", text(R.id.setTimer));
    }

    @Test
    public void strobeFlashesLedEvery400ms() {
        launch();
        click(R.id.strobe_button);
        assertEquals(R.drawable.strobe_on, background(R.id.strobe_button));
        assertFalse(enabled(R.id.setTimer));

        click(R.id.power_button);
        assertEquals(R.drawable.light_on, image(R.id.power_button));
        Camera first = main.mCamera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, first.getParameters().getFlashMode());
        // One strobe cycle: lit at the click, released after 400 ms, relit on a new Camera after
        // another 400 ms.
        idle(400);
        assertTrue(shadowOf(first).isReleased());
        assertNull(main.mCamera);
        idle(400);
        Camera second = main.mCamera;
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, second.getParameters().getFlashMode());

        // Power mid-cycle releases the current camera and leaves strobe mode; the idle(2000) below
        // shows no pending strobe step reopens it.
        click(R.id.power_button);
        assertTrue(shadowOf(second).isReleased());
        assertNull(main.mCamera);
        assertEquals(R.drawable.light_off, image(R.id.power_button));
        assertEquals(R.drawable.strobe_off, background(R.id.strobe_button));
        assertTrue(enabled(R.id.setTimer));
        assertTrue(enabled(R.id.strobe_button));
        idle(2000);
        assertNull(main.mCamera);

        // strobe button again leaves strobe mode without lighting
        click(R.id.strobe_button);
        // The first click enters strobe mode and the second leaves it, without the light coming
        // on.
        click(R.id.strobe_button);
        assertEquals(R.drawable.strobe_off, background(R.id.strobe_button));
        assertTrue(enabled(R.id.setTimer));
    }

    @Test
    public void batteryInfoOfDischargingBattery() {
        launch();
        // Only the last broadcast counts: 55% replaces 10%.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 10, 300);
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 55, 300);
        assertEquals("55%", text(R.id.batteryLevel));
        assertEquals("30.0 C", text(R.id.batteryTemperature));
        assertEquals(R.drawable.ico_battery_normal, image(R.id.battery_ico));
        assertEquals(ORANGE, ((TextView) main.findViewById(R.id.batteryLevel)).getCurrentTextColor());
        assertEquals(ORANGE, ((TextView) main.findViewById(R.id.batteryTemperature)).getCurrentTextColor());
    }

    @Test
    public void batteryIconAndColoursFollowStatusLevelAndTemperature() {
        launch();
        int discharging = BatteryManager.BATTERY_STATUS_DISCHARGING;
        int notCharging = BatteryManager.BATTERY_STATUS_NOT_CHARGING;
        // status, level, temperature in tenths, icon, level colour, temperature colour
        int[][] cases = {
            {notCharging, 80, 389, R.drawable.ico_battery_full, ORANGE, ORANGE},
            {discharging, 95, 390, R.drawable.ico_battery_full_overheat, ORANGE, RED},
            {discharging, 79, 250, R.drawable.ico_battery_normal, ORANGE, ORANGE},
            {notCharging, 31, 420, R.drawable.ico_battery_normal_overheat, ORANGE, RED},
            {notCharging, 30, 250, R.drawable.ico_battery_low, ORANGE, ORANGE},
            {discharging, 16, 390, R.drawable.ico_battery_low_overheat, ORANGE, RED},
            {discharging, 15, 250, R.drawable.ico_battery_discharged, RED, ORANGE},
            {notCharging, 0, 390, R.drawable.ico_battery_discharged_overheat, RED, RED},
            // any other status keeps the icon and colours before it
            {BatteryManager.BATTERY_STATUS_UNKNOWN, 50, 250, R.drawable.ico_battery_discharged_overheat, RED, RED},
            {BatteryManager.BATTERY_STATUS_CHARGING, 50, 250, R.drawable.ico_battery_charging, RED, RED},
            {BatteryManager.BATTERY_STATUS_FULL, 100, 250, R.drawable.ico_battery_full, RED, RED},
            {BatteryManager.BATTERY_STATUS_FULL, 100, 390, R.drawable.ico_battery_full_overheat, RED, RED},
        };
        TextView level = main.findViewById(R.id.batteryLevel), temperature = main.findViewById(R.id.batteryTemperature);
        // Rows run in order on one activity, so the unknown and charging rows keep the colours
        // left by the row before them. From the rows: level 80 counts as full and 79 as normal, 31
        // as normal and 30 as low, 16 as low and 15 as discharged, which also turns the level red.
        // A temperature of 389 is normal and 390 gives the overheat icon and a red temperature.
        for (int[] c : cases) {
            battery(c[0], c[1], c[2]);
            // The row label names status, level and temperature in a failing assert.
            String row = c[0] + "/" + c[1] + "%/" + c[2];
            assertEquals(row, c[3], image(R.id.battery_ico));
            assertEquals(row, c[4], level.getCurrentTextColor());
            assertEquals(row, c[5], temperature.getCurrentTextColor());
        }
    }

    @Test
    public void aboutShowsVersionAndOkCloses() {
        launch();
        // True only if the activity handled action_about.
        assertTrue(menu(R.id.action_about));
        AlertDialog about = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(about.isShowing());
        // The dialog's message is read through its shadow and must contain the appversion string.
        assertTrue(shadowOf(about).getMessage().toString().contains("version " + main.getString(R.string.appversion)));
        // The positive button must dismiss the dialog.
        about.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(0);
        assertFalse(about.isShowing());
    }

    /** A device on which no camera can be opened. */
    @Implements(Camera.class)
    public static class NoCamera {
        /**
         * Replaces the static Camera.open() for tests that name this shadow, so every open in the
         * activity gets null.
         */
        @Implementation
        protected static Camera open() {
            return null;
        }
    }

    @Test
    @Config(shadows = NoCamera.class)
    public void cameraErrorShowsToast() {
        launch();
        click(R.id.power_button);
        // Without a camera the power click shows the err_access_cam toast and keeps mCamera null.
        assertEquals(main.getString(R.string.err_access_cam), ShadowToast.getTextOfLatestToast());
        assertNull(main.mCamera);
        click(R.id.power_button);
        // After two presses power_on must be false, so the failed attempt leaves nothing recorded
        // as lit.
        assertFalse(main.power_on);
    }

    @Test
    public void leavingSwitchesEverythingOff() {
        stored("torch", true, true, true);
        launch();
        click(R.id.power_button);
        Camera camera = main.mCamera;
        // Runs the rest of the lifecycle; afterwards the camera must be released and every
        // receiver, the battery one included, unregistered.
        controller.pause().stop().destroy();
        assertTrue(shadowOf(camera).isReleased());
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getRegisteredReceivers().isEmpty());
        TextView clock = main.findViewById(R.id.clock);
        // The clock text is overwritten and three seconds pass; unchanged text shows no clock
        // update is still posted after destroy.
        clock.setText("left");
        idle(3000);
        assertEquals("left", clock.getText().toString());
    }

    // ---- Settings, opened from MainActivity

    Settings settings;

    /** Opens Settings through the Intent that MainActivity starts, as Android does. */
    void open(int via) {
        // Settings is reached either through settings_button or through a menu item id.
        if (via == R.id.settings_button)
            click(via);
        else
            assertTrue(menu(via));
        // The started activity is only recorded, so the Intent is taken and Settings built from
        // it, carrying any extras MainActivity set.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(Settings.class.getName(), intent.getComponent().getClassName());
        // Pausing first matches the platform pausing MainActivity when Settings comes to the
        // front; press() resumes it.
        controller.pause();
        settings = Robolectric.buildActivity(Settings.class, intent).setup().get();
    }

    /** Presses Save or Cancel, and returns to MainActivity. */
    void press(int button) {
        settings.findViewById(button).performClick();
        // Both Save and Cancel must finish Settings.
        assertTrue(settings.isFinishing());
        // resume runs MainActivity's onResume, and idle(0) then runs what it posted.
        controller.resume();
        idle(0);
    }

    /** Taps a box or a source on the Settings screen until it is as wanted. */
    void check(int id, boolean checked) {
        // Clicks only when the state differs, since a click toggles a checkbox and selects a radio
        // button.
        if (checked(id) != checked)
            settings.findViewById(id).performClick();
    }

    boolean checked(int id) {
        return ((CompoundButton) settings.findViewById(id)).isChecked();
    }

    SharedPreferences prefs() {
        return main.getSharedPreferences("mysettings", Context.MODE_PRIVATE);
    }

    @Test
    public void settingsSaveStoresAllValuesCancelStoresNothing() {
        launch();
        open(R.id.settings_button);
        // With the light off the source buttons can be chosen.
        assertTrue(settings.findViewById(R.id.source_display).isEnabled());

        check(R.id.source_display, true);
        check(R.id.checkShowClock, true);
        check(R.id.checkShowWarning, false);
        // Cancel must keep the defaults written at launch.
        press(R.id.CancelSettings);
        assertEquals("torch", prefs().getString("source_light", null));
        assertFalse(prefs().getBoolean("showClock", true));
        assertTrue(prefs().getBoolean("showWarning", false));

        // Opening through the menu also covers action_settings.
        open(R.id.action_settings);
        check(R.id.source_display, true);
        check(R.id.checkShowClock, true);
        check(R.id.checkShowBatteryInfo, false);
        check(R.id.checkShowWarning, false);
        press(R.id.SaveSettings);
        assertEquals("display", prefs().getString("source_light", null));
        assertTrue(prefs().getBoolean("showClock", false));
        assertFalse(prefs().getBoolean("showBatteryInfo", true));
        assertFalse(prefs().getBoolean("showWarning", true));
    }

    @Test
    public void sourceChoiceIsLockedWhileLit() {
        launch();
        click(R.id.power_button);
        open(R.id.settings_button);
        // The lit source shows as chosen, but no source can be changed while lit; other boxes stay
        // editable.
        assertTrue(checked(R.id.source_torch));
        for (int id : new int[] {R.id.source_torch, R.id.source_display, R.id.source_torch_display})
            assertFalse(settings.findViewById(id).isEnabled());
        assertTrue(settings.findViewById(R.id.checkShowClock).isEnabled());
    }

    @Test
    public void settingsRestoreStoredSourceAndBoxes() {
        String[] sources = {"torch", "display", "torch_display"};
        int[] buttons = {R.id.source_torch, R.id.source_display, R.id.source_torch_display};
        int[] images = {R.drawable.led, R.drawable.display, R.drawable.led_display};
        for (int i = 0; i < 3; i++) {
            // Row i stores source i with exactly one box set: warning for torch, clock for
            // display, battery for torch_display, so every box is seen both on and off.
            stored(sources[i], i == 1, i == 2, i == 0);
            launch();
            open(R.id.settings_button);
            for (int j = 0; j < 3; j++)
                assertEquals(sources[i], i == j, checked(buttons[j]));
            // The preview image must match the stored source.
            assertEquals(images[i], resId(((ImageView) settings.findViewById(R.id.image_source_light)).getDrawable()));
            assertEquals(i == 1, checked(R.id.checkShowClock));
            assertEquals(i == 2, checked(R.id.checkShowBatteryInfo));
            assertEquals(i == 0, checked(R.id.checkShowWarning));
        }
    }

    @Test
    public void savedSettingsTakeEffectOnReturn() {
        launch();
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 55, 300);
        open(R.id.settings_button);
        check(R.id.source_display, true);
        check(R.id.checkShowClock, true);
        check(R.id.checkShowBatteryInfo, false);
        check(R.id.checkShowWarning, false);
        press(R.id.SaveSettings);

        // One second lets the clock's first update run; it must show HH:MM form.
        idle(1000);
        assertTrue(text(R.id.clock).matches("\\d\\d:\\d\\d"));
        assertEquals("", text(R.id.batteryLevel));
        assertEquals("", text(R.id.batteryTemperature));
        // With battery info off the icon has no drawable, which resId maps to 0.
        assertEquals(0, image(R.id.battery_ico));
        // A broadcast after saving must not fill the hidden battery fields again.
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 40, 300);
        assertEquals("", text(R.id.batteryLevel));
        assertEquals("", text(R.id.warning_text));
        // The display source lights the screen white without opening any camera.
        click(R.id.power_button);
        assertEquals(WHITE, screenColor());
        assertNull(main.mCamera);

        // and back: battery info and warning shown again
        click(R.id.power_button);
        // The click above switched the light off, so the sources are not locked in Settings.
        open(R.id.settings_button);
        check(R.id.checkShowBatteryInfo, true);
        check(R.id.checkShowWarning, true);
        press(R.id.SaveSettings);
        // The warning returns right after saving, but the battery level needs a fresh broadcast to
        // appear.
        assertEquals(main.getString(R.string.warning), text(R.id.warning_text));
        battery(BatteryManager.BATTERY_STATUS_DISCHARGING, 40, 300);
        assertEquals("40%", text(R.id.batteryLevel));
    }

    @Test
    public void clockRefreshesWhileOnAndStaysBlankWhenTurnedOff() {
        stored("torch", true, true, true);
        launch();
        idle(1000);
        assertTrue(text(R.id.clock).matches("\\d\\d:\\d\\d"));
        // Three open-and-cancel rounds each pause and resume MainActivity; after saving with the
        // clock off it must stay blank, even three seconds later, so no clock update from any of
        // those resumes survives.
        for (int i = 0; i < 3; i++) {
            open(R.id.settings_button);
            press(R.id.CancelSettings);
        }
        open(R.id.settings_button);
        check(R.id.checkShowClock, false);
        press(R.id.SaveSettings);
        assertEquals("", text(R.id.clock));
        idle(3000);
        assertEquals("", text(R.id.clock));
    }
}
