package quavedor.printer.util;

/**
 * The listener interface for receiving future events.
 */
public interface FutureListener<T> {

    /**
     * On future done.
     */
    void onFutureDone(Future<T> future);

}
