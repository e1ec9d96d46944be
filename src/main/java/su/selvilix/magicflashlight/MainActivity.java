/*
 * Drives a one-screen flashlight with three modes (solid, timer and strobe) held in typeLight,
 * which decide what the power button does. LightOn and LightOff light the camera flash, a white
 * screen or both, according to the source setting read from shared preferences. The timer button
 * cycles through a resource array of durations, and the strobe button toggles strobe mode. Each
 * mode locks the other modes' buttons while it is selected or lit, so only one CountDownTimer
 * drives the light. Settings get defaults on first launch and are re-read in onResume, which also
 * starts or stops the per-second clock and the battery receiver; onDestroy undoes whatever is
 * still running.
 */
package su.selvilix.magicflashlight;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.text.format.DateFormat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.Date;

/** * MainActivity Magic Flashlight */

public class MainActivity extends Activity{
/**
 * Name of the private preferences file opened in onCreate; getSettings reads the keys below from
 * it on every onResume.
 */
public static final String APP_PREFERENCES = "mysettings";          // settings for app

/**
 * Key for the light source; LightOn and LightOff act on the values torch, display and
 * torch_display. Any other value lights nothing, though the screen is still kept on.
 */
public static final String SOURCE_LIGHT = "source_light";           // source model lightning
public static final String SHOW_CLOCK = "showClock";                // show clock or not
public static final String SHOW_BATTERY_INFO = "showBatteryInfo";   //for show battery info or not
public static final String SHOW_WARNING = "showWarning";            //for show warning text or not
/**
 * Marker set to true once the defaults have been written, so onCreate writes them only on the
 * first launch.
 */
public static final String SET_SETTINGS = "setSettings";
/**
 * The three values typeLight takes; the power button, the timers and onDestroy compare typeLight
 * against them with equals.
 */
public static final String tlSolid = "solid";                       // type light: power on
public static final String tlTimer = "timer";                       // type light: timer
public static final String tlStrobe = "Stroboscope";                 // type light: strobe
/**
 * Set by LightOn and LightOff, and set by hand in the strobe branch of the power button; it is
 * also passed to the settings screen.
 */
public boolean power_on;                                            // power is on?
/**
 * Open only between LedOn and LedOff and null otherwise; LedOff relies on the null to skip a
 * second release.
 */
public Camera mCamera;
/**
 * One of the SOURCE_LIGHT values; the empty-string default in getSettings matches none of them.
 */
public String sourcelight;
public boolean showClock;
public boolean showBatteryInfo;
public boolean showWarning;
/**
 * Current mode; starts as solid and falls back to solid whenever a timer or strobe run ends or is
 * stopped.
 */
public String typeLight;
public String warning;
public Button buttonStrobe;
public ImageView icoBattery;

// buttons
public ImageButton buttonOnOff;
public ImageButton buttonSettings;
public Button setTimer;

// timer
private long time;
/**
 * Index of the chosen entry in the timesValues array, where 0 means no timer; the matching
 * duration in seconds is kept in time.
 */
private int count;
/**
 * Created anew by timerLightOn for each timer start; the power button and onDestroy cancel it only
 * while isTimerRunning is true.
 */
private CountDownTimer lightTimer;
/**
 * Whether the strobe last switched the flash on; each tick flips it so LedOn and LedOff alternate,
 * and the stop paths check it so the flash is not left lit.
 */
private boolean onLed;
/**
 * Set on the first onTick rather than at start, and cleared when the timer finishes or is
 * cancelled from the power button.
 */
private boolean isTimerRunning;

// text views
private TextView batteryTemperature;
private TextView levelBattery;
private TextView clock;
private TextView warning_text;

// layouts
RelativeLayout backgroundView;

// Battery
private boolean isBatteryInfo;
/**
 * Guards removeCallbacks in hideClock and onDestroy. The onCreate runnable sets it when it first
 * runs, a second after posting, while onResume sets it as soon as it posts.
 */
private boolean isClockRun;

// Strobe
private CountDownTimer stroboscopeTimer;
/**
 * Set by every strobe tick; the power button and onDestroy cancel stroboscopeTimer only while it
 * is true.
 */
private boolean isStrobeRunning;

// SharedPreferences
public SharedPreferences mSettings;

// Handler
Handler clockHandler;
/**
 * The clock task currently posted on clockHandler; it reposts itself each second until
 * removeCallbacks is called with this same reference.
 */
Runnable runnable;


