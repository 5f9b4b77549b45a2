/*
 * Prints which main dispatcher factory and exception pre-handler CoroutineServices hands out, then
 * dispatches one task that prints its thread and whether that is the main looper's thread.
 * Dispatch only queues the task; it runs and prints only when the main looper is idled at the end.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The main dispatcher made by the factory that CoroutineServices hands out. */
@RunWith(RobolectricTestRunner.class)
public class CoroutineServicesExample {

    @Test
    public void run() {
        // Only the first entry of each iterator is used.
        MainDispatcherFactory factory = (MainDispatcherFactory) CoroutineServices.dispatcherFactoryIterator().next();
        MainCoroutineDispatcher dispatcher = factory.createDispatcher(Collections.emptyList());
        System.out.println("factory: " + factory.getClass().getName() + ", dispatcher: " + dispatcher);
        System.out.println("exception pre-handler: "
                + CoroutineServices.exceptionHandlerIterator().next().getClass().getName());
        dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> System.out.println("task ran on thread '"
                + Thread.currentThread().getName() + "', main looper: " + Looper.getMainLooper().isCurrentThread()));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
