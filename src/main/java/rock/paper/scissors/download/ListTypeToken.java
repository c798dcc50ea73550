package rock.paper.scissors.download;

import java.util.List;

public final class ListTypeToken extends TypeToken<List<String>> {
}