    /**
     * Looks up the views, wires the button listeners, loads or creates the settings, then starts
     * the battery receiver and the clock as the settings ask. The listeners share typeLight,
     * power_on, count and the timers, so the mode logic lives inside them.
     */
    @Override
protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // get background for screen
        backgroundView = (RelativeLayout) findViewById(R.id.fl_layout);
        // Black is the off state for the display light source; LightOn turns it white.
        backgroundView.setBackgroundColor(Color.parseColor("#000000"));

        // defaults init
        isStrobeRunning = false;
        onLed = false;

        // get information about battery
        levelBattery = (TextView) findViewById(R.id.batteryLevel);
        batteryTemperature = (TextView)findViewById(R.id.batteryTemperature);
        icoBattery = (ImageView)findViewById(R.id.battery_ico);

        // clock
        clock = (TextView) findViewById(R.id.clock);

        // warning string
        warning_text = (TextView)findViewById(R.id.warning_text);
        // Kept in a field so onResume can restore the text when the warning setting is turned back
        // on.
        warning = getResources().getString(R.string.warning);

        // check panel
        typeLight =  tlSolid;
        // is power?
        power_on = false;

        // get view elements by id
        buttonOnOff = (ImageButton)findViewById(R.id.power_button);
        setTimer = (Button)findViewById(R.id.setTimer);
        buttonSettings = (ImageButton)findViewById(R.id.settings_button);
        buttonStrobe = (Button)findViewById(R.id.strobe_button);

        // array time
        final String[] timesValues = getResources().getStringArray(R.array.timesvalue);

