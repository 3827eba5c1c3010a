/*
 * Tests the three sound outputs: the orgon wave written for a send, music fixed frequencies and
 * the stored test sounds. Each send ends in PlaybackActivity, which gets the sound file and its
 * length in seconds through the intent and plays it through a SoundPool. Robolectric decodes no
 * media, so decoder() must register the length for a path before the send that measures it. play()
 * reports the file as loaded and returns the recorded playback, whose loop count is the passes
 * needed for five minutes less one; stop() backs out and confirms.
 */
package com.belrinex.BioRes;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.SoundPool;
import android.view.KeyEvent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioButton;

import com.belrinex.BioRes.activity.MainActivity;
import com.belrinex.BioRes.activity.PlaybackActivity;
import com.belrinex.BioRes.activity.SelectEntriesActivity;
import com.belrinex.BioRes.activity.SelectSoundActivity;
import com.belrinex.BioRes.activity.SendConfigActivity;
import com.belrinex.BioRes.utils.FS_Utility;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowSoundPool;

import java.io.File;
import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Sound: orgon wave (D8), music fixed frequency (D9), stored test sounds (D10). */
public class SoundTest extends SendBase {

	/** Plays the sound once loaded; the playback the pool was asked for. */
	static ShadowSoundPool.Playback play(PlaybackActivity p) throws Exception {
		// Reads the activity's private SoundPool by reflection, because only its shadow can report
		// a file as loaded.
		Field f = PlaybackActivity.class.getDeclaredField("pool");
		f.setAccessible(true);
		ShadowSoundPool pool = shadowOf((SoundPool) f.get(p));
		String file = p.getIntent().getStringExtra("file");
		// Reporting the path loaded lets playback start; the clock is then polled until its text
		// begins with 0:04:, and the first playback of that file is returned.
		pool.notifyPathLoaded(file, true);
		until(() -> text(p, R.id.tv_clock).startsWith("0:04:"));
		return pool.getPathPlaybacks(file).get(0);
	}

	/** The device's media decoder: the length of the sound at this path. */
	static void decoder(File sound, int seconds) {
		// The duration is stored in milliseconds as text: seconds * 1000 is computed first, so 7
		// becomes "7000".
		ShadowMediaMetadataRetriever.addMetadata(sound.getAbsolutePath(), MediaMetadataRetriever.METADATA_KEY_DURATION, seconds * 1000 + "");
	}

	static void stop(PlaybackActivity p) {
		// Back asks for confirmation; the positive button must finish the playback screen.
		p.onBackPressed();
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(p.isFinishing());
	}

	/** D8: orgon output: the wave of the send colours downloaded (task 17), played loud on the headset, then deleted. */
	@Test
	public void d8_orgonWave() throws Exception {
		SendConfigActivity config = sendSettings();
		((RadioButton) config.findViewById(R.id.rb_orgon)).setChecked(true);
		// With no wired headset the send is refused with a toast; the toast may appear later, so
		// the test polls for it.
		click(config, R.id.btn_sendNowPerson); // mistake: no orgon device on the headset jack
		until(() -> config.getString(R.string.please_connect_orgon_device).equals(toast()));
		assertEquals(config.getString(R.string.please_connect_orgon_device), toast());
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		audio.setWiredHeadsetOn(true);
		// The length is registered for the cache path of orgon.wav before the send writes that
		// file and measures it.
		decoder(new File(app.getCacheDir(), "orgon.wav"), 7);
		PlaybackActivity p = open(PlaybackActivity.class, send(config, R.id.btn_sendNowPerson));
		File wave = new File(p.getIntent().getStringExtra("file"));
		// The orgon wave is a temporary file outside the sounds folder, unlike the stored test
		// sounds.
		assertTrue(wave.exists() && !wave.getPath().contains("/sounds/"));
		assertEquals(7, p.getIntent().getIntExtra("length", 0));
		// Passes needed for 300 s: 300 / 7 rounds up to 43, and the pool's loop count is one less,
		// 42.
		assertEquals(42, play(p).loop); // 43 passes of 7 s for 5 minutes
		// Playback raises the music stream to its maximum, and the volume down key is refused with
		// a toast.
		assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		p.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		assertEquals(p.getString(R.string.temporarily_not_available), toast());
		stop(p);
		closeScreens();
		// Once all screens are closed the temporary wave file is deleted.
		assertFalse(wave.exists());
	}

