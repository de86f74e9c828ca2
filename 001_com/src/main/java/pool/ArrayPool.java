/*
 * Contract for reusing arrays by size and array class, with trimming and clearing.
 */
package pool;

public interface ArrayPool {
	void trimMemory(int level);

	void clearMemory();

	<T> T getExact(int size, Class<T> arrayClass);

	<T> T get(int size, Class<T> arrayClass);

	<T> void put(T array);
}
