/*
 * Maps non-empty String keys to values in two parallel arrays, and every public operation takes
 * one lock before reaching its private helper. While fewer than 63 keys are held, lookups scan
 * every key and new keys are appended in insertion order. A put of a non-null value while 63 or
 * more keys are held switches the map permanently to hashed mode. In that mode keys are regrouped
 * into contiguous runs per hash, and an int array of run boundaries is binary-searched to find a
 * run. Putting null removes a present key, and size, valueAt and getInteger expose the array
 * order.
 */
package com.htc.apputil2;

public class ArrayMap
{
    public ArrayMap()
    {
        initStorage();
    }

    public Object get(String key)
    {
        return lookupValue(key);
    }

    /**
     * Answers the key's position in the storage arrays, which valueAt accepts, or null when
     * absent; it does not return the stored value.
     */
    public Integer getInteger(String key)
    {
        return lookupInteger(key);
    }

    public void put(String key, Object value)
    {
        putInternal(key, value);
    }

    public int size()
    {
        return sizeInternal();
    }

    /**
     * Index order is insertion order in linear mode; in hashed mode entries are grouped by
     * ascending hash, then by insertion within a hash. An out-of-range or negative index yields
     * null.
     */
    public Object valueAt(int index)
    {
        return valueAtInternal(index);
    }

    private void initStorage()
    {
        lock = new Object();
        // Null marks linear mode; it is assigned a non-null array only on the switch and never
        // reset, so the map never returns to linear mode.
        hashIndex = null;
        // With length hashing, keys of equal length share one run, so a hashed lookup scans only
        // keys of that length.
        useLengthHash = true;
        // The switch condition is size + 1 >= linearLimit, so it triggers when 63 keys are already
        // held.
        linearLimit = 64;
    }

    // index of key within [min, max), or max when absent
    private int findKey(String key, int min, int max)
    {
        int i = min;
        // With no key array the range counts as empty and max comes back, so callers read any
        // result equal to max as not found.
        if (keys != null)
        {
            while (i < max)
            {
                if (keys[i].equals(key))
                {
                    break;
                }
                ++i;
            }
            max = i;
        }
        return max;
    }

    /**
     * Rebuilds both arrays one slot longer with the new pair placed right after position, so -1
     * prepends and length - 1 appends; e.g. [a,b,c] with insertAt(1, x) copies a,b as head, writes
     * x at 2 and shifts c to 3, giving [a,b,x,c].
     */
    private void insertAt(int position, String key, Object value)
    {
        int N;
        if (keys != null)
        {
            modFlags |= 4;
            N = keys.length;
        }
        else
        {
            N = 0;
        }
        String[] nk = new String[N + 1];
        Object[] nv = new Object[N + 1];
        int K = position + 1;
        if (N > 0 && position >= 0)
        {
            modFlags |= 2;
            // copy head
            System.arraycopy(keys, 0, nk, 0, K);
            System.arraycopy(values, 0, nv, 0, K);
            // N now counts the rear entries still to copy after the new slot.
            N -= K;
        }
        // fill middle
        nk[K] = key;
        nv[K] = value;
        if (N > 0)
        {
            modFlags |= 1;
            // copy rear
            System.arraycopy(keys, K, nk, K + 1, N);
            System.arraycopy(values, K, nv, K + 1, N);
        }

        keys = nk;
        values = nv;
    }

    /**
     * A non-null value overwrites in place; null deletes the slot by copying the head before
     * position and the rear after it into arrays one shorter, e.g. removing index 1 from [a,b,c]
     * gives [a,c]. Returns true for an overwrite and for any removal from non-empty arrays.
     */
    private boolean setOrRemove(int position, Object value)
    {
        boolean ret;
        if (value != null)
        {
            values[position] = value;
            ret = true;
        }
        else
        {
            modFlags |= 8;
            int N = keys.length;
            ret = N > 0;
            String[] nk = null;
            Object[] nv = null;
            // Removing the only entry leaves nk and nv null, so keys and values become null rather
            // than empty arrays.
            if (N > 1)
            {
                modFlags |= 4;
                N--;
                nk = new String[N];
                nv = new Object[N];
                int K = position; // till here
                int A0 = 0;
                if (K > A0)
                {
                    modFlags |= 2;
                    System.arraycopy(keys, A0, nk, 0, K - A0);
                    System.arraycopy(values, A0, nv, 0, K - A0);
                    // N becomes the count of entries after position.
                    N -= K;
                }
                int A1 = position + 1; // from here
                if (N > A0)
                {
                    modFlags |= 1;
                    System.arraycopy(keys, A1, nk, K, N);
                    System.arraycopy(values, A1, nv, K, N);
                }
            }
            keys = nk;
            values = nv;
        }
        return ret;
    }

