package rock.paper.scissors.download;

/**
 * A node of a JSON tree: an object, an array, a primitive or null.
 */
public abstract class JsonElement {
}
