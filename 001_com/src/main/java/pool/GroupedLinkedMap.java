/*
 * Groups values under equal keys and keeps the groups in a circular doubly linked list with a
 * sentinel head, so the least recently requested group drains first. get moves a key's group to
 * the front and pops its newest value, and put appends to a group, placing new groups at the back.
 * removeLast walks from the back, returning the first value found and dropping empty groups on the
 * way. When an equal key is already mapped, the passed key is given to offer() because the map
 * keeps the first one.
 */
package pool;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

class GroupedLinkedMap<K extends Poolable, V> {
	private final LinkedEntry<K, V> head = new LinkedEntry<>();

	private final Map<K, LinkedEntry<K, V>> keyToEntry = new HashMap<>();

	/**
	 * Unlinks the entry from its neighbours; a new entry points at itself, so this is harmless for
	 * it.
	 */
	private static <K, V> void remove(LinkedEntry<K, V> paramLinkedEntry) {
		paramLinkedEntry.prev.next = paramLinkedEntry.next;
		paramLinkedEntry.next.prev = paramLinkedEntry.prev;
	}

	/**
	 * prev and next must be set first; this links those neighbours back to the entry.
	 */
	private static <K, V> void insert(LinkedEntry<K, V> paramLinkedEntry) {
		paramLinkedEntry.next.prev = paramLinkedEntry;
		paramLinkedEntry.prev.next = paramLinkedEntry;
	}

	private void makeHead(LinkedEntry<K, V> paramLinkedEntry) {
		remove(paramLinkedEntry);
		paramLinkedEntry.prev = this.head;
		paramLinkedEntry.next = this.head.next;
		insert(paramLinkedEntry);
	}

	private void makeTail(LinkedEntry<K, V> paramLinkedEntry) {
		remove(paramLinkedEntry);
		paramLinkedEntry.prev = this.head.prev;
		paramLinkedEntry.next = this.head;
		insert(paramLinkedEntry);
	}

	@Nullable
	public V get(K paramK) {
		LinkedEntry<K, V> linkedEntry = this.keyToEntry.get(paramK);
		if (linkedEntry == null) {
			// An unknown key still gets an empty group moved to the front, and null is returned.
			linkedEntry = new LinkedEntry<>((K) paramK);
			this.keyToEntry.put((K) paramK, linkedEntry);
		} else {
			paramK.offer();
		}
		makeHead(linkedEntry);
		return linkedEntry.pop();
	}

	public void put(K paramK, V paramV) {
		LinkedEntry<K, V> linkedEntry = this.keyToEntry.get(paramK);
		if (linkedEntry == null) {
			linkedEntry = new LinkedEntry<>((K) paramK);
			makeTail(linkedEntry);
			this.keyToEntry.put((K) paramK, linkedEntry);
		} else {
			paramK.offer();
		}
		linkedEntry.add((V) paramV);
	}

	@Nullable
	public V removeLast() {
		// Groups that yield no value are unlinked, unmapped and have their key offered.
		for (LinkedEntry<K, V> linkedEntry = this.head.prev; !linkedEntry.equals(this.head); linkedEntry = linkedEntry.prev) {
			V v = linkedEntry.pop();
			if (v != null) {
				return v;
			}
			remove(linkedEntry);
			this.keyToEntry.remove(linkedEntry.key);
			((Poolable) linkedEntry.key).offer();
		}
		return null;
	}

	@Override
	public String toString() {
		StringBuilder stringBuilder = new StringBuilder("GroupedLinkedMap( ");
		boolean bool = false;
		for (LinkedEntry<K, V> linkedEntry = this.head.next; !linkedEntry.equals(this.head);
			 linkedEntry = linkedEntry.next) {
			bool = true;
			stringBuilder.append('{');
			stringBuilder.append(linkedEntry.key);
			stringBuilder.append(':');
			stringBuilder.append(linkedEntry.size());
			stringBuilder.append("}, ");
		}
		if (bool) {
			// Drops the trailing ", " after the last group.
			stringBuilder.delete(stringBuilder.length() - 2, stringBuilder.length());
		}
		stringBuilder.append(" )");
		return stringBuilder.toString();
	}

	private static class LinkedEntry<K, V> {
		LinkedEntry prev = this;

		LinkedEntry next = this;

		private List<V> values;

		final Object key;

		LinkedEntry() {
			this(null);
		}

		LinkedEntry(K param1K) {
			this.key = param1K;
		}

		public void add(V param1V) {
			if (this.values == null) {
				this.values = new ArrayList<V>();
			}
			this.values.add(param1V);
		}

		@Nullable
		public V pop() {
			int i = size();
			// Values in a group come out last in, first out.
			return (i > 0) ? this.values.remove(i - 1) : null;
		}

		public int size() {
			return (this.values != null) ? this.values.size() : 0;
		}
	}
}
