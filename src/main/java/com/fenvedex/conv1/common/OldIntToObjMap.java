package com.fenvedex.conv1.common;

import java.util.HashMap;

/**
 * Map from int keys to objects.
 */
public final class OldIntToObjMap
{
	HashMap<Integer, Object> m_map;

	public OldIntToObjMap(int capacity, float loadFactor)
	{
		m_map = new HashMap<Integer, Object>(capacity, loadFactor);
	}

	public void put(int key, Object value)
	{
		m_map.put(key, value);
	}

	/**
	 * Returns null when the key is not in the map.
	 */
	public Object get(int key)
	{
		return m_map.get(key);
	}
}
