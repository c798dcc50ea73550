/*
 * Contract for producing a Gson TypeAdapter for a given type token.
 */
package rock.paper.scissors.download;

import com.google.gson.Gson;
import com.google.gson.TypeAdapter;
import com.google.gson.reflect.TypeToken;

public interface TypeAdapterFactory {
  TypeAdapter create(Gson gson, TypeToken type);
}
