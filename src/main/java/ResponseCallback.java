/**
 * Invoked after a response whose tag matches the expected one has filled the table.
 */
public interface ResponseCallback {
public void onResponseParsed();
}
