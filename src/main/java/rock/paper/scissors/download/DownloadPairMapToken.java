/*
 * Captures the generic Integer-to-DownloadPair<Long, Long> HashMap type for Gson lookups.
 */
package rock.paper.scissors.download;

import com.google.gson.reflect.TypeToken;
import com.single.mod.lib.ndownload.DownloadPair;

import java.util.HashMap;

class DownloadPairMapToken extends TypeToken<HashMap<Integer, DownloadPair<Long, Long>>> {
}
