/*
 * Holds the outcome of one concurrent task: the callable's result, or the throwable it failed
 * with.
 */
package id.meteor.springboot.task;

/**
 * Hasil dari operasi Concurrent
 *
 * @param <T> - type data hasil
 */
public class TaskConcurrent<T> {
    
    /**
     * A non-null throwable marks failure; a null result alone does not, since a callable may
     * return null.
     */
    private final Throwable throwable;
    private final T result;

    public TaskConcurrent(T result) {
        this(result, null);
    }

    public TaskConcurrent(Throwable throwable) {
        this(null, throwable);
    }

    public TaskConcurrent(T result, Throwable throwable) {
        this.result = result;
        this.throwable = throwable;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public T getResult() {
        return result;
    }
    
}
