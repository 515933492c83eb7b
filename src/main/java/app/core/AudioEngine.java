/*
 * Holds a sound pool and a single player slot. setVolume clamps the level and pushes it to that
 * slot, and stopAll rewinds it. The shared engine is kept in Game.context.board, which getInstance
 * fills with a new engine when it is empty.
 */
package app.core;

public final class AudioEngine {
	public SoundPool 			pool;
	public ObjectSlot[] 		players 	= null;
	public short volume		= (short) 255;

	public boolean muted;

	public short				volumeCopy	= volume;

	public static AudioEngine getInstance() {
		if (Game.context.board == null) {
			Game.context.board = new AudioEngine();
		}
		return Game.context.board;
	}
	
	/**
	 * The constructor registers itself in Game.context.board, so getInstance returns the newest
	 * engine.
	 */
	public AudioEngine() {
		pool		= new SoundPool();
		Game.context.board	= this;
		players		= ObjectSlot.createSlots(1);
	}
	
	public final void stopAll() {
		synchronized (getInstance()) {
			for (int i = 0; i <= 0; i++) {
				ObjectSlot slot = players[i];
				slot.wrapper.rewind();
			}
		}
	}
	
	public final void setVolume(short volume) {
		// The level is clamped to 0..255, so 300 becomes 255 and -5 becomes 0; volumeCopy then
		// mirrors the clamped value.
		if (volume > 255) volume = (short) 255;
		if (volume < 0)   volume = (short) 0;
		this.volume = volume;

		volumeCopy  = this.volume;
		for (int i = 0; i <= 0; i++) {
			ObjectSlot slot = players[i];
			// This runs after both volume fields are stored, and only slot 0 is visited.
			slot.wrapper.applyVolume();
		}
	}
}
