package telnovo.util;

public class Tools {
	private static volatile boolean shutingDown = false;

	static {
		Runtime.getRuntime().addShutdownHook(new Thread(() -> shutingDown = true));
	}

	/** Runnable que guarda o objeto passado ao runOnce */
	public static abstract class MyRunnable implements Runnable {
		protected Object obj;
	}

	/** roda uma vez, em thread daemon própria, depois de delayMs */
	public static void runOnce(MyRunnable r, Object obj, long delayMs) {
		r.obj = obj;
		Thread t = new Thread(() -> {
			try {
				Thread.sleep(delayMs);
			} catch (InterruptedException e) {
				return;
			}
			r.run();
		});
		t.setDaemon(true);
		t.start();
	}

	/** true quando a JVM está terminando */
	public static boolean shutingDown() {
		return shutingDown;
	}

	public static void sleepSeconds(int s) {
		try {
			Thread.sleep(s * 1000L);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	public static String getThreadName() {
		return Thread.currentThread().getName();
	}
}
