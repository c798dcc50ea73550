/*
 * The two kinds of record a BaseRecord can report through its type field.
 */
package rock.paper.scissors.download;

public enum ExtraDataType {
    LOCAL_FILE_HEADER,
    AES_EXTRA_DATA_RECORD
}
