/*
 * Shows the settings screen and reports a screen event. The activity builds its toolbar as an
 * action bar with up navigation. The nested fragment loads the preference XML, gates the sound
 * picker behind premium, and sends each chosen sound to analytics and to playback through its host
 * activity. While the fragment is resumed, the sound summary follows stored changes. The fragment
 * also sets up the rate-app entry, and it must be hosted by `SettingsActivity` because it casts
 * its activity to that type.
 */
package me.zalrador.metronome.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.os.Bundle
import android.preference.ListPreference
import android.preference.Preference
import android.preference.PreferenceFragment
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import me.zalrador.metronome.R
import me.zalrador.metronome.events.ServiceLocator
import me.zalrador.metronome.events.ServiceRegistry
import me.zalrador.metronome.audio.BeatSpec
import me.zalrador.metronome.resources.ResourceIds
import me.zalrador.metronome.builder.SendStep
import me.zalrador.metronome.prefs.UserPrefs
import me.zalrador.metronome.iap.PurchaseActivity
import me.zalrador.metronome.playback.BaseActivity
import me.zalrador.metronome.screen.Screen

class SettingsActivity : BaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_settings)
        // The toolbar is looked up in the layout set just above, so this call must come after
        // `setContentView`.
        setUpToolbar()
        // This runs on each creation, so a recreated activity reports the screen again.
        ServiceLocator.screenEvents().forScreen(Screen.settings()).send()
    }

    companion object Launcher {
        /**
         * Starts the screen with no extras; nothing is returned to the caller.
         */
        fun launch(activity: Activity) {
            activity.startActivity(Intent(activity, SettingsActivity::class.java))
        }
    }

    private fun setUpToolbar(): Unit = with(findViewById<Toolbar>(ResourceIds.toolbar)) {
        setSupportActionBar(this)
        supportActionBar?.apply {
            setDisplayHomeAsUpEnabled(true)
            setDisplayShowHomeEnabled(true)
            setTitle(R.string.settings_title)
        }
    }

    /**
     * Sends the current tempo with the chosen sound: the session saves the sound and rebuilds the
     * beat, which a playing metronome takes at once; it is skipped when no controller exists.
     */
    private fun updatePlayback(sound: String): Unit = with(transportControls) {
        this?.setBeat(BeatSpec(UserPrefs.getTempo(), sound))
    }

    /**
     * Uses the framework `PreferenceFragment`, so `activity` is the host `SettingsActivity`
     * itself.
     */
    class SettingsFragment : PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            // This must run before the next two calls, because their lazy `findPreference` lookups
            // need the inflated hierarchy.
            addPreferencesFromResource(R.xml.preferences)
            setUpRatePref()
            bindPreferenceListeners()
        }

        private fun bindPreferenceListeners() {
            with(soundPref) {
                // Choosing a sound is a premium feature: without it the picker is closed and the upgrade is offered
                onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    if (!UserPrefs.isPremium()) {
                        dialog.dismiss()
                        showPremiumDialog()
                        false
                    }
                    else {
                        true
                    }
                }
                // Returning true lets the new value be saved. The analytics event is sent first,
                // then the playback update, whose cast fails if the host is another activity.
                onPreferenceChangeListener = Preference.OnPreferenceChangeListener { preference, newValue ->
                    ServiceRegistry.instance().forSound(newValue.toString()).send()
                    (activity as SettingsActivity).updatePlayback(newValue.toString())
                    true
                }
            }
        }

        override fun onDestroyView() {
            super.onDestroyView()
        }

        override fun onPause() {
            super.onPause()
            // Unregistering here, paired with registering in `onResume`, keeps summary updates
            // limited to the visible period.
            preferenceScreen.sharedPreferences.unregisterOnSharedPreferenceChangeListener(
                preferenceChangeListener)
        }

        override fun onResume() {
            super.onResume()
            preferenceScreen.sharedPreferences.registerOnSharedPreferenceChangeListener(
                preferenceChangeListener)
            // Changes made while paused were not heard, so the summary is refreshed on every
            // resume.
            updateSoundSummary()
        }

        /**
         * Kept in a field because `SharedPreferences` holds registered listeners only weakly. The
         * key is ignored, so any preference change refreshes the sound summary.
         */
        private val preferenceChangeListener =
            SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key -> updateSoundSummary() }

        /**
         * The key comes from a string resource and must match the one in the preference XML.
         */
        private val soundPref: ListPreference by lazy {
            findPreference(resources.getString(R.string.setting_sound_key)) as ListPreference
        }
        private val ratePref: Preference by lazy {
            findPreference(resources.getString(R.string.setting_rate_app_key))
        }



        /**
         * The title fills the `dialog_title` format with the app name. A click sends the rate
         * event and calls `org.a.a.a_2.a`, or does neither when the fragment has no activity.
         * Either way it reports the click as handled.
         */
        private fun setUpRatePref() = with(ratePref) {
            title = String.format(resources.getString(R.string.dialog_title),
                                  resources.getString(R.string.app_name))
            setOnPreferenceClickListener {
                activity?.let {
                    ServiceLocator.rateEvents().forScreen(Screen.settings()).send()
                    org.a.a.a_2.a(it)
                }
                true
            }
        }



        /**
         * The positive button opens the purchase screen. The negative button has no listener, so
         * it only closes the dialog.
         */
        private fun showPremiumDialog() {
            AlertDialog.Builder(activity)
                .setTitle(R.string.premium_feature_dialog_title)
                .setMessage(R.string.premium_feature_dialog_message)
                .setPositiveButton(R.string.premium_feature_dialog_positive,
                DialogInterface.OnClickListener { dialogInterface, i ->
                    PurchaseActivity.start(
                        activity)
                }).setNegativeButton(R.string.premium_feature_dialog_negative, null).show()
        }

        private fun updateSoundSummary() {
            // Shows the label of the chosen entry rather than its stored value.
            soundPref.summary = soundPref.entry.toString()
        }
    }
}
