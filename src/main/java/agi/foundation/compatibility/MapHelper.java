package agi.foundation.compatibility;

import java.util.Map;

/**
 * Dictionary operations on a map.
 */
public final class MapHelper
{
    private MapHelper()
    {
    }

    /**
     * Adds an entry; a key that is already present is rejected.
     */
    public static <K, V> void add(Map<K, V> map, K key, V value)
    {
        if (map.containsKey(key))
        {
            throw new ArgumentException("An item with the same key has already been added.", "key");
        }
        map.put(key, value);
    }

    /**
     * Looks up a key; on a miss, value[0] is set to null and false is returned.
     */
    public static <K, V> boolean tryGetValue(Map<K, V> map, K key, V[] value)
    {
        boolean found = map.containsKey(key);
        value[0] = found ? map.get(key) : null;
        return found;
    }
}
