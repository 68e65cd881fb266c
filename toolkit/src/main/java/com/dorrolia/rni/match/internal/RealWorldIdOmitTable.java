/*
 * Loads a two-column file of name and ID pairs on the first findIds call, then reports which IDs
 * to drop for a name. Loading runs as a pipeline: the calling thread reads lines and hands each
 * one to a worker pool; the workers check the field count and queue a map update; one finish
 * thread applies every update, so qids has a single writer. initOmitTable waits for all workers
 * through the semaphore, stops the finish thread with a sentinel, and rethrows the first worker
 * error. A "*" in the ID column makes findIds return null, which RealWorldIdService reads as
 * omitting every ID for that name.
 */
package com.dorrolia.rni.match.internal;

import com.dorrolia.names.util.TSVFile;
import com.dorrolia.rni.index.NameStringNormalizer;
import com.dorrolia.rni.match.InitializationException;
import com.dorrolia.rni.match.Name;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class loads an omit Real World IDs table to use with a returned Real World ID.
 * Each line holds a name and a qid; "*" stands for any name or for all qids.
 */

public class RealWorldIdOmitTable implements RealWorldIdService.Table {

    /**
     * In the name column this means the row's IDs are omitted for every name; in the ID column it
     * means every ID of that name is omitted.
     */
    protected static final String EMPTY_COLUMN = "*";
    private static final String[] NO_REAL_WORLD_IDS = new String[0];
    private static final int LOAD_MAX_THREADS = 8;
    private static final int LOAD_QUEUE_CAPACITY = 100;

    private final File file;
    /**
     * Maps a name, or "*", to its IDs. During loading only the finish thread writes it, and
     * findIds reads it afterwards.
     */
    private final Map<String, List<String>> qids;
    /**
     * Volatile so that the unlocked check in findIds sees a table another thread has finished
     * loading.
     */
    private volatile boolean initialized;
    /**
     * First error raised by a load worker, rethrown once loading has finished.
     */
    private final AtomicReference<RuntimeException> loadError = new AtomicReference<>();


    public RealWorldIdOmitTable(File file) {
        this.file = file;
        qids = new ConcurrentHashMap<>();
    }

    private void initOmitTable() {
        int loadThreads = Math.min(LOAD_MAX_THREADS, Runtime.getRuntime().availableProcessors());
        // Allows one permit per line in flight: up to loadThreads running plus LOAD_QUEUE_CAPACITY
        // waiting. For example, 4 processors give 104, so the reader blocks instead of queueing
        // the whole file.
        int loadPermits = loadThreads + LOAD_QUEUE_CAPACITY;

        // Clears any error left by an earlier attempt, because findIds retries initialization
        // after a failure.
        loadError.set(null);
        Semaphore permits = new Semaphore(loadPermits);
        ExecutorService executorService = Executors.newFixedThreadPool(loadThreads);

        BlockingQueue<Callable<Boolean>> finishQueue = new ArrayBlockingQueue<>(LOAD_QUEUE_CAPACITY);
        Thread finishThread = getFinishThread(finishQueue);

        try {
            loadOmissionFile(file, permits, executorService, finishQueue);
        } catch (IOException | TSVFile.ReadException | InterruptedException e) {
            executorService.shutdownNow();
            finishThread.interrupt();
            throw new InitializationException(String.format("RealWorldIdOmitTable: while reading %s", file.getName()), e);
        }
        try {
            // Taking every permit waits until each submitted worker has released its own, so all
            // updates are queued before the sentinel.
            permits.acquire(loadPermits);
            // Because the queue is FIFO, this false-returning sentinel ends the finish thread's
            // loop only after every update queued ahead of it.
            finishQueue.put(() -> false);
            executorService.shutdown();
            if (!executorService.awaitTermination(10, TimeUnit.SECONDS)) {
                throw new InitializationException("RealWorldIdOmitTable: executor service failed to shut down");
            }
            // Joining makes every update to qids visible to the threads that later read it in
            // findIds.
            finishThread.join();
            RuntimeException error = loadError.getAndSet(null);
            if (error != null) {
                throw error;
            }
        } catch (InterruptedException e) {
            throw new InitializationException("RealWorldIdOmitTable: loading error", e);
        }
    }

