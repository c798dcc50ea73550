/*
 * Gson type token capturing the generic type HashMap<Integer, Boolean> for deserialization.
 */
package rock.paper.scissors.download;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

class IntBooleanMapToken extends TypeToken<HashMap<Integer, Boolean>> { }
