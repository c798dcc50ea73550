/*
 * The single JSON null: one shared instance, where every JsonNull is equal to any other and all
 * share one hash code derived from the class.
 */
package rock.paper.scissors.download;

public final class JsonNull extends JsonElement {
    public static final JsonNull INSTANCE = new JsonNull();

    private JsonNull() {
    }

    @Override
    public final boolean equals(Object object) {
        return object instanceof JsonNull;
    }

    @Override
    public final int hashCode() {
        return JsonNull.class.hashCode();
    }
}