        // on/off button
        buttonOnOff.setOnClickListener(new View.OnClickListener() {
            // The three mode checks run in sequence. The strobe check comes last, so its switch
            // back to solid is never seen by the solid check, and each press runs exactly one
            // branch.
            @Override
            public void onClick(View v) {
                // solid
                if(typeLight.equals(tlSolid)) {
                        // Solid mode: lighting up locks the timer and strobe buttons so the mode
                        // cannot change while lit; switching off frees them.
                        if(!power_on){
                            LightOn();
                            setTimer.setEnabled(false); // disable button
                            buttonStrobe.setEnabled(false);    // disable button
                        }
                        else{
                            LightOff();
                            setTimer.setEnabled(true); // enable button
                            buttonStrobe.setEnabled(true); // enable button
                        }
                }

                // timer
                if(typeLight.equals(tlTimer)){
                    // Timer mode lights up and starts the countdown from the chosen time. A press
                    // while lit acts only once the countdown has ticked, because isTimerRunning is
                    // set in onTick. It then cancels, switches off and resets to solid mode with
                    // no timer selected.
                    if(!power_on){
                        LightOn();
                        timerLightOn(time);
                        setTimer.setEnabled(false); // disable button
                    }
                    else{
                        if(isTimerRunning){
                            lightTimer.cancel();    // stop timer
                            LightOff(); // light off
                            setTimer.setEnabled(true); // enable button
                            isTimerRunning = false; // stop timer
                            typeLight = tlSolid;    // change type
                            // reset timer
                            count = 0;
                            setTimer.setText(""); // no time
                            setTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_off));
                            buttonStrobe.setEnabled(true);    // enable button
                        }
                    }
                }
                // stroboscope
                if(typeLight.equals(tlStrobe)){
                    // Strobe mode does not call LightOn, because the strobe timer drives the flash
                    // itself. So power_on and the button image are set here by hand, and the
                    // screen is neither whitened nor kept on.
                    if(!power_on){
                        StroboscopeOn();    // start timer
                        setTimer.setEnabled(false);     // button setTimer disable
                        power_on = true;
                        buttonOnOff.setImageResource(R.drawable.light_on);
                        buttonStrobe.setEnabled(false);    // disable button
                    }
                    else{
                        // Cancel stops further ticks, and the flash is switched off only if the
                        // last tick left it on; otherwise LedOff has already released the camera.
                        if(isStrobeRunning){
                            stroboscopeTimer.cancel();  // stop timer
                            if(onLed){
                                LedOff();   // if LedOn
                                onLed = false;
                                isStrobeRunning = false;
                            }
                        }
                        setTimer.setEnabled(true);      // button setTimer enable
                        // reset strobe
                        typeLight = tlSolid;
                        // With the mode back to solid, the next press lights steadily unless
                        // strobe is selected again.
                        power_on = false;
                        buttonOnOff.setImageResource(R.drawable.light_off);
                        buttonStrobe.setBackgroundDrawable(getResources().getDrawable(R.drawable.strobe_off));
                        buttonStrobe.setEnabled(true);    // enable button
                    }
                }
            }
        });

        // timer button
        setTimer.setOnClickListener(new View.OnClickListener() {
            // Cycles count through the indices of timesValues and wraps to 0 after the last one.
            // Index 0 is the no-timer position, so its entry is never parsed. With a four-entry
            // array, presses give 1, 2, 3, 0, 1 and so on.
            public void onClick(View v) {
                count += 1;
                if(count == timesValues.length)
                    count = 0;
                if(count == 0){
                    setTimer.setText("");
                    typeLight = tlSolid; // solid light
                    setTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_off));
                    buttonStrobe.setEnabled(true);             // enable buttonStrobe
                }
                else{
                    typeLight = tlTimer;
                    // Entries are read as whole seconds; for example "90" gives a time of 90,
                    // shown as 01:30 by setTextTime.
                    time = Integer.parseInt(timesValues[count]);
                    setTextTime(time);
                    setTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_on));
                    // Timer and strobe exclude each other, so strobe is locked while a timer is
                    // selected.
                    buttonStrobe.setEnabled(false);            // disable buttonStrobe
                }
            }
        });

        // settings button
        buttonSettings.setOnClickListener(new View.OnClickListener() {
            // Same action as the settings item in the options menu.
            public void onClick(View v) {
                showSettings();
            }
        });

        // strobe button
        buttonStrobe.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Only switches between strobe and solid mode without touching the light; the
                // power button then starts the strobe. The timer button stays locked while strobe
                // is selected, so a timer cannot be chosen alongside it.
                if(!typeLight.equals(tlStrobe)){
                    setTimer.setEnabled(false); // disable button setTimer
                    typeLight = tlStrobe;
                    buttonStrobe.setBackgroundDrawable(getResources().getDrawable(R.drawable.strobe_on));
                }
                else{
                    setTimer.setEnabled(true); // enable button
                    typeLight = tlSolid;
                    buttonStrobe.setBackgroundDrawable(getResources().getDrawable(R.drawable.strobe_off));
                }
            }
        });

        // load settings
        mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
        // The key is absent on the first launch, so this reads false and the defaults below are
        // written.
        boolean setterSettings = mSettings.getBoolean(SET_SETTINGS, false);

        // creates standard settings
        if(!setterSettings){
            // creates standard settings
            SharedPreferences.Editor e = mSettings.edit();
            e.putBoolean(SET_SETTINGS, true); // default settings used

            // settings
            e.putString(SOURCE_LIGHT, "torch");
            e.putBoolean(SHOW_CLOCK, false);
            e.putBoolean(SHOW_BATTERY_INFO, true);
            e.putBoolean(SHOW_WARNING, true);
            // commit writes synchronously, so the stored values are in place before onResume calls
            // getSettings.
            e.commit(); // save settings

            // apply! =)
            sourcelight = "torch";
            // The fields are set to match the values just stored, because getSettings is not
            // called on this path.
            showClock = false;
            showBatteryInfo = true;
            showWarning = true;
        }else{
            // get settings
            getSettings();
        }

        // battery info may show?
        if(showBatteryInfo){
            // isBatteryInfo records whether the receiver is registered, so onResume and onDestroy
            // register or unregister it only to match that state.
            isBatteryInfo = true; // flag
            registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        }
        else{
            isBatteryInfo = false; // flag
            // Resource id 0 clears the image, leaving the battery icon blank.
            icoBattery.setImageResource(0);
        }
        // clock show?
        if(showClock){
            // run clock
            clockHandler = new Handler(getMainLooper());
            // Shows the current hours and minutes, then reposts itself every second, so the
            // displayed minute lags a real change by at most about one second.
            runnable = new Runnable(){
                public void run() {
                    isClockRun = true;
                    clock.setText(DateFormat.format("kk:mm", new Date()).toString());
                    clockHandler.postDelayed(this, 1000);
                }};
            clockHandler.postDelayed(runnable, 1000);
        }
        else{
            // don't run clock
            hideClock();
        }

        // warning show?
        if(showWarning)
            warning_text.setText(warning);     // set warning
        else
            warning_text.setText(""); // set ""
}

