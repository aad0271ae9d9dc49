/**
 * Callback pair for a request: onResponse receives the split response fields with the caller's
 * user data, and onError receives only the user data.
 */
public interface ResponseHandler {

    public void onResponse(Object userData, String[] response);

    public void onError(Object userData);

}
