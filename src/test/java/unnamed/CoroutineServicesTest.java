/*
 * Checks that the dispatcher made by the first main dispatcher factory from CoroutineServices
 * queues tasks on the main looper rather than running them at once.
 */
package unnamed;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.Collections;

import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatcherFactory;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CoroutineServicesTest {

    @Test
    public void dispatcherFromTheFactoryRunsTasksOnTheMainLooper() {
        MainDispatcherFactory factory = (MainDispatcherFactory) CoroutineServices.dispatcherFactoryIterator().next();
        MainCoroutineDispatcher dispatcher = factory.createDispatcher(Collections.emptyList());
        Thread[] ranOn = new Thread[1];
        dispatcher.dispatch(EmptyCoroutineContext.INSTANCE, () -> ranOn[0] = Thread.currentThread());
        // Still null right after dispatch: the task waits in the main looper's queue until idle()
        // drains it.
        assertNull(ranOn[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(Looper.getMainLooper().getThread(), ranOn[0]);
    }
}
