package unnamed;

/**
 * Growable list of objects. size is a public field, kept current by every change; null entries
 * are stored like any other, so indexes stay aligned.
 */
public final class ObjectList
{
    public int size = 0;
    private Object[] items = new Object[8];

    public void add(Object o)
    {
        // The array doubles when full: 8, 16, 32 and so on.
        if (size == items.length)
        {
            Object[] grown = new Object[size << 1];
            System.arraycopy(items, 0, grown, 0, size);
            items = grown;
        }
        items[size++] = o;
    }

    public Object get(int index)
    {
        // No check against size is made. Slots at or past size hold null, and an index past the
        // array throws.
        return items[index];
    }

    public Object first()
    {
        return size > 0 ? items[0] : null;
    }

    public boolean contains(Object o)
    {
        return indexOf(o) >= 0;
    }

    /** Removes the first entry that is this object; returns whether one was found. */
    public boolean remove(Object o)
    {
        int index = indexOf(o);
        if (index < 0)
            return false;
        remove(index);
        return true;
    }

    /** Removes the entry at this index and closes the gap. */
    public void remove(int index)
    {
        // The entries after index move down one place. The freed last slot is then set to null so
        // it keeps no reference.
        System.arraycopy(items, index + 1, items, index, size - index - 1);
        items[--size] = null;
    }

    public void clear()
    {
        // Every used slot is cleared so no references are kept; the array keeps its grown length.
        for (int i = 0; i < size; ++i)
            items[i] = null;
        size = 0;
    }

    private int indexOf(Object o)
    {
        // Entries are compared by identity, not equals. A null argument finds the first null
        // entry.
        for (int i = 0; i < size; ++i)
            if (items[i] == o)
                return i;
        return -1;
    }
}
