/*
 * Checks TaskHandlerImpl's concurrent runners, which return one result holder per task, either by
 * position or by key, holding a result, a wrapped exception or a timeout. It also checks that
 * execute runs on a pool whose threads carry the configured name prefix and end once the Spring
 * context closes.
 */
package id.meteor.springboot.task;

import static org.junit.jupiter.api.Assertions.*;

import java.util.*;
import java.util.concurrent.*;
import org.junit.jupiter.api.Test;
import org.springframework.context.support.GenericApplicationContext;

class TaskHandlerImplTest {

    @Test
    void concurrentKeepsOrderAndKeysAndReportsFailures() throws Exception {
        TaskHandlerImpl h = new TaskHandlerImpl();
        // The handler is built outside Spring here, so its init callback is called directly before
        // use.
        h.afterPropertiesSet();
        Callable<String> slow = () -> { Thread.sleep(150); return "a"; }, fast = () -> "b",
                bad = () -> { throw new IllegalStateException("x"); }, hang = () -> { Thread.sleep(1500); return "z"; };
        List<TaskConcurrent<String>> l = h.concurrent(List.of(slow, fast, bad));
        assertEquals("a", l.get(0).getResult());
        assertEquals("b", l.get(1).getResult());
        // A task's own exception arrives as the cause of the stored throwable, while a timeout is
        // stored directly.
        assertInstanceOf(IllegalStateException.class, l.get(2).getThrowable().getCause());
        // hang sleeps 1500 ms, past the 100 ms limit, so it gets a TimeoutException while fast
        // still completes.
        l = h.concurrent(List.of(hang, fast), 1, 100, TimeUnit.MILLISECONDS);
        assertInstanceOf(TimeoutException.class, l.get(0).getThrowable());
        // With a 300 ms limit, slow (150 ms) finishes and hang (1500 ms) times out, and every key
        // stays in the map even when its task failed.
        Map<String, TaskConcurrent<String>> m = h.concurrent(Map.of("s", slow, "f", fast, "h", hang, "e", bad), 300, TimeUnit.MILLISECONDS);
        assertEquals(Set.of("s", "f", "h", "e"), m.keySet());
        assertEquals("a", m.get("s").getResult());
        assertEquals("b", m.get("f").getResult());
        assertInstanceOf(TimeoutException.class, m.get("h").getThrowable());
        assertNotNull(m.get("e").getThrowable());
        assertNull(m.get("e").getResult());
    }

    @Test
    void executeRunsOnThePool() throws Exception {
        TaskProperties p = new TaskProperties();
        p.setThreadNamePrefix(Optional.of("pool-t-"));
        GenericApplicationContext context = new GenericApplicationContext();
        context.registerBean(TaskHandlerImpl.class, () -> {
            TaskHandlerImpl t = new TaskHandlerImpl();
            t.setTaskProperties(p);
            return t;
        });
        context.refresh();
        TaskHandlerImpl h = context.getBean(TaskHandlerImpl.class);
        BlockingQueue<String> names = new LinkedBlockingQueue<>();
        Runnable r = () -> names.add(Thread.currentThread().getName());
        // Each runnable records its thread name, so the queue shows that both ran on pool threads.
        h.execute(r, r);
        for (int i = 0; i < 2; i++)
            assertTrue(names.poll(2, TimeUnit.SECONDS).startsWith("pool-t-"));
        // Closing the context must stop the pool; waiting up to 2 seconds per thread lets the
        // threads exit before the test checks that none remain.
        context.close();
        for (Thread t : Thread.getAllStackTraces().keySet())
            if (t.getName().startsWith("pool-t-")) t.join(2000);
        assertTrue(Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith("pool-t-")));
    }
}
