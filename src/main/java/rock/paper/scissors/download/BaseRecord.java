package rock.paper.scissors.download;

/**
 * A record that reports what kind of record it is through type.
 */
public abstract class BaseRecord {
    public ExtraDataType type;

    public BaseRecord() {
    }

    public BaseRecord(ExtraDataType type) {
        this.type = type;
    }
}
