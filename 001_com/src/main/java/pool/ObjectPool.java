/*
 * Reuses Poolable objects from a queue created with size 20: acquire polls or creates, and release
 * drops objects once 20 are held.
 */
package pool;

import java.util.Queue;

import util.QueueUtils;

abstract class ObjectPool<T extends Poolable> {
	private final Queue pool = QueueUtils.createQueue(20);

	abstract T create();

	T acquire() {
		T object = (T) this.pool.poll();
		if (object == null) {
			object = (T) create();
		}
		return object;
	}

	public void release(T paramT) {
		if (this.pool.size() < 20) {
			this.pool.offer(paramT);
		}
	}
}
