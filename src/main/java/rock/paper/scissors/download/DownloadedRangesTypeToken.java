package rock.paper.scissors.download;

import java.util.HashMap;

final class DownloadedRangesTypeToken extends TypeToken<HashMap<Integer, Long>> {
}
