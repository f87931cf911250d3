/*
 * Plays sound effects through a SoundPool and background music through one static MediaPlayer.
 * initialize must be called first to supply the effect resource IDs, the volumes and the music
 * resource. loadUp queues a task on a two-thread pool that loads every effect and starts the
 * music. playSFX queues a PlayTask on that same pool, and release queues a teardown that then
 * shuts the pool down. The soundsWanted flag, checked under the SoundEngine monitor, lets
 * whichever of loadUp and release was called last decide whether sounds stay loaded. Sound and
 * music switches are read from the application's GaltaLixSettings on every check.
 */
package com.galtalix.game.engine;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.SystemClock;
import android.util.Log;
import android.util.SparseIntArray;

import com.galtalix.game.GaltaLixApplication;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class SoundEngine {

    static final String TAG = "SoundEndgine";

    /**
     * Created lazily by getInstance without locking.
     */
    static SoundEngine instance;

    /**
     * Maps a raw resource ID to the sound ID that SoundPool.load returned for it.
     */
    SparseIntArray soundId = new SparseIntArray();

    static MediaPlayer mMediaPlayer;

    SoundPool soundPool = null;

    private int[] sfxResources;

    private int bgMusicResId;

    private float musicVolume;

    private float sfxVolume;

    private ExecutorService threadPool = null;

    /**
     * Set by loadUp and cleared by release when they are called; their queued tasks act on it
     * when they run, so the later call wins whichever task runs first.
     */
    private volatile boolean soundsWanted;


    public static SoundEngine getInstance() {
	if (instance == null) {
	    instance = new SoundEngine();
	}
	return instance;
    }


    private void createThreadPool() {
	// Two minimum-priority threads, so a PlayTask can run while effects are still loading. Thread
	// names are numbered from 1.
	threadPool = Executors.newFixedThreadPool(2, new ThreadFactory() {
	    private int counter = 1;
	    
	    @Override
	    public Thread newThread(Runnable r) {
		Thread t = new Thread(r, "SoundPoolThread-"+ (counter++));
		t.setPriority(Thread.MIN_PRIORITY);
		return t;
	    }
	});
    }
    
    
    public void initialize(int[] sfxResources, float musicVolume,
	    float fxVolume, int backgroundMusicId) {
	this.sfxResources = sfxResources;
	this.musicVolume = musicVolume;
	this.sfxVolume = fxVolume;
	this.bgMusicResId = backgroundMusicId;
    }

    public synchronized void loadAllSFX(Context context) {
	long t = SystemClock.uptimeMillis();
	if (soundPool != null) {
	    soundPool.release();
	}

	// Allows at most 3 effects to play at once. Any earlier pool is released first, so reloading
	// does not leak it.
	soundPool = new SoundPool(3, 3, 0);
	synchronized (soundPool) {

	    for (int i = 0; i < sfxResources.length; i++) {
		int id = soundPool.load(context, sfxResources[i], 9);
		soundId.put(sfxResources[i], id);
	    }
	}
	if (GaltaLixApplication.isDBG()) {
	    Log.v(TAG, "loadAllSFX time " + (SystemClock.uptimeMillis() - t));
	}
    }

    public class PlayTask implements Runnable {

	private int mResId;

	public PlayTask(int resId) {
	    mResId = resId;
	}

	@Override
	public void run() {
	    try {
		if (soundPool != null && soundId != null) {
		    // soundId.get returns 0 for a resource that was never loaded; play then returns 0,
		    // which is the logged case. Loop 0 plays once, and rate 1.0 plays at normal speed.
		    int streamId = soundPool.play(soundId.get(mResId), sfxVolume,
			    sfxVolume, 9, 0, 1.0f);
		    if (streamId == 0) {
		        if (GaltaLixApplication.isDBG()) {
			    Log.d(TAG, "Error: SoundPool play error, resource "
			    	+ mResId + " sound " + soundId.get(mResId));
		       }
		    }
		}

	    } catch (Throwable t) {
		if (GaltaLixApplication.isDBG())
		    Log.w(TAG, "error playing sound " + mResId, t);
	    }
	}
    }

    public void playSFX(int resourceId) {
	// The call is silently ignored when sound is disabled or no effects are loaded.
	if (getSettings().isSoundEnabled() && soundPool != null) {
	    try {
		// submit throws if threadPool is null because loadUp never ran or release cleared it. The
		// exception is only logged.
		threadPool.submit(new PlayTask(resourceId));
	    } catch (Exception e) {
		if (GaltaLixApplication.isDBG()) {
		    Log.d(TAG, "Something wrong then play resource "
				    + resourceId
				    + ", may be foget loading?");
		}
	    }
	}
    }

    public void release() {
	// Cleared before queuing, so a load task still waiting in the pool skips its work.
	soundsWanted = false;
	if (threadPool != null) {
	    // Release is queued after tasks already submitted. The pool is cleared at once, so a
	    // loadUp that follows gets a new one, and the same task then shuts this one down.
	    final ExecutorService pool = threadPool;
	    threadPool = null;
	    pool.submit(new Runnable() {

		@Override
		public void run() {
		    // Uses the same monitor as the load task, so loading and teardown never interleave. A
		    // loadUp called after this release sets soundsWanted again, and then nothing is torn
		    // down.
		    synchronized (SoundEngine.this) {
			if (!soundsWanted) {
			    try {
				if (soundPool != null) {
				    synchronized (soundPool) {
					soundPool.release();
				    }
				    soundPool = null;
				}
			    } catch (Throwable t) {

			    }
			    // Music that a load queued before this release started.
			    unloadBackgroundMusicTrack();
			}
		    }
		    try {
			// Discards any tasks still queued behind this one, such as later PlayTasks, and
			// interrupts running ones.
			pool.shutdownNow();
		    } catch (Throwable t) {
		    }

		}
	    });
	} else {
	    // With no pool, the SoundPool is released at once on the calling thread.
	    if (soundPool != null) {
		synchronized (soundPool) {
		    soundPool.release();
		}
		soundPool = null;
	    }
	}
	unloadBackgroundMusicTrack();
    }

    public void unloadBackgroundMusicTrack() {
	if (mMediaPlayer != null) {
	    mMediaPlayer.stop();
	    mMediaPlayer.release();
	    mMediaPlayer = null;
	}
    }

    public void loadBackgroundMusicTrack(Context context, int resourceId) {
	unloadBackgroundMusicTrack();
	// MediaPlayer.create returns null on failure, and then startBackgroundMusic has nothing to
	// start.
	mMediaPlayer = MediaPlayer.create(context, resourceId);
    }

    public void startBackgroundMusic(Context ctx) {
	// A track is loaded only when volume and resource ID are positive and both sound and music are
	// enabled. A player that is already loaded is restarted below even if these checks fail.
	if (musicVolume > 0 && bgMusicResId > 0
		&& getSettings().isSoundEnabled()
		&& getSettings().isMusicEnabled()) {
	    if (mMediaPlayer == null)
		loadBackgroundMusicTrack(ctx, bgMusicResId);
	}
	if (mMediaPlayer != null) {
	    try {
		mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mMediaPlayer.setVolume(musicVolume, musicVolume);
		mMediaPlayer.setLooping(true);
		mMediaPlayer.start();
	    } catch (IllegalStateException ise) {
		ise.printStackTrace();
	    }
	}
    }

    public void switchSound(Context ctx) {
	if (getSettings().isSoundEnabled() &&
		getSettings().isMusicEnabled()) {
	    startBackgroundMusic(ctx);
	} else {
	    unloadBackgroundMusicTrack();
	}
    }

    /**
     * Does nothing while sound is disabled. A pool cleared by release is recreated here, and
     * errors are only printed.
     */
    public void loadUp(final GaltaLixApplication app) {
	try {
	    try {
		if (getSettings().isSoundEnabled()) {
		    soundsWanted = true;
		    if (threadPool == null) {
			createThreadPool();
		    }
		    threadPool.submit(new Runnable() {

			@Override
			public void run() {
			    try {
				synchronized (SoundEngine.this) {
				    if (soundsWanted) {
					loadAllSFX(app);
					startBackgroundMusic(app);
				    }
				}
			    } catch (Throwable th) {
				if (GaltaLixApplication.isDBG())
				    Log.v(TAG, "error loading sounds", th);
			    }
			}
		    });
		}
	    } catch (Exception eq) {
		eq.printStackTrace();
	    }
	} catch (Throwable th) {
	    th.printStackTrace();
	}
    }

    /**
     * Requires the base context's application to be a GaltaLixApplication.
     */
    private GaltaLixSettings getSettings() {
	Context ctx = GaltaLixApplication.getBaseCtx();
	GaltaLixApplication app = (GaltaLixApplication) ctx
		.getApplicationContext();
	return app.getSettings();

    }

}
