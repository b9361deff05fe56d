package io.mend.core.util;

import java.util.AbstractMap;
import java.util.AbstractSet;
import java.util.Arrays;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Set;

/**
 * A map for the many small objects of a parsed JSON document: keys and values sit side by side in
 * one array and are found by a linear scan, which beats hashing in space and, for a handful of
 * entries, in time. Entries keep their insertion order; null keys and values are allowed.
 *
 * @param <K> key type
 * @param <V> value type
 */
public class TinyMap<K, V> extends AbstractMap<K, V> {
    /**
     * Shared by every empty map. The first put replaces it before anything is written, so it is
     * never modified.
     */
    private static final Object[] EMPTY = {};

    /** Key i at 2*i, its value at 2*i+1. */
    private Object[] keysAndValues = EMPTY;
    /**
     * Counts entries, not array slots; slots from 2*size onward are unused.
     */
    private int size;

    /**
     * A linear scan; Objects.equals also finds a null key.
     */
    private int indexOf(Object key) {
        for (int i = 0; i < size; ++i) {
            if (Objects.equals(key, keysAndValues[2 * i])) return i;
        }
        return -1;
    }

    @Override
    public int size() {
        return size;
    }

    @Override
    public boolean containsKey(Object key) {
        return indexOf(key) >= 0;
    }

    @SuppressWarnings("unchecked")
    @Override
    public V get(Object key) {
        int i = indexOf(key);
        return i < 0 ? null : (V) keysAndValues[2 * i + 1];
    }

    @SuppressWarnings("unchecked")
    @Override
    public V put(K key, V value) {
        int i = indexOf(key);
        // An existing key keeps its position in insertion order; only its value is replaced.
        if (i >= 0) {
            V old = (V) keysAndValues[2 * i + 1];
            keysAndValues[2 * i + 1] = value;
            return old;
        }
        // Grows only when every slot is used. The first put goes from 0 to 8 slots (four entries),
        // and later growth doubles, e.g. 8 to 16.
        if (2 * size == keysAndValues.length) {
            keysAndValues = Arrays.copyOf(keysAndValues, Math.max(8, 2 * keysAndValues.length));
        }
        keysAndValues[2 * size] = key;
        keysAndValues[2 * size + 1] = value;
        ++size;
        return null;
    }

    /**
     * AbstractMap builds remove, clear, containsValue and the views on this set, so the iterator's
     * remove is the only way entries leave the map.
     */
    @Override
    public Set<Entry<K, V>> entrySet() {
        return new AbstractSet<>() {
            @Override
            public int size() {
                return size;
            }

            @Override
            public Iterator<Entry<K, V>> iterator() {
                return new Iterator<>() {
                    private int next;
                    private int last = -1;

                    @Override
                    public boolean hasNext() {
                        return next < size;
                    }

                    @SuppressWarnings("unchecked")
                    @Override
                    public Entry<K, V> next() {
                        if (!hasNext()) throw new NoSuchElementException();
                        // last records the index of the returned entry so that remove can delete
                        // it.
                        final int valueIdx = 2 * (last = next++) + 1;
                        // Writes through to this map, as Map.Entry.setValue must.
                        return new SimpleEntry<>((K) keysAndValues[valueIdx - 1], (V) keysAndValues[valueIdx]) {
                            @Override
                            public V setValue(V value) {
                                keysAndValues[valueIdx] = value;
                                return super.setValue(value);
                            }
                        };
                    }

                    @Override
                    public void remove() {
                        if (last < 0) throw new IllegalStateException();
                        // Shifts the later pairs down two slots; e.g. with size 3 and last 1,
                        // slots 4-5 move to 2-3.
                        System.arraycopy(keysAndValues, 2 * last + 2, keysAndValues, 2 * last, 2 * (size - last - 1));
                        --size;
                        // Clears the freed tail pair so removed keys and values can be collected.
                        keysAndValues[2 * size] = keysAndValues[2 * size + 1] = null;
                        // Steps back because the entry that followed now sits at index last.
                        next = last;
                        // Reset so that a second remove without a call to next throws.
                        last = -1;
                    }
                };
            }
        };
    }
}
