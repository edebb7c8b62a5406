package quavedor.printer.util;

/**
 * The result of a task that FutureListener is told of when it is done.
 */
public interface Future<T> {
}
