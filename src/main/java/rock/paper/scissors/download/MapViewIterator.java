/*
 * Walks an EntryMap's nodes from set.map.head by following next. It returns either the node itself
 * or just its key, depending on which constructor built it. remove deletes the last returned node
 * through the map's removeEntry and clears lastReturned. So calling remove before next, or twice
 * in a row, throws. The successor is read before the node is returned, so removing that node does
 * not lose the place in the walk.
 */
package rock.paper.scissors.download;

import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * Walks an EntryMap in insertion order, giving its entries or, for the key view, its keys.
 */
public final class MapViewIterator implements Iterator {
    public final MapViewSet set;
    public final boolean keys;
    public MapEntryNode next;
    public MapEntryNode lastReturned;

    public MapViewIterator(MapViewSet set) {
        this.set = set;
        this.keys = false;
        this.next = set.map.head;
    }

    public MapViewIterator(MapViewSet set, int ignored) {
        this.set = set;
        this.keys = true;
        this.next = set.map.head;
    }

    @Override
    public final boolean hasNext() {
        return next != null;
    }

    @Override
    public final Object next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        lastReturned = next;
        next = next.next;
        return keys ? lastReturned.key : lastReturned;
    }

    @Override
    public final void remove() {
        if (lastReturned == null) {
            throw new IllegalStateException();
        }
        set.map.removeEntry(lastReturned, true);
        lastReturned = null;
    }
}
