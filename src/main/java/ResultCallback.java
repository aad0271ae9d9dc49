/**
 * Callback that receives a BoundedOrderedMap result together with one extra object.
 */
public interface ResultCallback {
    void onResult(BoundedOrderedMap boundedOrderedMap, Object obj);
}
