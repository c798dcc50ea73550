package rock.paper.scissors.download;

public final class TaskKey extends JsonElement {
    public final EntryMap key = new EntryMap();

    @Override
    public final boolean equals(Object object) {
        // Equality and hash come only from the entry map, which keeps them consistent.
        return object == this || object instanceof TaskKey && ((TaskKey) object).key.equals(key);
    }

    @Override
    public final int hashCode() {
        return key.hashCode();
    }
}
