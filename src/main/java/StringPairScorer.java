/**
 * Compares two strings, returning an int.
 */
public interface StringPairScorer {
    int compareKeys(String left, String right);
}
