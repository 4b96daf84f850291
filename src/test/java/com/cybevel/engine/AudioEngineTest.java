/*
 * Robolectric tests of AudioEngine's pool of media players, driven through its static play, seek,
 * pause, mute and stop calls. player finds a busy player by its sound handle, and busyPlayers
 * counts the players not free, which shows whether a sound took or gave back a player. Native
 * callbacks such as onAudioOver are read from the harness's engine record, and each test begins
 * with start, which clears that record.
 */
package com.cybevel.engine;

import static com.cybevel.engine.EngineHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cybevel.engine.AudioEngine.CustomMediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioEngineTest {
	@Before
	public void decoderKnowsEveryFile() {
		// Every source decodes as 1000 ms long with no prepare delay; a test that swaps the
		// provider calls this again to restore it.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new MediaInfo(1000, 0));
	}

	static CustomMediaPlayer player(int handle) {
		for (CustomMediaPlayer player : AudioEngine.m_soundMediaPlayers) {
			if (!player.isFree() && player.getSoundHandle() == handle) {
				return player;
			}
		}
		return null;
	}

	static int busyPlayers() {
		int busy = 0;
		for (CustomMediaPlayer player : AudioEngine.m_soundMediaPlayers) {
			busy += player.isFree() ? 0 : 1;
		}
		return busy;
	}

	static void play(int handle, int characterID, boolean alwaysLoad, boolean handlePlayover) {
		// Each buffer is 100 bytes, played at volume 0.5.
		AudioEngine.playSoundFromBuffer(new byte[100], handle, characterID, alwaysLoad, 0.5f, handlePlayover);
	}

	@Test
	public void playsACharacterFileFromTheDocPathAndSeeksInIt() throws Exception {
		start(MainActivity.class);
		// Written where character 3's file is looked up; its 1000 bytes give the 400 and 600 split
		// checked below.
		File file = new File(GameUtils.getDocPath(), "sound/sd_3.sd");
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), new byte[1000]);
		AudioEngine.playSoundFromCharacterID(7, 3, false, 0.5f);
		// No file exists for character 404.
		AudioEngine.playSoundFromCharacterID(8, 404, false, 1f);
		CustomMediaPlayer player = player(7);
		assertTrue(player.isPlaying());
		assertEquals(0.5f, shadowOf(player).getLeftVolume(), 0f);
		assertEquals("a missing file takes no player", 1, busyPlayers());
		// With no media info for any source, the shadow player can't load the next file or buffer.
		ShadowMediaPlayer.setMediaInfoProvider(source -> null);
		AudioEngine.playSoundFromCharacterID(9, 3, false, 1f);
		play(10, 1, false, false);
		assertEquals("a file or buffer the decoder can't read gives its player back", 1, busyPlayers());
		decoderKnowsEveryFile();

		AudioEngine.seekToTime(7, 300);
		// The seek completes only once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(300, shadowOf(player).getCurrentPositionRaw());
		AudioEngine.seekToPos(7, 400);
		// Seeking to byte 400 of the 1000-byte file reloads from offset 400 with length 1000 - 400
		// = 600, and playback goes on.
		assertEquals(DataSource.toDataSource(player.m_fileIn.getFD(), 400, 600), shadowOf(player).getDataSource());
		assertTrue(player.isPlaying());
	}

	@Test
	public void aFinishedBufferTellsTheEngineAndFreesItsPlayer() {
		start(MainActivity.class);
		play(9, 1, false, true);
		play(10, 2, true, false);
		assertEquals(2, busyPlayers());
		assertEquals("the bytes it was given", 100, player(9).m_fileSize);
		// Checked while both buffers are still playing.
		assertEquals("no temp file is left in the cache", 0, MainActivity.getInstance().getCacheDir().list().length);
		// 1100 ms runs past the 1000 ms duration, so both players reach their end.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		awaitEngine("onAudioOver 9");
		assertNull(player(9));
		assertEquals("an always-load player is paused, and kept", ShadowMediaPlayer.State.PAUSED, shadowOf(player(10)).getState());
		// Handle 9 asked for playover handling and handle 10 did not, so only 9 is reported.
		assertFalse(engine.contains("onAudioOver 10"));
	}

	@Test
	public void pausesResumesAndStopsOneSoundOrAll() throws Exception {
		start(MainActivity.class);
		play(1, 1, false, false);
		play(2, 2, false, false);
		AudioEngine.pauseSound(1);
		assertFalse(player(1).isPlaying());
		assertTrue(player(2).isPlaying());
		AudioEngine.resumeSound(1);
		assertTrue(player(1).isPlaying());
		// Kept so the test can check after the stop that the stream was closed.
		FileInputStream stream = player(1).m_fileIn;
		AudioEngine.stopSound(1);
		assertNull(player(1));
		play(3, 3, false, false);
		assertFalse("the stopped sound's stream is closed", stream.getFD().valid());
		AudioEngine.pauseAllSounds();
		assertFalse(player(2).isPlaying());
		AudioEngine.resumeAllSounds();
		assertTrue(player(2).isPlaying());
		AudioEngine.stopAllSounds();
		assertEquals(0, busyPlayers());
	}

	@Test
	public void mutesAllOrTheSoundEffects() {
		start(TestGame.class);
		play(1, 1, false, false);
		AudioEngine.muteAll();
		play(2, 2, false, false);
		assertEquals(0f, shadowOf(player(1)).getLeftVolume(), 0f);
		assertEquals(0f, shadowOf(player(2)).getLeftVolume(), 0f);
		AudioEngine.unMuteAll();
		// unMuteAll brings volume back to 1, not to the 0.5 each sound was started with.
		assertEquals(1f, shadowOf(player(1)).getLeftVolume(), 0f);
		assertEquals(1f, shadowOf(player(2)).getLeftVolume(), 0f);
		AudioEngine.muteAllSoundEffect();
		play(4, 4, false, false);
		play(6, 6, false, false);
		// TestGame counts only id 4 as a sound effect, so 6 keeps its requested 0.5.
		assertEquals("the game's sound effect", 0f, shadowOf(player(4)).getLeftVolume(), 0f);
		assertEquals(0.5f, shadowOf(player(6)).getLeftVolume(), 0f);
		AudioEngine.muteAll();
		AudioEngine.unMuteAll();
		assertEquals("a muted sound effect stays muted", 0f, shadowOf(player(4)).getLeftVolume(), 0f);
	}

	@Test
	public void cachedClipsPlayFromTheSoundPool() {
		// Set only around start, where the pool is filled, and reset in finally so later tests
		// start without it.
		TestGame.soundPool = true;
		try {
			start(TestGame.class);
		} finally {
			TestGame.soundPool = false;
		}
		assertTrue(AudioEngine.m_soundPoolMap.containsKey(5));
		play(1, 5, false, false);
		// Character 5 is in the pool, so playing it takes no media player.
		assertEquals(0, busyPlayers());
	}
}
