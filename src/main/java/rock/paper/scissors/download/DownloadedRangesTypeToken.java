/*
 * Carries the type HashMap<Integer, Long> for Gson, which erasure would otherwise lose.
 */
package rock.paper.scissors.download;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;

final class DownloadedRangesTypeToken extends TypeToken<HashMap<Integer, Long>> {
}
