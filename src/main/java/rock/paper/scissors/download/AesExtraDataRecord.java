/*
 * Holds AES extra-data fields as a BaseRecord; its constructor sets the record type and fixed
 * defaults that stay publicly mutable.
 */
package rock.paper.scissors.download;

public final class AesExtraDataRecord extends BaseRecord {
    public int vendorVersion;
    public int encryptionMode;
    public int strength;

    public AesExtraDataRecord() {
        this.type = ExtraDataType.AES_EXTRA_DATA_RECORD;
        this.vendorVersion = 2;
        this.encryptionMode = 3;
        this.strength = 2;
    }
}
