/*
 * A LIFO stack over a LinkedList whose head is the top; built from an ordered list, it pops items
 * in that list's order.
 */
package unnamed;

import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

class LinkedStack<T> {

    private LinkedList<T> items = new LinkedList<>();

    LinkedStack(List<T> initList) {
        // Reverses the caller's list in place, then pushes each item, so the original first
        // element ends on top: [CFG, EOF] pops CFG, then EOF.
        Collections.reverse(initList);

        for(T item : initList) this.items.push(item);
    }

    public void push(T value) {
        items.addFirst(value);
    }

    public T pop() {
        return items.removeFirst();
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public void clear() {
        items.clear();
    }
}
