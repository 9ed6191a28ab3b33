/**
 * Data handed from one task to the next (a snapshot for its upload field).
 */
public final class Payload {

    public byte[] data;
}
