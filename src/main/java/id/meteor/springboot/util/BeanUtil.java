/*
 * Small helpers for the library's beans. stopThread interrupts a thread and waits until it has
 * ended; the interrupt is repeated in case the thread swallowed it.
 */
package id.meteor.springboot.util;

public class BeanUtil {
	private BeanUtil() {
	}

	public static void stopThread(Thread thread) {
		if (thread == null || thread == Thread.currentThread()) return;
		while (thread.isAlive()) {
			thread.interrupt();
			try {
				thread.join(100);
			} catch (InterruptedException e) {
				// The waiting thread was interrupted itself: keep its flag and stop waiting.
				Thread.currentThread().interrupt();
				return;
			}
		}
	}
}
