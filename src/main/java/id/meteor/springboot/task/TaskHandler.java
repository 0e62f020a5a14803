package id.meteor.springboot.task;

import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

/**
 * Every overload waits for all submitted callables before returning, so the caller's thread blocks
 * until they finish or time out.
 */
public interface TaskHandler {

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread; id-nya adalah id hasil
     * @param maxThread - Jumlah maksimal thread
     * @param timeout - Waktu maksimal tunggu dari thread
     * @param timeunit - timeunit dari timeout
     * @return map dengan id dari callable dan hasilnya
     */
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit);

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread; id-nya adalah id hasil
     * @param timeout - Waktu maksimal tunggu dari thread
     * @param timeunit - timeunit dari timeout
     * @return map dengan id dari callable dan hasilnya
     */
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, long timeout, TimeUnit timeunit);

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread; id-nya adalah id hasil
     * @param maxThread - Jumlah maksimal thread
     * @return map dengan id dari callable dan hasilnya
     */
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables, Integer maxThread);

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread; id-nya adalah id hasil
     * @return map dengan id dari callable dan hasilnya
     */
    public <T> Map<String, TaskConcurrent<T>> concurrent(Map<String, Callable<T>> callables);

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread
     * @param maxThread - Jumlah maksimal thread
     * @param timeout - Waktu maksimal tunggu dari thread
     * @param timeunit - timeunit dari timeout
     * @return list dari hasil dari list callable, urutan hasil sama dengan
     * urutan callable
     */
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread, long timeout, TimeUnit timeunit);

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread
     * @param timeout - Waktu maksimal tunggu dari thread
     * @param timeunit - timeunit dari timeout
     * @return list dari hasil dari list callable, urutan hasil sama dengan
     * urutan callable
     */
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, long timeout, TimeUnit timeunit);

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread
     * @param maxThread - Jumlah maksimal thread
     * @return list dari hasil dari list callable, urutan hasil sama dengan
     * urutan callable
     */
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables, Integer maxThread);

    /**
     * Concurrent thread
     *
     * @param <T> - tipe dari output runnable
     * @param callables - Daftar thread
     * @return list dari hasil dari list callable, urutan hasil sama dengan
     * urutan callable
     */
    public <T> List<TaskConcurrent<T>> concurrent(List<Callable<T>> callables);

    /**
     * Menjalankan Runnable
     *
     * @param tasks - fungsi runnable
     */
    public void execute(Runnable... tasks);

}
