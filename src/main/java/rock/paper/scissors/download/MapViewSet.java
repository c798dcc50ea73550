/*
 * Set view over an EntryMap whose behaviour depends on kind. Kind 0 treats elements as Map.Entry
 * objects found with getEntry, and any other kind treats them as keys. Removals and clear go
 * straight to the backing map, and size and clear behave the same for every kind.
 */
package rock.paper.scissors.download;

import java.util.AbstractSet;
import java.util.Iterator;
import java.util.Map;

public final class MapViewSet extends AbstractSet {
    public final int kind;
    public final EntryMap map;

    public MapViewSet(EntryMap map, int kind) {
        this.kind = kind;
        this.map = map;
    }

    @Override
    public final void clear() {
        switch (this.kind) {
            case 0:
                map.clear();
                return;
            default:
                map.clear();
                return;
        }
    }

    @Override
    public final boolean contains(Object o) {
        switch (this.kind) {
            case 0:
                // Objects that are not a Map.Entry are never contained in the entry view, even if
                // the map holds them as keys.
                return o instanceof Map.Entry && this.map.getEntry((Map.Entry) o) != null;
            default:
                return this.map.containsKey(o);
        }
    }

    @Override
    public final Iterator iterator() {
        switch (this.kind) {
            case 0:
                return new MapViewIterator(this);
            default:
                return new MapViewIterator(this, 0);
        }
    }

    @Override
    public final boolean remove(Object o) {
        switch (this.kind) {
            case 0:
                if (!(o instanceof Map.Entry)) {
                    return false;
                }
                // The entry must match one the map actually holds; a look-alike entry that is not
                // found leaves the map unchanged and returns false.
                MapEntryNode entry = map.getEntry((Map.Entry) o);
                if (entry == null) {
                    return false;
                }
                this.map.removeEntry(entry, true);
                return true;
            default:
                // Key removal: a null key is never removed, and a key of the wrong type returns
                // false instead of letting the ClassCastException escape.
                MapEntryNode removed;
                if (o != null) {
                    try {
                        removed = map.findEntry(o, false);
                    } catch (ClassCastException e) {
                        removed = null;
                    }
                } else {
                    removed = null;
                }
                if (removed != null) {
                    this.map.removeEntry(removed, true);
                }
                return removed != null;
        }
    }

    @Override
    public final int size() {
        switch (this.kind) {
            case 0:
                return this.map.size;
            default:
                return this.map.size;
        }
    }
}
