package com.dorrolia.rlp;

import java.lang.ref.PhantomReference;
import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.apache.log4j.Logger;

/**
 * Task: track contexts, warn about leaks.
 * <p>
 * We keep a record for each Context. We hold it through a PhantomReference,
 * which really just serves as a tracker. With the tracking information
 * here, we can convert the context to a handle for closing.
 * <p>
 * A handle is only destroyed if it is still in the queue of outstanding
 * handles, so explicit deletion, reference queue cleanup and shutdown
 * don't destroy the same handle twice.
 */
class PhantomReferenceContextTracker implements ContextTracker {
    private static final Logger LOG = Logger.getLogger(PhantomReferenceContextTracker.class);
    private ReferenceQueue<ContextImplementation> contextPhantomQueue;
    private volatile long cleanupCounter;
    private RLPEnvironment environment;
    private ContextCleanupThread cleanupThread;
    private Map<Reference<? extends ContextImplementation>, Long> contextCleanupData;
    private Queue<Long> outstandingContextHandles;


    /**
     * Daemon thread so it never keeps the JVM alive; it blocks on the reference queue until
     * interrupted.
     */
    private class ContextCleanupThread extends Thread {

        ContextCleanupThread() {
            super(String.format("RLP Context Cleanup %s", environment));
            setDaemon(true);
        }

        @Override
        public void run() {
            try {
                while (true) {
                    Reference<? extends ContextImplementation> deadRef = contextPhantomQueue.remove();
                    // Not atomic; a single thread writes it and volatile lets readers see the
                    // latest value.
                    cleanupCounter += 1;
                    cleanupContext(deadRef, true);
                }
            } catch (InterruptedException e) { // NOPMD
                LOG.debug(String.format("Exiting cleanup thread for %s", environment));
            } catch (Exception e) {
                LOG.error(String.format("Context Cleanup Thread %s", environment), e);
            }
        }
    }

    @Override
    public void initialize(RLPEnvironment environment) {
        this.environment = environment;
        this.outstandingContextHandles = new ConcurrentLinkedQueue<Long>();
        this.contextCleanupData = Collections.synchronizedMap(new HashMap<Reference<? extends ContextImplementation>, Long>());
        this.contextPhantomQueue = new ReferenceQueue<ContextImplementation>();
        cleanupThread = new ContextCleanupThread();
        LOG.debug(String.format("Starting cleanup thread for %s", this));
        cleanupThread.start();
    }

    public void shutdown(boolean logOutstandingContext) {
        // Copies the keys because cleanupContext removes entries from the map while the loop runs.
        List<Reference<? extends ContextImplementation>> toCheck = new ArrayList<>();
        // this is cloning. Need that.
        toCheck.addAll(contextCleanupData.keySet());
        for (Reference<? extends ContextImplementation> ref : toCheck) {
            cleanupContext(ref, logOutstandingContext);
        }
        try {
            // Interrupting makes the blocking remove() throw InterruptedException, which ends the
            // thread's loop.
            cleanupThread.interrupt();
        } catch (Exception e) {
            // what to do if the thread won't die?
            LOG.debug("Exception in close", e);
        }
        for (Reference<? extends ContextImplementation> ref : toCheck) {
            ref.clear();
        }
    }

    public void newContext(ContextImplementation ci) {
        // The handle is queued before the reference is registered, so any cleanup path that finds
        // the reference also finds the handle.
        outstandingContextHandles.offer(ci.handle);
        PhantomReference<ContextImplementation> phantomReference = new PhantomReference<>(ci, this.contextPhantomQueue);
        ci.setCleanupReference(phantomReference);
        contextCleanupData.put(phantomReference, ci.handle);
    }

    public void deleteContext(ContextImplementation ci) {
        cleanupContext(ci.getCleanupReference(), false);
    }

    private void cleanupContext(Reference<? extends ContextImplementation> reference, boolean log) {
        // May be null when the reference was already cleaned up; the queue removal then finds
        // nothing and no destroy happens.
        Long thisContextHandle = contextCleanupData.get(reference);
        if (LOG.isDebugEnabled()) {
            LOG.debug(String.format("cleanupContext %s %x", reference.toString(), thisContextHandle));
        } else if (log) {
            LOG.info(String.format("cleanupContext %s %x", reference.toString(), thisContextHandle));
        }
        // Removal from the concurrent queue succeeds for only one caller, so only that caller
        // destroys the handle.
        boolean handleWasInQueue = outstandingContextHandles.remove(thisContextHandle);
        if (handleWasInQueue) {
            jni.context_destroy(thisContextHandle);
        }

        contextCleanupData.remove(reference);
        reference.clear();
    }

    long getContextCleanupCount() {
        return cleanupCounter;
    }
}
