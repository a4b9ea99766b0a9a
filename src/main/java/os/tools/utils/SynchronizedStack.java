package os.tools.utils;

import java.util.LinkedList;

/**
 * Work queue shared between threads. The last pushed item is served first, and an item pushed
 * again moves to the top instead of being queued twice.
 */
public class SynchronizedStack {

	private final LinkedList<Object> items = new LinkedList<Object>();

	public synchronized void push(Object item) {
		items.remove(item);
		items.addFirst(item);
		notifyAll();
	}

	/**
	 * Blocks while the stack is empty. An interrupt ends the wait with InterruptedException.
	 */
	public synchronized Object pop() throws InterruptedException {
		while (items.isEmpty()) {
			wait();
		}
		return items.removeFirst();
	}
}
