/**
 * Report-form callback that acts only on code 3. It reads the reason index and message from an
 * Object array, then sends the report, declines the request and closes, in that order.
 */
class FriendRequestListener implements ValueCallback {

    private final FriendRequest2 request;

    FriendRequestListener(FriendRequest2 request) {
        this.request = request;
    }

    public void accept(Object source, int code, Object item) {
        if (code != 3) {
            return;
        }
        Integer indexObj = (Integer) ((Object[]) item)[0];
        String message = (String) ((Object[]) item)[1];
        FriendRequest2.sendResponseFrom(request, indexObj.intValue(), message);
        FriendRequest2.declineFrom(request);
        FriendRequest2.closeFrom(request);
    }
}
