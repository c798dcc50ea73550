package rock.paper.scissors.download;

import java.util.AbstractMap;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

/**
 * A map that iterates in insertion order. Putting an existing key again keeps its place.
 */
public final class EntryMap extends AbstractMap {
    public final HashMap<Object, MapEntryNode> index = new HashMap<>();
    /* First and last node of the insertion order, linked through prev and next. */
    public MapEntryNode head;
    public MapEntryNode tail;
    public int size;

    /**
     * Returns the node for the key, appending a new one holding null if create is set and the key
     * is absent; otherwise null when absent.
     */
    public final MapEntryNode findEntry(Object key, boolean create) {
        MapEntryNode node = index.get(key);
        if (node == null && create) {
            node = new MapEntryNode(key);
            node.prev = tail;
            if (tail == null) {
                head = node;
            } else {
                tail.next = node;
            }
            tail = node;
            index.put(key, node);
            size++;
        }
        return node;
    }

    /**
     * Returns this map's node for the entry's key if it holds an equal value, else null.
     */
    public final MapEntryNode getEntry(Map.Entry entry) {
        MapEntryNode node = index.get(entry.getKey());
        return node != null && Objects.equals(node.value, entry.getValue()) ? node : null;
    }

    /**
     * Takes the node out of the map. With unlink set it also leaves the iteration order; without,
     * the caller must splice it out of the order list itself.
     */
    public final void removeEntry(MapEntryNode node, boolean unlink) {
        if (unlink) {
            if (node.prev == null) {
                head = node.next;
            } else {
                node.prev.next = node.next;
            }
            if (node.next == null) {
                tail = node.prev;
            } else {
                node.next.prev = node.prev;
            }
        }
        index.remove(node.key);
        size--;
    }

    @Override
    public final Object get(Object key) {
        MapEntryNode node = index.get(key);
        return node == null ? null : node.value;
    }

    @Override
    public final Object put(Object key, Object value) {
        MapEntryNode node = findEntry(key, true);
        Object old = node.value;
        node.value = value;
        return old;
    }

    @Override
    public final Object remove(Object key) {
        MapEntryNode node = index.get(key);
        if (node == null) {
            return null;
        }
        removeEntry(node, true);
        return node.value;
    }

    @Override
    public final boolean containsKey(Object key) {
        return index.containsKey(key);
    }

    @Override
    public final void clear() {
        index.clear();
        head = null;
        tail = null;
        size = 0;
    }

    @Override
    public final Set entrySet() {
        return new MapViewSet(this, 0);
    }

    @Override
    public final Set keySet() {
        return new MapViewSet(this, 1);
    }
}