	/** D9: music item 2 of the main menu: the fixed frequencies (task 4), one chosen, its sound (task 23) played. */
	@Test
	public void d9_musicFixedFrequency() throws Exception {
		MainActivity main = main();
		main.onContextItemSelected(new RoboMenuItem(2));
		// The music entries screen is started asynchronously, so the test waits for it before
		// following it.
		until(() -> shadowOf(main).peekNextStartedActivity() != null);
		SelectEntriesActivity entries = follow(main, SelectEntriesActivity.class);
		click(entries, R.id.btn_send); // mistake: nothing chosen
		assertEquals(entries.getString(R.string.please_pick_one_sendable_item), toast());
		((CheckBox) entries.findViewById(R.id.cb_result)).setChecked(true);
		click(entries, R.id.btn_send);
		acceptRules(entries);
		SendConfigActivity config = follow(entries, SendConfigActivity.class);
		// Registers 10 s for the sound path FS_Utility gives for this number, which the send then
		// plays from the sounds folder.
		decoder(FS_Utility.getSoundFile(7898601, "wav", app), 10);
		PlaybackActivity p = open(PlaybackActivity.class, send(config, R.id.btn_sendNowPerson));
		assertTrue(p.getIntent().getStringExtra("file").endsWith("/sounds/7898601_music.wav"));
		// 300 / 10 gives 30 passes, so loop is 29.
		assertEquals(29, play(p).loop); // 30 passes of 10 s
		stop(p);
	}

	/** D10: stored test sounds: renamed, deleted, one replayed for its own length. */
	@Test
	public void d10_storedTestSounds() throws Exception {
		// Stored sound names hold a number, a "§" and a name in which "+" stands for a space, as
		// the row text "Heart song" shows.
		File dir = FS_Utility.getSoundDir(app, 1), song = new File(dir, "501§Heart+song.wav"), old = new File(dir, "502§Old.mp3");
		assertTrue(song.createNewFile() && old.createNewFile());
		MainActivity main = main();
		main.onContextItemSelected(new RoboMenuItem(3));
		SelectSoundActivity sounds = follow(main, SelectSoundActivity.class);
		ListView list = sounds.findViewById(R.id.lv_DBs);
		// Row order is not fixed, so the song's row is found from the text of the first row.
		int songRow = text(sounds, R.id.tv_simple).equals("Heart song") ? 0 : 1;
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(songRow), songRow, 0);
		// Confirming the rename with the name unchanged is accepted and changes nothing.
		press(DialogInterface.BUTTON_POSITIVE); // unchanged name: fine
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(songRow), songRow, 0);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText(""); // mistake: no name
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(sounds.getString(R.string.please_enter_name), toast());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(songRow), songRow, 0);
		((EditText) find(dialog().getWindow().getDecorView(), EditText.class)).setText("Heart: new");
		press(DialogInterface.BUTTON_POSITIVE);
		// The new name is stored with ":" turned into "@" and the space into "+", and the old file
		// is gone.
		File renamed = new File(dir, "501§Heart@+new.wav");
		assertTrue(renamed.exists() && !song.exists());

		((CheckBox) list.getChildAt(1 - songRow).findViewById(R.id.cb_simple)).setChecked(true);
		click(sounds, R.id.btn_delete);
		assertFalse(old.exists());
		assertEquals(1, list.getAdapter().getCount() - list.getFooterViewsCount());
		((CheckBox) list.getChildAt(0).findViewById(R.id.cb_simple)).setChecked(true);
		// The 50 s length is registered before the remaining sound is chosen and sent.
		decoder(renamed, 50);
		click(sounds, R.id.btn_DBs_selected);
		SendConfigActivity config = follow(sounds, SendConfigActivity.class);
		click(config, R.id.btn_sendNowPerson);
		PlaybackActivity p = follow(config, PlaybackActivity.class);
		assertEquals(50, p.getIntent().getIntExtra("length", 0));
		// 300 / 50 is exactly 6 passes, so loop is 5.
		assertEquals(5, play(p).loop); // 6 passes of 50 s for 5 minutes
		stop(p);
		// A stored test sound is kept after playback, unlike the temporary orgon wave.
		assertTrue(renamed.exists());
	}
}