@Override
public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(R.menu.main, menu);
    return true;
}

/**
 * Returns true for every item, unknown ids included, so each selection counts as handled.
 */
@Override
public boolean onOptionsItemSelected(MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
        case R.id.action_about:
            showAbout();
            break;
        case R.id.action_settings:
            showSettings(); // show settings
            break;
        default:
            break;
    }
    return true;
}

// light on
public void LightOn(){
    // Marks the light on and lights the configured source. FLAG_KEEP_SCREEN_ON stops the screen
    // from sleeping while lit, which the display source needs in order to stay visible.
    power_on = true; // power on
    if(sourcelight.equals("torch"))
        LedOn();
    if(sourcelight.equals("display"))
        backgroundView.setBackgroundColor(Color.parseColor("#ffffff"));
    if(sourcelight.equals("torch_display")){
        LedOn();
        backgroundView.setBackgroundColor(Color.parseColor("#ffffff"));
    }
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    buttonOnOff.setImageResource(R.drawable.light_on);
}

// light off
public void LightOff(){
    // Switches off whatever the current sourcelight names, so it pairs with the LightOn call made
    // under the same setting.
    power_on = false;
    if(sourcelight.equals("torch"))
        LedOff();
    if(sourcelight.equals("display"))
        backgroundView.setBackgroundColor(Color.parseColor("#000000"));
    if(sourcelight.equals("torch_display")){
        LedOff();
        backgroundView.setBackgroundColor(Color.parseColor("#000000"));
    }
    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    buttonOnOff.setImageResource(R.drawable.light_off);
}

// Led on
public void LedOn(){
    // Opens the camera on every call and keeps it in mCamera until LedOff releases it. Torch flash
    // mode keeps the flash lit without a preview. In strobe mode this open happens on every other
    // 400 ms tick.
    mCamera = Camera.open();    // handler camera
    if(mCamera != null){
        Camera.Parameters params = mCamera.getParameters();
        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
        mCamera.setParameters(params);
    }else{
        // When no camera is returned, mCamera stays null, so the matching LedOff does nothing.
        Toast.makeText(this, getResources().getString(R.string.err_access_cam), Toast.LENGTH_SHORT).show();
    }
    }

