/*
 * A minimal callback promise used by the dialog, chooser and permission actions. Handlers are
 * registered with the add methods and held in three lists. resolve or reject first claims the
 * one-time settled flag, then walks copies of the matching list and then the finish list. Handlers
 * added after settling are never called, so they must be in place before the promise can settle.
 */
package digital.layers.Portal.Async;

import java.util.ArrayList;
import java.util.List;

/**
 * Settles once: the first resolve or reject wins and later calls are ignored. Resolving calls the
 * resolve handlers, rejecting calls the reject handlers; either way the finish handlers run last.
 * Handlers run on the thread that settles the promise.
 */
public class Promise<T> {

    public interface ResolveHandler {
        void onResolve(Promise<?> promise, Object result);
    }

    public interface RejectHandler {
        void onReject(Promise<?> promise, Exception error);
    }

    /**
     * result is the resolved value and error the rejection; the other one is null.
     */
    public interface FinishHandler {
        void onFinish(Promise<?> promise, Object result, Exception error);
    }

    private final List<ResolveHandler> resolveHandlers = new ArrayList<>();
    private final List<RejectHandler> rejectHandlers = new ArrayList<>();
    private final List<FinishHandler> finishHandlers = new ArrayList<>();
    /**
     * Read and written only inside the synchronized settle(), so two threads racing to settle get
     * exactly one winner.
     */
    private boolean settled = false;

    /**
     * Returns the raw Promise type, so chained calls see Promise rather than the subclass.
     */
    public Promise addResolveHandler(ResolveHandler handler) {
        resolveHandlers.add(handler);
        return this;
    }

    public Promise addRejectHandler(RejectHandler handler) {
        rejectHandlers.add(handler);
        return this;
    }

    public Promise addFinishHandler(FinishHandler handler) {
        finishHandlers.add(handler);
        return this;
    }

    private synchronized boolean settle() {
        if (settled) {
            return false;
        }
        settled = true;
        return true;
    }

    public void resolve(T result) {
        if (!settle()) {
            return;
        }
        // Iterates a copy, so a handler may add further handlers without a
        // ConcurrentModificationException; handlers added that way are not called for this result.
        for (ResolveHandler handler : new ArrayList<>(resolveHandlers)) {
            handler.onResolve(this, result);
        }
        for (FinishHandler handler : new ArrayList<>(finishHandlers)) {
            handler.onFinish(this, result, null);
        }
    }

    public void reject(Exception error) {
        if (!settle()) {
            return;
        }
        for (RejectHandler handler : new ArrayList<>(rejectHandlers)) {
            handler.onReject(this, error);
        }
        for (FinishHandler handler : new ArrayList<>(finishHandlers)) {
            handler.onFinish(this, null, error);
        }
    }
}
