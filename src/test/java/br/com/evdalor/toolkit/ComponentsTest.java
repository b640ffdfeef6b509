/*
 * Runs the toolkit's core components under Robolectric against a real activity lifecycle and real
 * Rx schedulers. The presenter test drives an activity through pause and stop before destroy. That
 * shows a subscription survives the first two and ends at the third. The scheduler test records
 * the thread that does the work and the thread that receives the result. It hands Backend.waitFor
 * the condition that the second thread was recorded before making its assertions.
 */
package br.com.evdalor.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.arch.lifecycle.Lifecycle;
import android.os.Looper;
import android.support.v7.app.AppCompatActivity;
import br.com.evdalor.toolkit.core.components.BasePresenter;
import br.com.evdalor.toolkit.core.components.SchedulersCouplerImpl;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The toolkit's core components: BasePresenter and SchedulersCouplerImpl. */
@RunWith(RobolectricTestRunner.class)
public class ComponentsTest extends AppTest {

    /**
     * A bare subclass, so the test can build a presenter on a lifecycle.
     */
    static class Presenter extends BasePresenter {
        Presenter(Lifecycle lifecycle) { super(lifecycle); }
    }

    @Test
    public void presenterDisposesItsSubscriptionsWhenTheScreenIsDestroyed() {
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        Presenter presenter = new Presenter(screen.get().getLifecycle());
        // never() neither emits nor completes, so only the presenter can end this subscription.
        Disposable subscription = Observable.never().subscribe();
        // addDisposable must report true for a subscription it has taken.
        assertTrue(presenter.addDisposable(subscription));

        // Pause and stop must leave the subscription alive. Only destroy may dispose it.
        screen.pause().stop();
        assertFalse(subscription.isDisposed());
        screen.destroy();
        assertTrue(subscription.isDisposed());
    }

    @Test
    public void schedulersCouplerWorksOnIoAndAnswersOnTheMainThread() throws Exception {
        // Array slots are used because the lambdas can write to an element but not reassign a
        // local variable.
        Thread[] threads = new Thread[2];
        Single.fromCallable(() -> threads[0] = Thread.currentThread())
                .compose(new SchedulersCouplerImpl().convertToAsyncSingle())
                .subscribe(work -> threads[1] = Thread.currentThread());
        // The result reaches the main thread asynchronously, so the test waits until the second
        // slot is filled.
        Backend.waitFor(() -> threads[1] != null);

        assertNotEquals(Looper.getMainLooper().getThread(), threads[0]);
        // RxCachedThreadScheduler is the thread-name prefix of Schedulers.io().
        assertTrue(threads[0].getName().startsWith("RxCachedThreadScheduler"));
        assertEquals(Looper.getMainLooper().getThread(), threads[1]);
    }
}