// Led off
public void LedOff() {
    // mCamera is null after a release, or when the preceding LedOn could not open the camera.
    if(mCamera == null)
        return;
    // The flash is turned off before the release, and mCamera is then cleared, so the next LedOn
    // opens the camera afresh and a repeated LedOff does nothing.
    Camera.Parameters params = mCamera.getParameters();
    params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
    mCamera.setParameters(params);
    mCamera.release();
    mCamera = null;
    }

// dialog about
    public void showAbout() {
        // Creates the dialog from the builder and then sets its title, message and button. The
        // message joins the version string resource with a fixed credit line, and the button only
        // cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        final AlertDialog dialogAbout = builder.create();
        dialogAbout.setTitle("Magic Flashlight");
        dialogAbout.setMessage("version " + getResources().getString(R.string.appversion) + "\n(c) Example Developer\ne-mail: developer@mail.example");
        dialogAbout.setButton("Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                dialogAbout.cancel();
            }
        });
        dialogAbout.show();
    }

// show settings
    public void showSettings(){
        // Passes the current power_on value under the extra choice_source_light. Whatever the
        // settings activity stores is read back by getSettings in onResume when this activity
        // returns to the front.
        Intent intent = new Intent(this, Settings.class);
        // put power button status
        intent.putExtra("choice_source_light", power_on);
        startActivity(intent); // start options activity
    }

// update settings
    public void getSettings(){
        // These defaults apply only to missing keys; after the first launch onCreate has stored
        // all four. An empty source matches none of the values LightOn checks.
        sourcelight = mSettings.getString(SOURCE_LIGHT, "");
        showClock = mSettings.getBoolean(SHOW_CLOCK, true);
        showBatteryInfo = mSettings.getBoolean(SHOW_BATTERY_INFO, true);
        showWarning = mSettings.getBoolean(SHOW_WARNING, true);
    }

