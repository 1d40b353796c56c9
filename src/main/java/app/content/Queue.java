/*
 * A minimal first-in first-out queue over a LinkedList; dequeue returns null instead of throwing
 * when the queue is empty, and toString lists items from the head.
 */
package app.content;

import java.util.LinkedList;

public class Queue<T> {
    private final LinkedList<T> items = new LinkedList<>();

    public void enqueue(T e) {
        items.add(e);
    }

    public T dequeue() {
        return items.poll();
    }

    @Override
    public String toString() {
        return items.toString();
    }
}
