// Stand-in for the maker's common library (not available): named thread pools. The executors spec is a
// properties file of "<executor name>=<thread count>" lines; names not listed get DEFAULT_THREADS threads.
package com.pelvanix.common;

import com.google.common.util.concurrent.ListeningExecutorService;
import com.google.common.util.concurrent.MoreExecutors;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PelvanixExecutors {
    private static final Logger logger = LoggerFactory.getLogger(PelvanixExecutors.class);
    private static final int DEFAULT_THREADS = 4;
    private static final PelvanixExecutors INSTANCE = new PelvanixExecutors();

    private final Properties spec = new Properties();
    private final Map<String, ListeningExecutorService> fixedExecutors = new ConcurrentHashMap<>();

    public static PelvanixExecutors instance() {
        return INSTANCE;
    }

    public synchronized void init(String executorsSpecPath) {
        spec.clear();
        if (executorsSpecPath == null || executorsSpecPath.isEmpty()) {
            logger.info("No executors spec given, using {} threads per executor", DEFAULT_THREADS);
            return;
        }
        try (Reader reader = Files.newBufferedReader(Paths.get(executorsSpecPath))) {
            spec.load(reader);
            logger.info("Loaded executors spec {}: {}", executorsSpecPath, spec);
        } catch (IOException e) {
            logger.warn("Could not read executors spec {}, using defaults: {}", executorsSpecPath, e.getMessage());
        }
    }

    public ScheduledExecutorService getScheduledExecutor(int threads, String name) {
        return Executors.newScheduledThreadPool(threads, threadFactory(name));
    }

    public ListeningExecutorService getFixedSizeExecutor(String name) {
        return fixedExecutors.computeIfAbsent(name, n -> MoreExecutors.listeningDecorator(
                Executors.newFixedThreadPool(threadCount(n), threadFactory(n))));
    }

    public ExecutorService newSingleThreadExecutor(String name) {
        return Executors.newSingleThreadExecutor(threadFactory(name));
    }

    private synchronized int threadCount(String name) {
        String value = spec.getProperty(name);
        if (value != null) {
            try {
                int threads = Integer.parseInt(value.trim());
                if (threads > 0) {
                    return threads;
                }
            } catch (NumberFormatException e) {
                logger.warn("Bad thread count '{}' for executor {}", value, name);
            }
        }
        return DEFAULT_THREADS;
    }

    private static ThreadFactory threadFactory(String name) {
        return new ThreadFactoryBuilder().setNameFormat(name + "-%d").setDaemon(true).build();
    }
}
