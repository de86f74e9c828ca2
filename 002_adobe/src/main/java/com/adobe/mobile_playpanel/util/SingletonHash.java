/*
 * All instances and the static getInstance share one static HashMap. get, put and containsKey
 * called on any instance forward to that map, while other inherited methods act on the instance's
 * own, separate map.
 */
package com.adobe.mobile_playpanel.util;

import java.util.HashMap;

/**
 * Singleton Class for HashMap<String, Integer>.
 * 
 */
public class SingletonHash extends HashMap<String, Integer> {

	private static final long serialVersionUID = 1L;

	private static HashMap<String, Integer> hashMap = new HashMap<String, Integer>();

	public static HashMap<String, Integer> getInstance() {
		return hashMap;
	}

	@Override
	public Integer get(Object k) {
		return hashMap.get(k);
	}

	@Override
	public Integer put(String k, Integer v) {
		return hashMap.put(k, v);
	}

	@Override
	public boolean containsKey(Object k) {
		return hashMap.containsKey(k);
	}

}
