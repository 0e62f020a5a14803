/*
 * Holds the settings that TaskHandlerImpl copies into its shared ThreadPoolTaskExecutor, each
 * wrapped in an Optional preset to a default. The handler calls get on every one, so each setter
 * must receive a non-empty Optional; an empty or null one makes the handler's setup fail. Values
 * are read only once, when the pool is built, so setter calls made afterwards do not change it.
 */
package id.meteor.springboot.task;

import static java.lang.Boolean.FALSE;

import java.util.Optional;

/**
 * Konfigurasi Task
 */
public class TaskProperties {

    private Optional<Boolean> allowCoreThreadTimeOut = Optional.of(FALSE);
    private Optional<Integer> awaitTerminationSeconds = Optional.of(0);
    /**
     * With one core thread and an unbounded queue capacity, the pool adds threads only when its
     * queue is full, so by default maxPoolSize is never reached and tasks run one at a time.
     */
    private Optional<Integer> corePoolSize = Optional.of(1);
    private Optional<Boolean> daemon = Optional.of(FALSE);
    /**
     * Idle time in seconds before threads above the core size end; it also applies to core threads
     * when allowCoreThreadTimeOut is true.
     */
    private Optional<Integer> keepAliveSeconds = Optional.of(60);
    private Optional<Integer> maxPoolSize = Optional.of(Integer.MAX_VALUE);
    private Optional<Integer> queueCapacity = Optional.of(Integer.MAX_VALUE);
    /**
     * The timestamp is taken when this object is created, so each instance gets its own thread
     * name prefix.
     */
    private Optional<String> threadNamePrefix = Optional.of("TaskHandler-" + System.currentTimeMillis() + "-");
    private Optional<Integer> threadPriority = Optional.of(Thread.NORM_PRIORITY);
    /**
     * When false, shutdown interrupts running tasks and drops queued ones, and an
     * awaitTerminationSeconds of 0 means shutdown does not wait for them.
     */
    private Optional<Boolean> waitForJobsToCompleteOnShutdown = Optional.of(FALSE);

    public void setAllowCoreThreadTimeOut(final Optional<Boolean> allowCoreThreadTimeOut) {
        this.allowCoreThreadTimeOut = allowCoreThreadTimeOut;
    }

    public void setAwaitTerminationSeconds(final Optional<Integer> awaitTerminationSeconds) {
        this.awaitTerminationSeconds = awaitTerminationSeconds;
    }

    public void setCorePoolSize(final Optional<Integer> corePoolSize) {
        this.corePoolSize = corePoolSize;
    }

    public void setDaemon(final Optional<Boolean> daemon) {
        this.daemon = daemon;
    }

    public void setKeepAliveSeconds(final Optional<Integer> keepAliveSeconds) {
        this.keepAliveSeconds = keepAliveSeconds;
    }

    public void setMaxPoolSize(final Optional<Integer> maxPoolSize) {
        this.maxPoolSize = maxPoolSize;
    }

    public void setQueueCapacity(final Optional<Integer> queueCapacity) {
        this.queueCapacity = queueCapacity;
    }

    public void setThreadNamePrefix(final Optional<String> threadNamePrefix) {
        this.threadNamePrefix = threadNamePrefix;
    }

    public void setThreadPriority(final Optional<Integer> threadPriority) {
        this.threadPriority = threadPriority;
    }

    public void setWaitForJobsToCompleteOnShutdown(final Optional<Boolean> waitForJobsToCompleteOnShutdown) {
        this.waitForJobsToCompleteOnShutdown = waitForJobsToCompleteOnShutdown;
    }

    public Optional<Boolean> getAllowCoreThreadTimeOut() {
        return allowCoreThreadTimeOut;
    }

    public Optional<Integer> getAwaitTerminationSeconds() {
        return awaitTerminationSeconds;
    }

    public Optional<Integer> getCorePoolSize() {
        return corePoolSize;
    }

    public Optional<Boolean> getDaemon() {
        return daemon;
    }

    public Optional<Integer> getKeepAliveSeconds() {
        return keepAliveSeconds;
    }

    public Optional<Integer> getMaxPoolSize() {
        return maxPoolSize;
    }

    public Optional<Integer> getQueueCapacity() {
        return queueCapacity;
    }

    public Optional<String> getThreadNamePrefix() {
        return threadNamePrefix;
    }

    public Optional<Integer> getThreadPriority() {
        return threadPriority;
    }

    public Optional<Boolean> getWaitForJobsToCompleteOnShutdown() {
        return waitForJobsToCompleteOnShutdown;
    }

}