    private void putInternal(String key, Object value)
    {
        // Null or empty keys are ignored without error; lookups likewise return null for them.
        if (key == null || key.length() <= 0)
        {
            return;
        }
        synchronized (lock)
        {
            // Each branch ORs in a bit, so after a put modFlags records the path that put took.
            modFlags = 0;
            if (hashIndex == null)
            {
                modFlags |= 0x4000;
                int size;
                if (keys != null)
                {
                    modFlags |= 0x2000;
                    size = keys.length;
                }
                else
                {
                    size = 0;
                }
                // e.g. with 63 keys held, size + 1 = 64 reaches linearLimit and the switch happens
                // even if the key already exists.
                if (value != null && size + 1 >= linearLimit)
                {
                    // A one-slot index holding 0 describes an empty hashed map; the old pairs are
                    // then re-added one by one through putHashed, which regroups them by hash.
                    hashIndex = new int[1];
                    // re-init storage
                    String[] nk = keys;
                    Object[] nv = values;
                    keys = null;
                    values = null;
                    // re-size
                    int i = 0;
                    while (i < size)
                    {
                        putHashed(nk[i], nv[i]);
                        ++i;
                    }
                    modFlags |= 0x1000;
                    putHashed(key, value);
                }
                else
                {
                    int index = findKey(key, 0, size);
                    if (index < size)
                    {
                        // Present key: null removes it, any other value replaces the old one.
                        setOrRemove(index, value);
                    }
                    else
                    {
                        // Absent key: position size - 1 places the pair after the last entry.
                        insertAt(size - 1, key, value);
                    }
                }
            }
            else
            {
                modFlags |= 0x8000;
                putHashed(key, value);
            }
        }
    }

    /**
     * With useLengthHash set the hash is the key length, e.g. "ab" hashes to 2; String.hashCode is
     * used only if the flag is false.
     */
    private int hashOf(String key)
    {
        return useLengthHash ? key.length() : key.hashCode();
    }

    /**
     * hashIndex alternates boundaries and hashes: even slots hold a run's start offset in keys,
     * odd slots the run's hash in ascending order, and the last slot the total count, e.g.
     * [0,2,1,3,2] for keys ab and xyz. The search visits odd slots only; a match returns that odd
     * index, otherwise the even slot between the last smaller and first larger hash, where a new
     * run must go.
     */
    private int findIndex(int hash)
    {
        int lo = 0x01;
        int hi = hashIndex.length - 2;
        int high = 1;
        int idx = 0;
        while (hi >= lo)
        {
            // binary search
            int mid = ((lo + hi - 2) >>> 1) | 1; // always odd number
            int H = hashIndex[mid];
            if (H == hash)
            {
                idx = mid;
                // make loop break
                hi = lo - 2;
                high = 0;
            }
            else if (H < hash)
            {
                // just above mid
                lo = mid + 2;
            }
            else
            {
                // just under mid
                hi = mid - 2;
            }
        }
        // On a miss hi ends two below lo, so (hi + lo) >>> 1 equals lo - 1, an even slot; e.g. the
        // empty index [0] gives lo 1, hi -1 and slot 0.
        if (high != 0)
        {
            // not found, but narrow it
            // with neighborhood middle
            idx = (hi + lo) >>> 1;
        }

        return idx;
    }

