/*
 * JSON object node whose equality and hash code depend only on its member map, so two objects with
 * equal members compare equal.
 */
package rock.paper.scissors.download;

public final class JsonObject extends JsonElement {
    public final EntryMap members = new EntryMap();

    @Override
    public final boolean equals(Object object) {
        return object == this || object instanceof JsonObject && ((JsonObject) object).members.equals(members);
    }

    @Override
    public final int hashCode() {
        return members.hashCode();
    }
}
