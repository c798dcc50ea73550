/*
 * Is a key-value node that also forms a doubly linked list through prev and next, in insertion
 * order. Only the value can change after construction. equals accepts any Map.Entry and compares
 * key and value with null-safe equality, and hashCode XORs the two hashes. This follows the
 * Map.Entry contract, so a node can equal an entry of another map.
 */
package rock.paper.scissors.download;

import java.util.Map;
import java.util.Objects;

/**
 * An entry of an EntryMap, linked to its neighbours in insertion order.
 */
public final class MapEntryNode implements Map.Entry {
    public final Object key;
    public Object value;
    public MapEntryNode prev;
    public MapEntryNode next;

    public MapEntryNode(Object key) {
        this.key = key;
    }

    @Override
    public final Object getKey() {
        return key;
    }

    @Override
    public final Object getValue() {
        return value;
    }

    @Override
    public final Object setValue(Object value) {
        Object old = this.value;
        this.value = value;
        return old;
    }

    @Override
    public final boolean equals(Object object) {
        if (!(object instanceof Map.Entry)) {
            return false;
        }
        Map.Entry other = (Map.Entry) object;
        return Objects.equals(key, other.getKey()) && Objects.equals(value, other.getValue());
    }

    @Override
    public final int hashCode() {
        return Objects.hashCode(key) ^ Objects.hashCode(value);
    }
}
