package rock.paper.scissors.download;

import java.util.HashMap;

/**
 * The subclass keeps HashMap<Integer, Boolean> in its generic superclass signature.
 */
class IntBooleanMapToken extends TypeToken<HashMap<Integer, Boolean>> { }
