package rock.paper.scissors.download;

import com.single.mod.kernel.gson.Gson;
import com.single.mod.kernel.gson.TypeAdapter;

public interface TypeAdapterFactory {
  /**
   * Uses raw TypeAdapter and TypeToken, so there is no compile-time type checking.
   */
  TypeAdapter create(Gson gson, TypeToken type);
}