    /**
     * Updates keys and values, then shifts boundaries: changed is +1 after an insertion, -1 after
     * a removal and 0 when nothing moved, and each even slot from begin onward is adjusted by it.
     */
    private void putHashed(String key, Object value)
    {
        int changed = 1;
        int begin = 0;
        int hash = hashOf(key);
        int hashIdx = findIndex(hash);
        if ((hashIdx & 0X01) != 0)
        {
            modFlags |= 0x200;
            // exists
            int from = hashIndex[hashIdx - 1];
            int to = hashIndex[hashIdx + 1];
            int keyId = findKey(key, from, to);
            if (keyId < to)
            {
                // modify existing
                modFlags |= 0x80;
                // A removal can leave an empty run whose start equals its end; its hash stays in
                // the index.
                if (setOrRemove(keyId, value) && value == null)
                {
                    // removed
                    modFlags |= 0x40;
                    changed = -1;
                    begin = hashIdx + 1;
                }
                else
                {
                    changed = 0;
                }
            }
            else
            {
                if (value != null)
                {
                    // tail append
                    modFlags |= 0x100;
                    // Appends at index to, the end of the run, so that boundary and all later ones
                    // move up by one.
                    insertAt(to - 1, key, value);
                    begin = hashIdx + 1;
                }
                else
                {
                    changed = 0;
                }
            }
        }
        else
        {
            if (value != null)
            {
                modFlags |= 0x800;
                // must add one
                int idx = hashIndex[hashIdx];
                insertAt(idx - 1, key, value);
                // must change from here
                begin = hashIdx + 2;
                // expand and insert
                int[] nextHashIndex = new int[hashIndex.length + 2];
                System.arraycopy(hashIndex, 0, nextHashIndex, 0, hashIdx + 1);
                nextHashIndex[hashIdx + 1] = hash;
                nextHashIndex[hashIdx + 2] = idx;
                System.arraycopy(hashIndex, hashIdx + 1, nextHashIndex, hashIdx + 3, hashIndex.length - hashIdx - 1);
                hashIndex = nextHashIndex;
            }
            else
            {
                changed = 0;
            }

        }
        if (changed != 0)
        {
            modFlags |= 0x20;
            // Only even boundary slots are shifted, including the final total count; hashes in odd
            // slots stay untouched.
            for (int i = begin; i < hashIndex.length; i += 2)
            {
                modFlags |= 0x10;
                hashIndex[i] += changed; // move forward
            }
        }
    }

    private Object lookupValue(String key)
    {
        Object value = null;
        if (key != null && key.length() > 0)
        {
            synchronized (lock)
            {
                int A0 = 0;
                int A1;
                if (hashIndex == null)
                {
                    A1 = keys != null ? keys.length : 0;
                }
                else
                {
                    // In hashed mode only the run for the key's hash is scanned.
                    int hashIdx = findIndex(hashOf(key));
                    if ((hashIdx & 0x01) != 0)
                    {
                        A0 = hashIndex[hashIdx - 1];
                        A1 = hashIndex[hashIdx + 1];
                    }
                    else
                    {
                        A1 = 0;
                    }
                }
                // A1 of 0 covers an empty linear map and a hash with no run; a run emptied by
                // removals has A0 equal to A1, so findKey returns A1 and null results.
                if (A1 > 0)
                {
                    int keyId = findKey(key, A0, A1);
                    if (keyId < A1)
                    {
                        value = values[keyId];
                    }
                }
            }
        }
        return value;
    }

    private Integer lookupInteger(String key)
    {
        Integer value = null;
        if (key != null && key.length() > 0)
        {
            synchronized (lock)
            {
                int A0 = 0;
                int A1;
                if (hashIndex == null)
                {
                    A1 = keys != null ? keys.length : 0;
                }
                else
                {
                    int hashIdx = findIndex(hashOf(key));
                    if ((hashIdx & 0x01) != 0)
                    {
                        A0 = hashIndex[hashIdx - 1];
                        A1 = hashIndex[hashIdx + 1];
                    }
                    else
                    {
                        A1 = 0;
                    }
                }
                if (A1 > 0)
                {
                    int keyId = findKey(key, A0, A1);
                    if (keyId < A1)
                    {
                        // Same search as lookupValue, but the boxed array index is returned
                        // instead of the value.
                        value = keyId;
                    }
                }
            }
        }
        return value;
    }

    private int sizeInternal()
    {
        synchronized (lock)
        {
            // The key array length counts stored pairs in both modes.
            return keys != null ? keys.length : 0;
        }
    }

    private Object valueAtInternal(int index)
    {
        Object value = null;
        if (index >= 0)
        {
            synchronized (lock)
            {
                if (values != null && index < values.length)
                {
                    value = values[index];
                }
            }
        }
        return value;
    }

    /**
     * Bit set of the branches taken by the most recent put.
     */
    private long modFlags;

    /**
     * Monitor guarding keys, values and hashIndex; each public operation synchronizes on it.
     */
    private Object lock;
    private int linearLimit;
    private int[] hashIndex;
    private boolean useLengthHash;
    private String[] keys;
    private Object[] values;
}
