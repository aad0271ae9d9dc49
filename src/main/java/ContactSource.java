/**
 * Read access to a list of contact string pairs, with a load flag, a timestamp and a refresh.
 */
public interface ContactSource {
    int getSize2();

    long getTimestamp();

    StringPair getEntry(int num);

    boolean isLoaded();
    void refresh2();
}
