/**
 * A limiter for how often a process can execute.
 */
public class FrameLimiter {

	/**
	 * The number of samples to use for processing.
	 */
	private static final int SAMPLE_SIZE = 10;

	/**
	 * The last nanosecond time that we polled.
	 */
	private long lastTime = 0;

	/**
	 * The target time for the next execution.
	 */
	private long targetTime = 0;

	/**
	 * The last time that a sample was taken.
	 */
	private long lastSample;

	/**
	 * The current position within the sample array.
	 */
	private int sampleIndex = 0;

	/**
	 * The number of samples that have been taken by the limiter.
	 */
	private int sampleCount = 1;

	/**
	 * The samples taken by the limiter.
	 */
	private long[] samples = new long[SAMPLE_SIZE];

	FrameLimiter() {
		lastSample = 0;
		lastTime = System.nanoTime();
		targetTime = System.nanoTime();
	}

	/**
	 * Calculates the average frame time based on the pre-existing samples.
	 */
	private long averageFrameTime() {
		long sampleTime = System.nanoTime();
		long time = (sampleTime - lastSample);
		lastSample = sampleTime;
		if (time > -5000000000L && time < 5000000000L) {
			samples[sampleIndex] = time;
			sampleIndex = (sampleIndex + 1) % SAMPLE_SIZE;
			if (sampleCount < SAMPLE_SIZE) {
				sampleCount++;
			}
		}
		long accumulator = 0;
		for (int n = 1; n <= sampleCount; n++) {
			accumulator += samples[(SAMPLE_SIZE - n + sampleIndex) % SAMPLE_SIZE];
		}
		return accumulator / sampleCount;
	}

	/**
	 * Sleeps and then works out how many frames have passed.
	 *
	 * @param sleepTime
	 *            The number of milliseconds to sleep first.
	 * @param frameTime
	 *            The length of one frame in milliseconds.
	 * @return The number of frames to process, at most 10.
	 */
	int throttle(int sleepTime, int frameTime) {
		Game.sleep(sleepTime);
		lastTime += averageFrameTime();
		int frames = targetTime < lastTime ? -1 : targetTime == lastTime ? 0 : 1;
		if (frames > 0) {
			Game.sleep((targetTime - lastTime) / 1000000L);
			lastSample += targetTime - lastTime;
			lastTime += targetTime - lastTime;
			targetTime += frameTime * 1000000L;
			frames = 1;
		} else {
			frames = 0;
			do {
				frames++;
				targetTime += frameTime * 1000000L;
			} while (frames < 10 && targetTime < lastTime);
			if (targetTime < lastTime) {
				targetTime = lastTime;
			}
		}
		return frames;
	}

}
