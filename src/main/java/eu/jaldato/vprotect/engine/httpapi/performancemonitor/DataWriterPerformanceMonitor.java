package eu.jaldato.vprotect.engine.httpapi.performancemonitor;

/**
 * Performance monitor of the data writer that a task's progress monitor carries. Nothing in the
 * engine reads measurements from it yet, so it holds no state.
 */
public class DataWriterPerformanceMonitor {
}
