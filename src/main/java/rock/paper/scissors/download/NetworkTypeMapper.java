package rock.paper.scissors.download;

/**
 * Error code to error type. Type 2 is "resource check failed": 2 not found, 7 file gone and
 * 15 forbidden; every other code is type 1.
 */
public final class NetworkTypeMapper {
    private static final int[] TYPES = {1, 1, 2, 1, 1, 1, 1, 2, 1, 1, 1, 1, 1, 1, 1, 2};

    private NetworkTypeMapper() {
    }

    public static int[] errorTypes() {
        return TYPES.clone();
    }
}