    private static Thread getFinishThread(BlockingQueue<Callable<Boolean>> finishQueue) {
        Thread finishThread = new Thread(() -> {
            try {
                // Runs queued updates in order and stops at the first one that returns false.
                while (finishQueue.take().call()) { }
            } catch (Exception e) {
                if (e instanceof RuntimeException) {
                    throw (RuntimeException) e;
                }
                throw new InitializationException("RealWorldIdOmitTable: loading error", e);
            }
        }, "RealWorldIdOmitTable finishThread");
        finishThread.start();
        return finishThread;
    }

    private void loadOmissionFile(File file, Semaphore permits, ExecutorService executorService,
                                  BlockingQueue<Callable<Boolean>> finishQueue) throws IOException, InterruptedException {
        final String path = file.getPath();
        for (TSVFile.Line pair : TSVFile.iterate(file, -1, "#")) {
            // Blocks while loadPermits lines are still unfinished; the worker gives the permit
            // back.
            permits.acquire();
            executorService.execute(() -> {
                try {
                    String[] data = pair.getData();
                    // A line such as "paris" alone has one field and is recorded as an error.
                    // Other lines still load, and initOmitTable throws the error at the end.
                    if (data.length != 2) {
                        throw new InitializationException(String.format(
                                "RealWorldIdOmitTable input error: %s line %s %s has %s fields.",
                                path, pair.getLineNumber(), Arrays.toString(data), data.length));
                    }
                    String name = data[0];
                    String qid = data[1];
                    try {
                        // Only this update goes through finishQueue, so containsKey, put and add
                        // run on the finish thread alone. The put blocks while LOAD_QUEUE_CAPACITY
                        // updates are waiting.
                        finishQueue.put(() -> {
                            if (!qids.containsKey(name)) {
                                qids.put(name, new Vector<>());
                            }
                            qids.get(name).add(qid);
                            return true;
                        });
                    } catch (InterruptedException e) {
                        throw new InitializationException("RealWorldIdOmitTable: loading error", e);
                    }
                } catch (RuntimeException e) {
                    // Keeps only the first error; later ones are dropped.
                    loadError.compareAndSet(null, e);
                } finally {
                    // Released even on failure; otherwise the final acquire of all permits would
                    // wait forever.
                    permits.release();
                }
            });
        }
    }

    @Override
    public String[] findIds(Name name) {
        // initialized is set only after loading returns normally, so a load that throws is tried
        // again on the next call.
        if (!initialized) {
            synchronized (this) {
                if (!initialized) {
                    initOmitTable();
                    initialized = true;
                }
            }
        }

        String normalizedName = NameStringNormalizer.normalize(name);

        if (!qids.containsKey(normalizedName) && !qids.containsKey(EMPTY_COLUMN)) {
            // Returns a copy so callers cannot alter the shared empty array.
            return NO_REAL_WORLD_IDS.clone();
        }
        Set<String> returnIds = new HashSet<>();
        if (qids.containsKey(normalizedName)) {
            returnIds.addAll(qids.get(normalizedName));
        }
        // A row such as "john smith" with "*" omits every ID for that name, which is signalled by
        // null.
        if (returnIds.contains(EMPTY_COLUMN)) {
            return null;
        }
        // Rows named "*" apply to every name. With rows "* Q1" and "paris Q2", paris gives Q1 and
        // Q2, and any other name gives Q1.
        if (qids.containsKey(EMPTY_COLUMN)) {
            returnIds.addAll(qids.get(EMPTY_COLUMN));
        }
        return returnIds.toArray(new String[0]);
    }
}
