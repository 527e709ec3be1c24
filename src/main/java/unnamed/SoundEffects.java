package unnamed;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.wizardprog.mobile.R;

import su.norlarel.wizardprog.WPAPrefs;

/**
 * Manager for loading and playing sounds. This class is a singleton, and it is
 * protected from multiple inits.
 *
 */
public final class SoundEffects {

	// A static member that will hold the singleton, and keep track of a sound count
	private static SoundEffects instance;
	/**
	 * Static initializers run in textual order, so each ID below takes the next value: CLICK=0
	 * through NOTIFY=4 and LOOP=5, leaving soundCount at 6.
	 */
	private static int soundCount = 0;

	// The IDs of the individual sounds
	public static final int CLICK = soundCount++;
	public static final int TYPE = soundCount++;
	public static final int ERROR = soundCount++;
	public static final int SUCCESS = soundCount++;
	public static final int NOTIFY = soundCount++;

	// Hidden loop media
	private static final int LOOP = soundCount++;

	// This is the SoundPool object
	private SoundPool soundPool;

	// These are for translating between sound IDs and resources, and between the
	// IDs in the source file and the playable ones
	private static final int[] soundResIds = {R.raw.s03, R.raw.s07,
		R.raw.s08, R.raw.s01, R.raw.s05, R.raw.s02};
	/**
	 * Instance fields are set at construction, after static init, so both arrays get length 6.
	 * soundResIds needs one entry per ID, in the same order.
	 */
	private int[] soundIds = new int[soundCount];

	// The IDs of streaming instances
	private int[] playingStreamIds = new int[soundCount];

	// These are for enabling and disabling sound/music
	private boolean musicEnabled;
	private boolean effectsEnabled;

	// Creates and completes the new, sole instance of this manager
	@SuppressLint("NewApi")
	private SoundEffects(Context c) {

		// Set up the soundpool, Lollipop and up have the new builder
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			AudioAttributes attrs = new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_ASSISTANCE_SONIFICATION)
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setLegacyStreamType(AudioManager.STREAM_SYSTEM).build();

			// Two streams: an effect plays beside the loop, and as the loop has the higher
			// priority, a new effect stops the older effect rather than the loop.
			soundPool =  new SoundPool.Builder()
				.setAudioAttributes(attrs).setMaxStreams(2).build();
		}
		else { soundPool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0); }

		// Load every sound synchronously
		for(int i = 0; i < soundCount; i++) {
			// load returns a sample ID, which is what play() takes.
			soundIds[i] = soundPool.load(
				c,soundResIds[i],1
				);
		}

		// Set sound and music enabled from the prefs
		musicEnabled = WPAPrefs.isDataVoice(c);
		// Prefs are read once here; later changes arrive only through the setters.
		effectsEnabled = WPAPrefs.isUiSounds(c);
	}

	/**
	 * Creates an instance if one is not already loaded.
	 * @param c Context used for initialization.
	 */
	public static void init(Context c) { if(instance == null) { instance = new SoundEffects(c); } }

	/**
	 * Destroys the singleton instance
	 */
	public static void release() {
		// Throws NullPointerException if init has not run or release was already called. A later
		// init builds a new pool.
		instance.soundPool.release();
		instance = null;
	}

	/**
	 * Play the sound if found and effects are enabled.
	 * @param soundId The ID of one of the sound streams (e.g. CLICK)
	 */
	public static void play(int soundId) {
		// The bound admits 0..5, LOOP included. A negative ID passes the check and throws
		// ArrayIndexOutOfBoundsException.
		if(instance.soundPool != null && soundId < soundCount) {
			if(instance.effectsEnabled) {
				// Plays once (loop 0) at 0.3 volume per channel. play() returns 0 when it fails.
				instance.playingStreamIds[soundId] = instance.soundPool.play(
					instance.soundIds[soundId],0.3f,0.3f,1,0,1.0f
				);
			}
		}
	}

	/**
	 * Starts the default loop if music is enabled.
	 */
	public static void startLoop() {
		if(instance.soundPool != null) {
			if(instance.musicEnabled) {
				// loop -1 repeats until stopped, at 0.1 volume and priority 2, above the effects.
				instance.playingStreamIds[LOOP] = instance.soundPool.play(
					instance.soundIds[LOOP],0.1f,0.1f,2,-1,1.0f
				);
			}
		}
	}

	/**
	 * Stops the default loop, even when music was disabled after it started.
	 */
	public static void stopLoop() {
		if(instance.soundPool != null) {
			// Stops the stream ID recorded by the last startLoop call.
			instance.soundPool.stop(instance.playingStreamIds[LOOP]);
		}
	}

	/**
	 * Turns effects off and on
	 * @param b Should effects (discrete sounds, NOT music) play?
	 */
	public static void setEffectsEnabled(boolean b) { instance.effectsEnabled = b; }

	/**
	 * Turns music off and on
	 * @param b Should music (continuous sounds, NOT one shots) play?
	 */
	public static void setMusicEnabled(boolean b) { instance.musicEnabled = b; }
}
