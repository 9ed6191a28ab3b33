import java.security.MessageDigest;

/**
 * SHA-256 over the reply's records; finish writes the digest and starts over.
 */
public final class Digest {

    private MessageDigest digest;

    public Digest() {
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (Exception e) {
            throw new RuntimeException(e.toString());
        }
    }

    public void update(byte[] b, int off, int len) {
        digest.update(b, off, len);
    }

    public void finish(byte[] out, int off) {
        System.arraycopy(digest.digest(), 0, out, off, 32);
    }
}
