/**
 * Produces samples from a 32-entry table. nextSample adds step to phase, wraps phase into 0..511,
 * indexes the table with phase >> 4, and divides by max(1, 10 - volume). A disabled wave returns
 * 0.
 */
class SineWave {
	private static final int[] SINE_TABLE = { 0, 6, 12, 18, 23, 27, 30, 31, 32,
			31, 30, 27, 23, 18, 12, 6, 0, -6, -12, -18, -23, -27, -30, -31,
			-32, -31, -30, -27, -23, -18, -12, -6 };
	public byte volume;
	public byte step;
	public int phase;
	public boolean enabled;

	public SineWave() {
		volume = 1;
		step = 1;
		phase = 0;
		enabled = true;
	}

	public SineWave(int vol, int freq, boolean on) {
		volume = (byte) vol;
		step = (byte) freq;
		phase = 0;
		enabled = on;
	}

	public SineWave(int vol, int freq, boolean on, int startPhase) {
		volume = (byte) vol;
		step = (byte) freq;
		phase = startPhase;
		enabled = on;
	}

	public int nextSample() {
		if (enabled) {
			phase += step;
			if (phase >= 512)
				phase -= 512;
			else if (phase < 0)
				phase += 512;

			// Example: phase 128 gives index 8 (value 32). With volume 1 that is 32 / 9 = 3; with
			// volume 9 or more the sample is undivided.
			return SINE_TABLE[phase >> 4] / Math.max(1, 10 - volume);
		}
		return 0;
	}

}
