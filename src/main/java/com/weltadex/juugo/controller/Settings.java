/*
 * Builds the settings screen from the settings XML and attaches a listener to each preference that
 * needs one. The user-name summary follows the stored text, "ps" opens the store page for this
 * package, "SON" swaps a volume icon on each toggle, and "Version" shows the installed version
 * name. The theme preference opens one dialog that is built once. That dialog lists
 * ThemeManager.themes through ThemeAdapter, and a pick stores the theme id under "THEME", reloads
 * the theme manager and releases and re-fetches the sound manager. Back always goes to Main
 * instead of finishing normally.
 */
package com.weltadex.juugo.controller;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.SwitchPreference;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.fonts.SoundManager;
import com.weltadex.juugo.fonts.Theme;
import com.weltadex.juugo.fonts.ThemeManager;
import com.weltadex.juugo.ui.dialog.MatchDialog;
import com.weltadex.juugo.util.PreferenceHelper;
import com.weltadex.juugo.util.SoundControls;

import java.util.List;

public class Settings extends PreferenceActivity {

	private Preference themePreference;

	private ThemeManager themeManager;

	private MatchDialog themeDialog;

	@SuppressWarnings("deprecation")
	protected void onCreate(Bundle savedInstanceState) {
		// Called before super.onCreate so that the fade pair is used for this activity's entrance.
		this.overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);

		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.settings);

		// The cast requires the XML to declare USER_NAME as an EditTextPreference. The summary
		// does not follow the value by itself, so it is seeded from the stored text here and
		// updated from newValue in the listener. Returning true lets the new value be saved.
		final EditTextPreference pref = (EditTextPreference) findPreference("USER_NAME");
		pref.setSummary(pref.getText());
		pref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {

				pref.setSummary(newValue.toString());

				return true;
			}
		});

		Preference ratePreference = findPreference("ps");
		ratePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {

				final String appName = getPackageName();
				try {
					// The market: scheme is tried first. If no installed app handles it,
					// ActivityNotFoundException falls through to the https store page for the same
					// package name.
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appName)));
				} catch (ActivityNotFoundException anfe) {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="
							+ appName)));
				}
				return true;
			}
		});

		// On Ice Cream Sandwich and newer, "SON" is cast to SwitchPreference, otherwise to
		// CheckBoxPreference, so the preference found under that key must have the matching type
		// on each API level.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			final SwitchPreference preference = (SwitchPreference) findPreference("SON");
			// The icon mirrors the stored state: unchecked shows muted, checked shows volume on.
			preference.setIcon(!preference.isChecked() ? R.drawable.ic_action_volume_muted : R.drawable.ic_action_volume_on);
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference changedPreference, Object newValue) {

					// newValue arrives as an Object. Concatenating it with "" and parsing turns
					// Boolean.TRUE into "true" and then true, and any text other than "true"
					// (ignoring case) gives false.
					boolean changedValue = Boolean.parseBoolean("" + newValue);
					preference.setIcon(changedValue ? R.drawable.ic_action_volume_on : R.drawable.ic_action_volume_muted);

					return true;
				}
			});
		} else {
			final CheckBoxPreference preference = (CheckBoxPreference) findPreference("SON");
			// Goes through setPreferenceIcon, so on versions before Honeycomb the icon is skipped.
			setPreferenceIcon(preference, !preference.isChecked() ? R.drawable.ic_action_volume_muted
					: R.drawable.ic_action_volume_on);
			preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference changedPreference, Object newValue) {

					boolean changedValue = Boolean.parseBoolean("" + newValue);
					setPreferenceIcon(preference, changedValue ? R.drawable.ic_action_volume_on : R.drawable.ic_action_volume_muted);

					return true;
				}
			});
		}

		Preference version = findPreference("Version");
		try {
			// If the package lookup throws NameNotFoundException, the trace is printed and the
			// summary keeps whatever the XML gave it.
			version.setSummary(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		// THEME
		themePreference = findPreference("THEME");
		themeManager = ThemeManager.getInstance(getContext());

		// The summary and icon start from the theme the manager currently loads. They are later
		// overwritten in ThemeAdapter.onClick when a theme is picked.
		Theme currentTheme = themeManager.loadCurrentTheme(getContext());
		themePreference.setSummary(currentTheme.nameResId);
		setPreferenceIcon(themePreference, currentTheme.iconResId);

		themeDialog = new MatchDialog(getContext());
		themeDialog.setContentView(R.layout.dialog_simple_list_theme);
		// Cancelling (back or outside tap) only plays the button sound. Picking a row plays the
		// same sound in onClick and also dismisses the dialog.
		themeDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				SoundControls.playSound(getContext(), SoundManager.buttonSoundId);
			}
		});

		ListView listView = themeDialog.findViewById(R.id.listView1);
		listView.setAdapter(new ThemeAdapter(getContext(), ThemeManager.themes));
		themePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

			@Override
			public boolean onPreferenceClick(Preference preference) {
				// The key check means a click on this listener opens the dialog only for the
				// "THEME" preference.
				if ("THEME".equals(preference.getKey())) {
					themeDialog.show();
				}

				return true;
			}
		});

	}

	/**
	 * Preference.setIcon is called only from Honeycomb on, so on older versions this method does
	 * nothing.
	 */
	@SuppressLint("NewApi")
	public void setPreferenceIcon(Preference preference, int iconId) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			preference.setIcon(iconId);
		}
	}

	/**
	 * Returns the activity itself, so the anonymous listeners get a Context without writing
	 * Settings.this.
	 */
	public Context getContext() {
		return this;
	}

	/**
	 * super is not called. Starting Main with FLAG_ACTIVITY_CLEAR_TOP finishes the activities
	 * above Main when Main is already on the stack, this one included. Otherwise a new Main is
	 * started on top.
	 */
	public void onBackPressed() {
		Intent intent = new Intent(getContext(), Main.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		startActivity(intent);
	}

	/**
	 * Both a row click and a radio change end in onClick. Each recovers the chosen Theme from a
	 * view tag.
	 */
	class ThemeAdapter extends ArrayAdapter<Theme> implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

		public ThemeAdapter(Context context, List<Theme> themes) {
			super(context, android.R.layout.activity_list_item, themes);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			
			// A fresh row is inflated for every position and convertView is not reused, so each
			// bind rebuilds the radio state from preferences.
			View view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_theme, parent, false);

			TextView name = view.findViewById(R.id.name);
			ImageView icon = view.findViewById(R.id.icon);
			RadioButton radio = view.findViewById(R.id.radioButton1);

			Theme theme = getItem(position);

			name.setText(theme.nameResId);
			icon.setImageResource(theme.iconResId);
			// The theme is tagged on both the radio and the row, so whichever listener fires can
			// read it back with getTag.
			radio.setTag(theme);

			view.setTag(theme); // Keep it for later use

			// When nothing is stored, getInt returns 0, so the theme with id 0 shows as selected.
			// The radio is checked before the listener is attached, so binding does not trigger a
			// selection.
			if (PreferenceHelper.getInt(getContext(), "THEME") == theme.id) {
				radio.setChecked(true);
			}

			radio.setOnCheckedChangeListener(this);
			view.setOnClickListener(this);
			return view;
		}

		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

			// isChecked is not read, so both checking and unchecking a radio run the selection. A
			// throwaway View carries the tag so that onClick serves both sources.
			Theme theme = (Theme) buttonView.getTag();
			View v = new View(getContext());
			v.setTag(theme);
			onClick(v);
		}

		@Override
		public void onClick(View v) {
			
			// The sound plays with the current sound manager, before it is released below.
			SoundControls.playSound(getContext(), SoundManager.buttonSoundId);

			themeDialog.dismiss();

			Theme theme = (Theme) v.getTag();
			themePreference.setSummary(theme.nameResId);
			setPreferenceIcon(themePreference, theme.iconResId);

			if (theme != null) {
				// The order matters: the old sound manager is released first, then the new id is
				// stored and the theme manager reloaded. getInstance is called again only after
				// the new theme is in place.
				SoundManager.getInstance(getContext()).release();

				PreferenceHelper.putInt(getContext(), "THEME", theme.id);
				ThemeManager.getInstance(getContext()).reload(getContext());

				SoundManager.getInstance(getContext());
			}
		}
	}
}