// view text time
    public void setTextTime(long time){
        // Formats seconds as mm:ss and drops whole hours: 90 gives 01:30, and 3725 gives 02:05,
        // since 3725 % 3600 is 125, that is 2 minutes and 5 seconds.
        NumberFormat f = new DecimalFormat("00");
        long min = time % 3600 / 60;
        long sec = time % 60;
        setTimer.setText(f.format(min) + ":" + f.format(sec));
    }

    //---------------------------------TIMER---------------------------------------
    public void timerLightOn(long time) {
        // Counts down time seconds with a tick every second and shows the remaining time on the
        // timer button. The caller lights up first with LightOn, since onFinish only switches off.
        // Integer division truncates, so 59 999 ms left shows as 00:59.
        lightTimer = new CountDownTimer(time * 1000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {      // perform count every second
                isTimerRunning = true;
                setTextTime(millisUntilFinished / 1000);
            }

            @Override
            public void onFinish() {            // end count
                // Same reset as a manual stop: light off, solid mode, count 0, timer button
                // cleared and enabled, strobe button enabled.
                LightOff();         // power off
                isTimerRunning = false; // stop timer
                typeLight = tlSolid;    // go to power
                setTimer.setEnabled(true); // enable button set timer
                // set values for timer
                count = 0;
                setTimer.setText("");
                setTimer.setBackgroundDrawable(getResources().getDrawable(R.drawable.timer_off));
                buttonStrobe.setEnabled(true);    // enable button
            }
        }.start();
    }

    // ---------------------------------STROBOSCOPE---------------------------------------
    public void StroboscopeOn() {
        // start - 18000000 ms =) (5 hours)
        stroboscopeTimer = new CountDownTimer(18000000, 400) {
            // Ticks every 400 ms for up to 18 000 000 ms, which is 45 000 ticks. Each tick flips
            // the flash, so it is lit for one tick and dark for the next, an 800 ms cycle.
            @Override
            public void onTick(long millisUntilFinished) {
                isStrobeRunning = true;
                if(!onLed){
                    LedOn();
                    onLed = true;
                }
                else{
                    LedOff();
                    onLed = false;
                }
            }

            @Override
            public void onFinish() {
                // On the natural end, the mode returns to solid, the timer button is freed, and
                // the flash is switched off if the last tick left it lit.
                isStrobeRunning = false;
                typeLight = tlSolid;
                setTimer.setEnabled(true);
                if(onLed){
                    LedOff();
                    onLed = false;
                }
            }
        }.start();
    }
    // receiver for battery level
    BroadcastReceiver mBatInfoReceiver=new BroadcastReceiver(){
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Reads the level and temperature from the ACTION_BATTERY_CHANGED intent; the
                    // temperature arrives in tenths of a degree Celsius, so 365 becomes 36.5.
                    int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);                      // battery level
                    float temperature =  intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10.f;  // battery temperature
                    batteryTemperature.setText(String.valueOf(temperature) + " C");
                    levelBattery.setText(String.valueOf(level) + "%");
                    // get information about power status
                    int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, 0);
                    // Only charging and full are handled here, and discharging and not-charging
                    // below. Any other status keeps the previous icon and colours.
                    switch (status){
                        case BatteryManager.BATTERY_STATUS_CHARGING:
                            icoBattery.setImageResource(R.drawable.ico_battery_charging);
                            break;
                        case BatteryManager.BATTERY_STATUS_FULL:
                            // 39 degrees is the overheat threshold used throughout; at or above it
                            // the overheat icon and red temperature text are used.
                            if(temperature < 39.0F)
                                icoBattery.setImageResource(R.drawable.ico_battery_full);
                            else{
                                icoBattery.setImageResource(R.drawable.ico_battery_full_overheat);
                                batteryTemperature.setTextColor(Color.parseColor("#ff0000"));
                            }
                            break;
                    }
                    // When discharging or not charging, the icon and colours come from level
                    // bands: 80 and above, 31 to 79, 16 to 30, and 15 or below. Each band is split
                    // at 39 degrees, so exactly one of the eight checks below applies. For
                    // example, level 25 at 40.2 degrees gives the low-overheat icon with orange
                    // level text and red temperature text.
                    if((status == BatteryManager.BATTERY_STATUS_NOT_CHARGING)||(status == BatteryManager.BATTERY_STATUS_DISCHARGING)){
                        if((level >=80f)&&(temperature < 39.0)){
                            icoBattery.setImageResource(R.drawable.ico_battery_full);
                            levelBattery.setTextColor(Color.parseColor("#ff5b00"));
                            batteryTemperature.setTextColor(Color.parseColor("#ff5b00"));
                        }
                        if((level >=80f)&&(temperature >= 39.0)){
                            icoBattery.setImageResource(R.drawable.ico_battery_full_overheat);
                            levelBattery.setTextColor(Color.parseColor("#ff5b00"));
                            batteryTemperature.setTextColor(Color.parseColor("#ff0000"));
                        }
                        if((level < 80f)&&(level > 30f)&&(temperature < 39.0)){
                            levelBattery.setTextColor(Color.parseColor("#ff5b00"));
                            batteryTemperature.setTextColor(Color.parseColor("#ff5b00"));
                            icoBattery.setImageResource(R.drawable.ico_battery_normal);
                        }
                        if((level < 80f)&&(level > 30f)&&(temperature >= 39.0)){
                            icoBattery.setImageResource(R.drawable.ico_battery_normal_overheat);
                            levelBattery.setTextColor(Color.parseColor("#ff5b00"));
                            batteryTemperature.setTextColor(Color.parseColor("#ff0000"));
                        }
                        if((level <=30f)&&(level > 15f)&&(temperature < 39.0)){
                            icoBattery.setImageResource(R.drawable.ico_battery_low);
                            levelBattery.setTextColor(Color.parseColor("#ff5b00"));
                            batteryTemperature.setTextColor(Color.parseColor("#ff5b00"));
                        }
                        if((level <=30f)&&(level > 15f)&&(temperature >= 39.0)){
                            icoBattery.setImageResource(R.drawable.ico_battery_low_overheat);
                            levelBattery.setTextColor(Color.parseColor("#ff5b00"));
                            batteryTemperature.setTextColor(Color.parseColor("#ff0000"));
                        }
                        if((level <= 15f)&&(temperature < 39.0)){
                            icoBattery.setImageResource(R.drawable.ico_battery_discharged);
                            batteryTemperature.setTextColor(Color.parseColor("#ff5b00"));
                            levelBattery.setTextColor(Color.parseColor("#ff0000"));
                        }
                        if((level <= 15f)&&(temperature >= 39)){
                            icoBattery.setImageResource(R.drawable.ico_battery_discharged_overheat);
                            batteryTemperature.setTextColor(Color.parseColor("#ff0000"));
                            levelBattery.setTextColor(Color.parseColor("#ff0000"));
                        }
                    }
                }
            };

    /**
     * Removes the posted clock task only when one is marked as running, then blanks the clock
     * text.
     */
    public void hideClock(){
        if(isClockRun)
            clockHandler.removeCallbacks(runnable);
        clock.setText("");
    }

    @Override
    public void onResume() {
        // Re-reads the settings each time the activity comes to the front, including right after
        // onCreate, and brings the clock, the battery receiver and the warning text in line with
        // them.
        super.onResume();
        // update settings
        getSettings();
        // clock show?
        if(showClock){
            // remove the clock posted before (by onCreate or an earlier onResume), so only one runs
            if(clockHandler != null)
                clockHandler.removeCallbacks(runnable);
            // Set at once here, unlike in the onCreate runnable, so hideClock can remove this task
            // even before its first run.
            isClockRun = true;
            // run clock
            clockHandler = new Handler(getMainLooper());
            runnable = new Runnable(){
                public void run() {
                    clock.setText(DateFormat.format("kk:mm", new Date()).toString());
                    clockHandler.postDelayed(this, 1000);
                }};
            clockHandler.postDelayed(runnable, 1000);
        }
        else{
            // don't run clock
            hideClock();
        }

        // battery info show?
        if(showBatteryInfo){
            // Registers only when not already registered; the flag keeps registration and
            // unregistration paired across repeated onResume calls.
            if(!isBatteryInfo){
                isBatteryInfo = true; // flag
                registerReceiver(mBatInfoReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            }
        }
        else{
            if(isBatteryInfo){
                isBatteryInfo = false; // flag
                unregisterReceiver(mBatInfoReceiver);           // unregister receiver
                levelBattery.setText("");                   // no text
                batteryTemperature.setText("");             // no text
                // Resource id 0 blanks the icon, matching the blanked level and temperature text.
                icoBattery.setImageResource(0);
            }
        }

        // warning show?
        if(showWarning)
            warning_text.setText(warning);     // set warning
        else
            warning_text.setText(""); // set ""
    }

    /**
     * Releases what is still active: the battery receiver, the clock task and, depending on the
     * mode, a running timer or a lit light, so the flash is not left on after the activity ends.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // unregister receiver
        if(isBatteryInfo)
            unregisterReceiver(mBatInfoReceiver);

        // remove clock
        if(isClockRun)
            clockHandler.removeCallbacks(runnable);

        if(typeLight.equals(tlTimer))
            if(isTimerRunning){
                lightTimer.cancel();
                LightOff();
            }
        if(typeLight.equals(tlSolid))
            if(power_on){
                LightOff();
            }
        // In strobe mode only the ticks are stopped and the flash is switched off if it is lit; no
        // UI is reset, since the activity is ending.
        if(typeLight.equals(tlStrobe))
            if(isStrobeRunning){
                stroboscopeTimer.cancel();
                if(onLed){
                    LedOff();
                }
            }
    }
}
