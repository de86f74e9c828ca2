package pool;

/**
 * Contract for pooling arrays requested by a size and a class.
 */
public interface ArrayPool {
	void trimMemory(int paramInt);

	void clearMemory();

	<T> T getExact(int paramInt, Class<T> paramClass);

	<T> T get(int paramInt, Class<T> paramClass);

	<T> void put(T paramT);
}
