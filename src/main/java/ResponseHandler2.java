/**
 * Routes a callback result: reason 1 hands the value to the receiver as bytes, reason 0 opens the
 * camera for the owner and receiver, and any other reason is ignored.
 */
final class ResponseHandler2 implements ValueCallback {

    private final ResponseListener receiver;
    private final ListScreen2 owner;

    ResponseHandler2(ResponseListener receiver, ListScreen2 owner) {
        this.receiver = receiver;
        this.owner = owner;
    }
    
    public void accept(Object del, int reason, Object value) {
        if (reason == 1)
            receiver.onData((byte[])value);
        else if (reason == 0) {
            AppServices.openCamera(owner, receiver);
        }
    }
}
