/*
 * An Android settings screen that loads a light-source choice and three on/off flags from a
 * private SharedPreferences file into fields, then shows them in a radio group and three
 * checkboxes. Listeners on those widgets copy each user change back into the same fields. Pressing
 * Save writes the fields to the file and leaves the screen. Cancel leaves without writing. The
 * listeners are attached before the saved values are applied, so restoring a saved choice also
 * runs them.
 */
package su.selvilix.magicflashlight;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.RadioGroup;

public class Settings extends Activity {
	public CheckBox checkShowClock, checkShowBatteryInfo, checkShowWarning;
	public Button save_settings, cancel_settings;
	public RadioButton sl_torch, sl_display, sl_torch_display;
	/**
	 * Preference file name and keys, used both for loading in onCreate and for storing in
	 * onClcConfButton.
	 */
	public static final String APP_PREFERENCES = "mysettings";
	public static final String SOURCE_LIGHT = "source_light";
	public static final String SHOW_CLOCK = "showClock";
	public static final String SHOW_BATTERY_INFO = "showBatteryInfo";
	public static final String SHOW_WARNING = "showWarning";
	/**
	 * Holds "torch", "display" or "torch_display" after a radio selection, or "" when nothing was
	 * stored yet.
	 */
	public String sourcelight;
	public ImageView image_source_light;
	public boolean showClock, showBatteryInfo,
			showWarning;
	public SharedPreferences mSettings;
	public RadioGroup slGroup;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.settings_layout);
		save_settings = (Button) findViewById(R.id.SaveSettings);
		cancel_settings = (Button) findViewById(R.id.CancelSettings);
		this.slGroup = (RadioGroup) this
				.findViewById(R.id.check_source_light);
		sl_torch = (RadioButton) findViewById(R.id.source_torch);
		sl_display = (RadioButton) findViewById(R.id.source_display);
		sl_torch_display = (RadioButton) findViewById(R.id.source_torch_display);
		checkShowClock = (CheckBox) findViewById(R.id.checkShowClock);
		checkShowBatteryInfo = (CheckBox) findViewById(R.id.checkShowBatteryInfo);
		checkShowWarning = (CheckBox) findViewById(R.id.checkShowWarning);
		image_source_light = (ImageView) findViewById(R.id.image_source_light);
		Intent intent = getIntent();
		// Defaults to true when the caller omits the extra, which disables all three radio buttons
		// below; the stored source is then shown but cannot be changed here.
		boolean choice_source_light = intent.getBooleanExtra("choice_source_light", true);
		// Maps the checked radio id to the stored string and the matching preview image; any other
		// id leaves both unchanged.
		slGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				switch (checkedId) {
				case R.id.source_torch:
					sourcelight = "torch";
					image_source_light.setImageResource(R.drawable.led);
					break;
				case R.id.source_display:
					sourcelight = "display";
					image_source_light.setImageResource(R.drawable.display);
					break;
				case R.id.source_torch_display:
					sourcelight = "torch_display";
					image_source_light.setImageResource(R.drawable.led_display);
					break;
				}
			}
		});
		this.checkShowClock.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					showClock = true;
				} else {
					showClock = false;
				}
			}
		});
		this.checkShowBatteryInfo.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					showBatteryInfo = true;
				} else {
					showBatteryInfo = false;
				}
			}
		});
		this.checkShowWarning.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if (buttonView.isChecked()) {
					showWarning = true;
				} else {
					showWarning = false;
				}
			}
		});
		// Disabling only blocks user taps; the setChecked calls further down still select the
		// saved button.
		if (choice_source_light) {
			sl_torch.setEnabled(false);
			sl_display.setEnabled(false);
			sl_torch_display.setEnabled(false);
		}
		mSettings = getSharedPreferences(APP_PREFERENCES, Context.MODE_PRIVATE);
		// The empty default matches none of the three checks below, so no button is checked and no
		// image is set; Save then writes "" back unchanged.
		sourcelight = mSettings.getString(SOURCE_LIGHT, "");
		showClock = mSettings.getBoolean(SHOW_CLOCK, true);
		showBatteryInfo = mSettings.getBoolean(SHOW_BATTERY_INFO, true);
		showWarning = mSettings.getBoolean(SHOW_WARNING, true);
		
		// setChecked fires the group listener above, so the preview image is updated to match the
		// saved source.
		if (sourcelight.equals("torch")) {
			sl_torch.setChecked(true);
		}
		if (sourcelight.equals("display")) {
			sl_display.setChecked(true);
		}
		if (sourcelight.equals("torch_display")) {
			sl_torch_display.setChecked(true);
		}
		// Checked flags fire the listeners above only when the state actually changes, and they
		// write back the same value just loaded.
		if (showClock == true) {
			this.checkShowClock.setChecked(true);
		} else {
			this.checkShowClock.setChecked(false);
		}
		if (showBatteryInfo == true) {
			this.checkShowBatteryInfo.setChecked(true);
		} else {
			this.checkShowBatteryInfo.setChecked(false);
		}
		if (showWarning == true) {
			this.checkShowWarning.setChecked(true);
		} else {
			this.checkShowWarning.setChecked(false);
		}
	}
	/**
	 * Dispatches on the clicked view's id; any id other than the two buttons does nothing.
	 */
	public void onClcConfButton(View v) {
		switch (v.getId()) {
		case R.id.SaveSettings:
			SharedPreferences.Editor e = mSettings.edit();
		      e.putString(SOURCE_LIGHT, sourcelight);
		      e.putBoolean(SHOW_CLOCK, showClock);
		      e.putBoolean(SHOW_BATTERY_INFO, showBatteryInfo);
		      e.putBoolean(SHOW_WARNING, showWarning);
		      // commit writes synchronously, so the values are stored before the screen is left on
		      // the next line.
		      e.commit();
			onBackPressed();
			break;
		case R.id.CancelSettings:
			// Leaves without writing, so changes held only in the fields are discarded.
			onBackPressed();			
			break;
		}
	}
}
