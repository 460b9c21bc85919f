package agi.foundation.compatibility;

import java.util.ArrayDeque;

/**
 * A last-in, first-out collection.
 * @param <T> The type of the items.
 */
public class Stack<T> extends ArrayDeque<T>
{
    private static final long serialVersionUID = 1L;

    public Stack()
    {
    }

    public Stack(int capacity)
    {
        super(capacity);
    }
}
