/*
 * Runs callables in parallel and collects each one's value or failure, and also runs
 * fire-and-forget Runnables on a shared pool. afterPropertiesSet must run before execute, because
 * it builds the shared ThreadPoolTaskExecutor from TaskProperties; destroy shuts that pool down.
 * Each concurrent call instead creates its own fixed pool, submits every callable, waits on the
 * futures in turn, wraps each outcome in a TaskConcurrent and then shuts its pool down. The
 * shorter overloads forward to the four-argument forms. They pass a null maxThread (one thread per
 * callable), a null timeunit (no time limit), or both.
 */
package id.meteor.springboot.task;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.springframework.beans.factory.DisposableBean;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.core.task.TaskExecutor;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;

public class TaskHandlerImpl implements TaskHandler, InitializingBean, DisposableBean {
    
    /**
     * Shared pool used only by execute; it stays null until afterPropertiesSet runs.
     */
    private TaskExecutor taskExecutor;
    private TaskProperties taskProperties;
    
    public void setTaskProperties(TaskProperties taskProperties) {
        this.taskProperties = taskProperties;
    }
    
    @Override
    public void afterPropertiesSet() throws Exception {
        if (taskProperties == null) {
            taskProperties = new TaskProperties();
        }
        
        ThreadPoolTaskExecutor threadPoolTaskExecutor = new ThreadPoolTaskExecutor();
        // Every Optional from TaskProperties must hold a value, since get on an empty Optional
        // throws NoSuchElementException and the bean then fails to start.
        threadPoolTaskExecutor.setAllowCoreThreadTimeOut(taskProperties.getAllowCoreThreadTimeOut().get());
        threadPoolTaskExecutor.setAwaitTerminationSeconds(taskProperties.getAwaitTerminationSeconds().get());
        threadPoolTaskExecutor.setCorePoolSize(taskProperties.getCorePoolSize().get());
        threadPoolTaskExecutor.setDaemon(taskProperties.getDaemon().get());
        threadPoolTaskExecutor.setKeepAliveSeconds(taskProperties.getKeepAliveSeconds().get());
        threadPoolTaskExecutor.setMaxPoolSize(taskProperties.getMaxPoolSize().get());
        threadPoolTaskExecutor.setQueueCapacity(taskProperties.getQueueCapacity().get());
        threadPoolTaskExecutor.setThreadNamePrefix(taskProperties.getThreadNamePrefix().get());
        threadPoolTaskExecutor.setThreadPriority(taskProperties.getThreadPriority().get());
        threadPoolTaskExecutor.setWaitForTasksToCompleteOnShutdown(taskProperties.getWaitForJobsToCompleteOnShutdown().get());
        // Initializes the underlying thread pool; without it, taskExecutor.execute fails with
        // IllegalStateException.
        threadPoolTaskExecutor.afterPropertiesSet();
        
        taskExecutor = threadPoolTaskExecutor;
    }
    
    /**
     * The shared pool is no bean of its own, so it is shut down here when the context closes.
     */
    @Override
    public void destroy() {
        ((ThreadPoolTaskExecutor) taskExecutor).shutdown();
    }
    
    @Override
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit) {
        // A positive maxThread caps the pool, otherwise there is one thread per callable. Example:
        // 5 callables with maxThread 2 run two at a time and queue three, while maxThread 0 or
        // null gives 5 threads. With an empty map and no positive maxThread the size is 0, which
        // newFixedThreadPool rejects with IllegalArgumentException.
        Integer nThreads = (maxThread != null && maxThread > 0) ? maxThread : callables.size();
        ExecutorService executor = Executors.newFixedThreadPool(nThreads);
        
        Map<String, FutureTask<T>> tasks = new HashMap<>();
        // Every callable is submitted before any wait, so they run in parallel; a null map value
        // makes the FutureTask constructor throw NullPointerException.
        for (String name : callables.keySet()) {
            FutureTask<T> task = new FutureTask<T>(callables.get(name));
            executor.execute(task);
            tasks.put(name, task);
        }
        
        // A HashMap, so the returned keys follow no particular order.
        Map<String, TaskConcurrent<T>> result = new HashMap<>();
        for (String name : tasks.keySet()) {
            T value = null;
            try {
                // The timeout counts from each get call, not from submission, so waiting in turn
                // on n tasks can take up to n times the timeout. A null timeunit waits without
                // limit and ignores timeout.
                if (timeunit != null) {
                    value = tasks.get(name).get(timeout, timeunit);
                } else {
                    value = tasks.get(name).get();
                }
                result.put(name, new TaskConcurrent<T>(value));
            } catch (Exception e) {
                // A timeout, an interrupt or the callable's own exception is stored per key
                // instead of being thrown. An ExecutionException wraps the callable's exception as
                // its cause. An interrupt is kept on the thread, so the remaining waits end at once.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                result.put(name, new TaskConcurrent<T>(e));
            }
        }
        
        // shutdown does not block and does not cancel anything, so queued and timed-out tasks keep
        // running to completion; only new submissions are refused.
        executor.shutdown();
        tasks.clear();
        return result;
    }
    
    @Override
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, long timeout, TimeUnit timeunit) {
        return concurrent(callables, null, timeout, timeunit);
    }
    
    @Override
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, Integer maxThread) {
        return concurrent(callables, maxThread, 0l, null);
    }
    
    @Override
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables) {
        return concurrent(callables, null, 0l, null);
    }
    
    @Override
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit) {
        // Same sizing rule as the map form: an empty list with no positive maxThread fails on a
        // zero-size pool.
        Integer nThreads = (maxThread != null && maxThread > 0) ? maxThread : callables.size();
        ExecutorService executor = Executors.newFixedThreadPool(nThreads);
        
        List<FutureTask<T>> tasks = new ArrayList<>();
        for (Callable<T> callable : callables) {
            FutureTask<T> task = new FutureTask<T>(callable);
            executor.execute(task);
            tasks.add(task);
        }
        
        List<TaskConcurrent<T>> result = new ArrayList<>();
        // Futures are read in list order, so result index i always holds the outcome of callables
        // index i.
        for (FutureTask<T> task : tasks) {
            T value = null;
            try {
                if (timeunit != null) {
                    value = task.get(timeout, timeunit);
                } else {
                    value = task.get();
                }
                result.add(new TaskConcurrent<T>(value));
            } catch (Exception e) {
                // A failed entry still takes its slot, so the result always has the same size as
                // the input. An interrupt is kept on the thread, so the remaining waits end at once.
                if (e instanceof InterruptedException) Thread.currentThread().interrupt();
                result.add(new TaskConcurrent<T>(e));
            }
        }
        
        executor.shutdown();
        tasks.clear();
        return result;
    }
    
    @Override
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, long timeout, TimeUnit timeunit) {
        return concurrent(callables, null, timeout, timeunit);
    }
    
    @Override
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread) {
        return concurrent(callables, maxThread, 0l, null);
    }
    
    @Override
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables) {
        return concurrent(callables, null, 0l, null);
    }
    
    @Override
    public void execute(Runnable... tasks) {
        // Returns without waiting for the tasks; if the shared pool rejects one, the exception
        // from taskExecutor.execute ends the loop and later tasks are not submitted.
        for (Runnable task : tasks) {
            taskExecutor.execute(task);
        }
    }
    
}
