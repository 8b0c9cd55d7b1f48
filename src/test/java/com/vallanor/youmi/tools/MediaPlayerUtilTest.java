/*
 * Drives the MediaPlayerUtil singleton's play queue against Robolectric's shadow media player and
 * records every start and finish callback in order. Each queued source is registered with the
 * shadow as a 500 ms clip, so a test advances the main looper by that much to let a clip complete.
 * The player calls the listener off the test thread, so the event list is copy-on-write and the
 * tests poll with waitUntil. Both tests check that removal, clearing, a failing source and stop
 * followed by start keep each item paired with its own callback.
 */
package com.vallanor.youmi.tools;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.vallanor.youmi.AppTestCase;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

public class MediaPlayerUtilTest extends AppTestCase {

	/**
	 * Written by the player's callbacks while the test reads it, so it must tolerate both at once.
	 */
	private final List<String> events = new CopyOnWriteArrayList<>();
	private final MediaPlayerUtil.MediaPlayerListener listener = new MediaPlayerUtil.MediaPlayerListener() {
		public void onStart(Object callback) {
			events.add("start " + callback);
		}

		public void onFinished(Object callback) {
			events.add("finish " + callback);
		}
	};

	private void queue(String name) {
		// The clip lasts 500 ms with no preparation delay; the callback is the first letter, so
		// "b.mp3" reports as "b".
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(name), new ShadowMediaPlayer.MediaInfo(500, 0));
		MediaPlayerUtil.getInstance().addSource(name, listener, name.substring(0, 1));
	}

	private void playToEnd(String event) {
		// Waits for the clip to start first, so the 500 ms of looper time fall inside its playback
		// and fire its completion.
		waitUntil(() -> events.contains(event));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	@Test
	public void playsQueuedSourcesInTurn() {
		MediaPlayerUtil player = MediaPlayerUtil.getInstance();
		queue("a.mp3");
		queue("b.mp3");
		queue("c.mp3");
		// b is removed before start, so only a and c ever play.
		player.removeSource("b.mp3");
		player.start();
		playToEnd("start a");
		playToEnd("start c");
		assertEquals(Arrays.asList("start a", "finish a", "start c", "finish c"), events);

		queue("d.mp3");
		waitUntil(() -> events.contains("start d"));
		queue("e.mp3");
		// Stopping while d plays drops d's finish event, and e never starts.
		player.stop();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Waits for the old play thread to be gone before restarting, so the new start does not
		// overlap it.
		waitUntil(() -> player._thread == null);
		queue("f.mp3");
		player.start();
		playToEnd("start f");
		player.stop();
		assertEquals(Arrays.asList("start a", "finish a", "start c", "finish c", "start d", "start f", "finish f"), events);
	}

	@Test
	public void eachItemKeepsItsCallbackThroughAFailureARemovalAClearAndAQuickRestart() throws Exception {
		MediaPlayerUtil player = MediaPlayerUtil.getInstance();
		// Reads the private queue so the test can see when the failing source has left it.
		Field field = MediaPlayerUtil.class.getDeclaredField("_sourceList");
		field.setAccessible(true);
		List<?> sources = (List<?>) field.get(player);
		ShadowMediaPlayer.addException(DataSource.toDataSource("x.mp3"), new IOException("unreadable"));
		player.addSource("x.mp3", listener, "x");
		queue("g.mp3");
		queue("h.mp3");
		queue("i.mp3");
		player.start();
		// Four sources went in; three remaining means x failed to prepare and left the queue
		// without any start or finish event.
		waitUntil(() -> sources.size() == 3);
		player.resume();
		waitUntil(() -> events.contains("start g"));
		// h is removed while g plays, so after g finishes the next to start is i.
		player.removeSource("h.mp3");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		waitUntil(() -> events.contains("start i"));
		// Clearing while i plays drops it, so no finish event for i appears.
		player.clear();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Stop is followed at once by start without waiting for the thread; j must still play and
		// report as j.
		player.stop();
		player.start();
		queue("j.mp3");
		playToEnd("start j");
		player.stop();
		assertEquals(Arrays.asList("start g", "finish g", "start i", "start j", "finish j"), events);
	}
}
