/*
 * Thread-safe int counter: every method locks the instance, so toString reads a consistent value.
 */
package telnovo.util;

public class SynchronizedCounter {
	private int count = 0;

	public synchronized void increment() {
		count++;
	}

	public synchronized void decrement() {
		count--;
	}

	@Override
	public synchronized String toString() {
		return String.valueOf(count);
	}
}
