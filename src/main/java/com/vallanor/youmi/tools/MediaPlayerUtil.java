package com.vallanor.youmi.tools;

import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * 本地音频播放逻辑类
 *
 */
public class MediaPlayerUtil {
	/**
	 * One shared instance, created lazily on first getInstance() call.
	 */
	private static MediaPlayerUtil _self = null;

	/**
	 * The three lists are parallel: index i in each belongs to one queued item. Every change takes
	 * the lock on _sourceList.
	 */
	private List<String> _sourceList = new ArrayList<String>();
	private List<Object> _callbackList = new ArrayList<Object>();
	private List<MediaPlayerListener> _listenerList = new ArrayList<MediaPlayerListener>();

	volatile Thread _thread = null;
	volatile boolean _alive = false;
	volatile boolean _running = false;
	volatile MediaPlayer _mediaPlayer = null;

	private MediaPlayerUtil() {
	}

	public static MediaPlayerUtil getInstance() {
		if (_self == null)
			_self = new MediaPlayerUtil();
		return _self;
	}

	private void initPlayer() {
		_mediaPlayer = new MediaPlayer();
		_mediaPlayer.setOnCompletionListener(new Listener());
		_mediaPlayer.setOnErrorListener(new Listener());
	}

	public void addSource(String source, MediaPlayerListener listener,
			Object callback) {
		synchronized (_sourceList) {
			_sourceList.add(source);
			_listenerList.add(listener);
			_callbackList.add(callback);
		}
	}

	/**
	 * The source must be queued. Its first match and its listener and callback are removed; while an
	 * item plays, its listener and callback still lead those lists by one.
	 */
	public void removeSource(String source) {
		synchronized (_sourceList) {
			int position = _sourceList.indexOf(source) + _listenerList.size() - _sourceList.size();
			_sourceList.remove(source);
			_listenerList.remove(position);
			_callbackList.remove(position);
		}
	}

	/**
	 * Only one worker runs. Once a second it plays the head of the queue while _running is set. A
	 * start after stop() replaces a worker that has not exited yet.
	 */
	public synchronized void start() {
		if (_thread == null || !_alive) {
			_alive = true;
			_running = true;
			_thread = new Thread() {
				public void run() {
					while (_alive && _thread == this) {
						try {
							sleep(1000);
							if (_running) {
								synchronized (_sourceList) {
									if (_sourceList.size() == 0)
										continue;
								}
								// play() clears _running, so no further item is taken until
								// onCompletion or onError calls resume().
								play(_sourceList.get(0));
								synchronized (_sourceList) {
									// Only the source is dropped here. Its listener and callback
									// stay at index 0 until playback ends.
									_sourceList.remove(0);
								}
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
					synchronized (MediaPlayerUtil.this) {
						if (_thread == this) {
							_alive = false;
							_running = false;
							_thread = null;
						}
					}
				};
			};
			_thread.start();
		}
	}
	
	private void abort(){
		_running = false;
	}
	
	/**
	 * The worker sees _alive false after its current sleep, exits and clears _thread; a later
	 * start() makes a new one.
	 */
	public void stop(){
		if (_mediaPlayer != null && _mediaPlayer.isPlaying()) {
			_mediaPlayer.pause();
			_mediaPlayer.release();
			_mediaPlayer = null;
		}
		_running = false;
		_alive = false;
		clear();
	}
	
	public void resume(){
		_running = true;
	}

	public void clear() {
		synchronized (_sourceList) {
			_sourceList.clear();
			_listenerList.clear();
			_callbackList.clear();
		}
	}

	private void play(String source) {
		try {
			abort();
			initPlayer();
			_mediaPlayer.setDataSource(source);
			_mediaPlayer.prepare();
			_mediaPlayer.start();

			int position = _sourceList.indexOf(source);
			MediaPlayerListener listener = _listenerList.get(position);
			if (listener != null)
				listener.onStart(_callbackList.get(position));
		} catch (Exception e) {
			// After a failed start the queue stays paused until resume() is called. The failed
			// item's player, listener and callback are dropped with it.
			_running = false;
			e.printStackTrace();
			_mediaPlayer.release();
			_mediaPlayer = null;
			synchronized (_sourceList) {
				int position = _sourceList.indexOf(source);
				_listenerList.remove(position);
				_callbackList.remove(position);
			}
		}
	}

	private class Listener implements MediaPlayer.OnCompletionListener,
			MediaPlayer.OnErrorListener {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// The source was already removed, so index 0 of the listener and callback lists is the
			// item that just played, unless clear() has dropped it.
			synchronized (_sourceList) {
				if (_listenerList.size() > _sourceList.size()) {
					MediaPlayerListener listener = _listenerList.get(0);
					if (listener != null)
						listener.onFinished(_callbackList.get(0));
					_listenerList.remove(0);
					_callbackList.remove(0);
				}
			}
			_mediaPlayer.release();
			_mediaPlayer = null;
			resume();
		}

		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			// A failed item is finished the same way as a completed one.
			onCompletion(mp);
			// Returning true marks the error handled, so onCompletion is not called as well.
			return true;
		}
	}

	public interface MediaPlayerListener {
		void onStart(Object callback);

		void onFinished(Object callback);
	}
}
