/*
 * Captures List<String> as a Gson TypeToken so the element type survives erasure.
 */
package rock.paper.scissors.download;

import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class ListTypeToken extends TypeToken<List<String>> {
}
