/*
 * Drives the Settings activity the way a user reaches it: Main is set up, its settings button is
 * clicked, and the started intent is used to build Settings. Rows are tapped by list position, so
 * the position constants must match the preference order. Summaries and icons are read back from
 * the preferences, and stored values are read through PreferenceHelper. Singletons.reset after
 * each test keeps one test's shared state out of the next.
 */
package com.weltadex.juugo.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.weltadex.juugo.R;
import com.weltadex.juugo.Singletons;
import com.weltadex.juugo.fonts.SoundManager;
import com.weltadex.juugo.fonts.ThemeManager;
import com.weltadex.juugo.util.PreferenceHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The settings screen, opened as the menu opens it and used as a user would.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    // rows of the preference list, in the order of xml/settings
    private static final int USER_NAME = 0;
    private static final int SON = 1;
    private static final int AUTO_COLLECT = 2;
    private static final int THEME = 3;
    private static final int RATE = 4;

    /**
     * The application context, so values written with PreferenceHelper before open() are already
     * stored when the screen is built.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private Settings settings;

    /**
     * Runs after every test, since opening screens creates singletons that would otherwise carry
     * into the next test.
     */
    @After
    public void tearDown() {
        Singletons.reset();
    }

    @Test
    public void theUserNameShowsAndFollowsAChange() {
        PreferenceHelper.putString(context, "USER_NAME", "Ali");
        open();
        assertEquals("Ali", summary("USER_NAME"));

        // Tapping the row opens the EditTextPreference dialog; the new text goes into its
        // EditText, OK is pressed, and the main looper is idled so work posted by the click runs
        // before the checks.
        tapRow(USER_NAME);
        ((EditTextPreference) settings.findPreference("USER_NAME")).getEditText().setText("Sara");
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("Sara", summary("USER_NAME"));
        assertEquals("Sara", PreferenceHelper.getUserName(context));
    }

    @Test
    public void theSoundSwitchIsStoredAndItsIconFollows() {
        open();
        // Nothing was stored for SON, so sound starts off and the muted icon shows.
        assertEquals(R.drawable.ic_action_volume_muted, iconOf("SON"));

        // Each tap flips the stored SON value and swaps the icon, so the second tap returns both
        // to where they started.
        tapRow(SON);
        assertTrue(PreferenceHelper.isSoundOn(context));
        assertEquals(R.drawable.ic_action_volume_on, iconOf("SON"));

        tapRow(SON);
        assertFalse(PreferenceHelper.isSoundOn(context));
        assertEquals(R.drawable.ic_action_volume_muted, iconOf("SON"));
    }

    @Test
    public void autoCollectIsASwitch() {
        open();

        // A single tap turns AUTO_COLLECT on, which holds only if it starts off.
        tapRow(AUTO_COLLECT);

        assertTrue(PreferenceHelper.getBoolean(context, "AUTO_COLLECT"));
    }

    @Test
    public void rateOpensTheStoreOrElseTheWebPage() {
        // With checkActivities(true), startActivity throws for an intent no app resolves, so only
        // an intent registered below can be started.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.weltadex.juugo"));
        Intent store = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.weltadex.juugo"));
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(web, app("browser"));
        open();

        // At first only the web page resolves, so the web intent is started; once the store intent
        // resolves as well, the same tap starts the store intent instead.
        tapRow(RATE);
        assertEquals(web.getData(), shadowOf(settings).getNextStartedActivity().getData());

        shadowOf(context.getPackageManager()).addResolveInfoForIntent(store, app("store"));
        tapRow(RATE);
        assertEquals(store.getData(), shadowOf(settings).getNextStartedActivity().getData());
    }

    /**
     * Builds the minimal ResolveInfo the shadow package manager needs to treat an intent as
     * resolvable; the package and activity names are arbitrary labels.
     */
    private static ResolveInfo app(String name) {
        ResolveInfo app = new ResolveInfo();
        app.activityInfo = new ActivityInfo();
        app.activityInfo.packageName = name;
        app.activityInfo.name = name + ".View";
        return app;
    }

    @Test
    public void theVersionIsThePackagesVersionName() {
        open();

        // The summary must equal the package's versionName, which is 1.0 in this build.
        assertEquals("1.0", summary("Version"));
    }

    @Test
    public void choosingAThemeStoresItAndTheGameFollows() {
        // Kabour is stored first, so the dialog must show the second of its three rows as checked.
        PreferenceHelper.putInt(context, "THEME", ThemeManager.kabourTheme.id);
        open();
        assertEquals("Kabour", summary("THEME"));

        tapRow(THEME);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ListView themes = dialog.findViewById(R.id.listView1);
        // The adapter lists Chibani, Kabour and Ch3aybia in that order; getView is called with a
        // null convertView each time, so every row is inflated fresh.
        assertEquals(3, themes.getAdapter().getCount());
        String[] names = { "Chibani", "Kabour", "Ch3aybia" };
        for (int i = 0; i < 3; i++) {
            TextView name = themes.getAdapter().getView(i, null, themes).findViewById(R.id.name);
            RadioButton radio = themes.getAdapter().getView(i, null, themes).findViewById(R.id.radioButton1);
            assertEquals(names[i], name.getText().toString());
            assertEquals(i == 1, radio.isChecked());
        }

        // Clicking the third row must store its id, close the dialog, update the summary and icon,
        // and load that theme's win clips into SoundManager's map.
        themes.getAdapter().getView(2, null, themes).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(ThemeManager.ch3aybiaTheme.id, PreferenceHelper.getInt(context, "THEME"));
        assertEquals("Ch3aybia", summary("THEME"));
        assertEquals(R.drawable.ic_acteur_ch3aybia, iconOf("THEME"));
        assertTrue(SoundManager.soundIdMap.containsKey(ThemeManager.ch3aybiaTheme.winSounds.get(0)));

        // The second choice only checks the radio button, with no row click, so the checked change
        // by itself must store the theme and update the summary.
        tapRow(THEME);
        ((RadioButton) themes.getAdapter().getView(0, null, themes).findViewById(R.id.radioButton1)).setChecked(true);
        assertEquals(ThemeManager.chibaniTheme.id, PreferenceHelper.getInt(context, "THEME"));
        assertEquals("Chibani", summary("THEME"));

        // A newly started GameController must show the Chibani avatar, read through the private
        // mResource field of oppoAvatar, which proves the game picks up the stored theme.
        GameController game = Robolectric.buildActivity(GameController.class).setup().get();
        assertEquals(R.drawable.ic_acteur_chibani, (int) ReflectionHelpers.getField(game.oppoAvatar, "mResource"));
    }

    @Test
    public void backReturnsToTheMenu() {
        open();

        // Back must start Main with FLAG_ACTIVITY_CLEAR_TOP instead of only finishing, so Main is
        // brought back rather than stacked again.
        settings.onBackPressed();

        Intent intent = shadowOf(settings).getNextStartedActivity();
        assertEquals(Main.class.getName(), intent.getComponent().getClassName());
        assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0);
    }

    private void open() {
        Main main = Robolectric.setupActivity(Main.class);
        main.findViewById(R.id.settings).performClick();
        settings = Robolectric.buildActivity(Settings.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    /**
     * performItemClick with a null view still triggers the preference click for that position; the
     * position also serves as the row id.
     */
    private void tapRow(int position) {
        ListView list = settings.getListView();
        list.performItemClick(null, position, position);
    }

    private String summary(String key) {
        return settings.findPreference(key).getSummary().toString();
    }

    private int iconOf(String key) {
        Preference preference = settings.findPreference(key);
        // getCreatedFromResId returns the drawable's resource id, so icons are compared by id
        // instead of by bitmap.
        return shadowOf(preference.getIcon()).getCreatedFromResId();
    }
}
