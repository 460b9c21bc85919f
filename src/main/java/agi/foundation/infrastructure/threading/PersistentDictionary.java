package agi.foundation.infrastructure.threading;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An immutable dictionary: each change returns a new dictionary and leaves this one as it was,
 * so it can be read from any thread without a lock.
 * @param <K> The type of the keys.
 * @param <V> The type of the values.
 */
public final class PersistentDictionary<K, V>
{
    private PersistentDictionary(Map<K, V> map)
    {
        m_map = map;
    }

    @SuppressWarnings("rawtypes")
    public static final PersistentDictionary Empty = new PersistentDictionary<Object, Object>(Collections.emptyMap());

    /**
     * Returns a dictionary that also maps the key to the value, replacing any value it had.
     */
    public PersistentDictionary<K, V> add(K key, V value)
    {
        HashMap<K, V> map = new HashMap<K, V>(m_map);
        map.put(key, value);
        return new PersistentDictionary<K, V>(Collections.unmodifiableMap(map));
    }

    /**
     * Returns a dictionary without the key; a missing key gives this dictionary.
     */
    public PersistentDictionary<K, V> remove(K key)
    {
        if (!m_map.containsKey(key))
        {
            return this;
        }
        HashMap<K, V> map = new HashMap<K, V>(m_map);
        map.remove(key);
        return new PersistentDictionary<K, V>(Collections.unmodifiableMap(map));
    }

    /**
     * Looks up a key; on a miss, value[0] is set to null and false is returned.
     */
    public boolean tryGetValue(K key, V[] value)
    {
        value[0] = m_map.get(key);
        return m_map.containsKey(key);
    }

    public Collection<V> getValues()
    {
        return m_map.values();
    }

    private final Map<K, V> m_map;
}
