/*
 * Exercises each toolkit piece on one Robolectric activity and prints what it observed, asserting
 * nothing. State carries across steps. The presenter's subscription is taken at the start and
 * checked again only after the activity is destroyed at the end. The form built for CustomEditText
 * is reused by ErrorView. The main looper is advanced by hand where the dialog and the popup's
 * delayed hiding need it. The helpers at the bottom turn views into short strings for the printed
 * lines.
 */
package br.com.evdalor.toolkit;

import android.app.Dialog;
import android.arch.lifecycle.Lifecycle;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import br.com.evdalor.tookit.R;
import br.com.evdalor.toolkit.core.components.BasePresenter;
import br.com.evdalor.toolkit.core.components.SchedulersCouplerImpl;
import br.com.evdalor.toolkit.core.util.InvalidData;
import br.com.evdalor.toolkit.core.util.StringExtentionFunctionsKt;
import br.com.evdalor.toolkit.domain.EditTextStyleCoupler;
import br.com.evdalor.toolkit.domain.entity.FieldID;
import br.com.evdalor.toolkit.domain.entity.NotificationPopupSeverity;
import br.com.evdalor.toolkit.domain.extension.DateKt;
import br.com.evdalor.toolkit.domain.extension.DateUtil;
import br.com.evdalor.toolkit.domain.extension.LongKt;
import br.com.evdalor.toolkit.presentation.view.CustomEditText;
import br.com.evdalor.toolkit.presentation.view.ErrorView;
import br.com.evdalor.toolkit.presentation.view.LoadingView;
import br.com.evdalor.toolkit.presentation.view.NotificationManagerImpl;
import br.com.evdalor.toolkit.presentation.view.NotificationPopup;
import br.com.evdalor.toolkit.presentation.view.contract.NotificationManager;
import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.disposables.Disposable;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * What a caller of the toolkit writes, one call per job, printing what each call gave.
 * Run by scripts/toolkit-example.sh (`mvn test -Dtest=ToolkitExample`), not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolkitExample extends com.lorvetor.tappandroid.AppTest {

    /** A caller's presenter: keeps its subscriptions until its screen is destroyed. */
    static class TickerPresenter extends BasePresenter {
        TickerPresenter(Lifecycle lifecycle) { super(lifecycle); }
    }

    @Test
    public void example() throws Exception {
        // setup() takes the activity through create, start and resume, so the lifecycle is active
        // until the destroy at the end.
        ActivityController<AppCompatActivity> screen = Robolectric.buildActivity(AppCompatActivity.class).setup();
        AppCompatActivity activity = screen.get();

        // BasePresenter on the activity's lifecycle
        TickerPresenter presenter = new TickerPresenter(activity.getLifecycle());
        // This subscription is kept until the last print, which checks it after ON_DESTROY.
        Disposable ticks = Observable.never().subscribe();
        print("BasePresenter.addDisposable", presenter.addDisposable(ticks));
        print("  disposed while the screen lives", ticks.isDisposed());

        // SchedulersCouplerImpl: work on io, result on the main thread
        String[] threads = new String[2];
        // Array slots are used because the lambdas cannot reassign locals.
        Single.fromCallable(() -> threads[0] = Thread.currentThread().getName())
                .compose(new SchedulersCouplerImpl().convertToAsyncSingle())
                .subscribe(work -> threads[1] = Thread.currentThread().getName());
        // Waits for delivery on the main thread before reading either name.
        com.lorvetor.tappandroid.Backend.waitFor(() -> threads[1] != null);
        print("SchedulersCouplerImpl: work ran on", threads[0]);
        // Adds the marker only when the receiving thread is the main looper's thread.
        print("  result arrived on", threads[1] + (threads[1].equals(Looper.getMainLooper().getThread().getName()) ? " (the main thread)" : ""));

        // LoadingView as the TaskCoupler of a Single
        LoadingView loading = new LoadingView(activity.getSupportFragmentManager());
        // Single.just completes during subscribe, so the count printed on the next line shows
        // whether the loading dialog was already removed.
        Single.just("done").compose(loading.<String>singleChain())
                .doOnSubscribe(d -> print("LoadingView while the Single runs: dialog added", activity.getSupportFragmentManager().getFragments().size() == 1))
                .subscribe(value -> print("  Single gave", value));
        print("  after it ended, fragments left", activity.getSupportFragmentManager().getFragments().size());

        // CustomEditText: error and typing
        AttributeSet hint = Robolectric.buildAttributeSet().addAttribute(android.R.attr.hint, "Email").build();
        // The attribute set carries a hint, as an inflated layout would pass it.
        CustomEditText email = new CustomEditText(activity, hint);
        // Views get ids because ErrorView finds the popup by id and FieldID reports the field's
        // id.
        email.setId(View.generateViewId());
        NotificationPopup popup = new NotificationPopup(activity,
                Robolectric.buildAttributeSet().addAttribute(R.attr.timeout, "timeoutShort").build());
        popup.setId(View.generateViewId());
        LinearLayout form = new LinearLayout(activity);
        form.setOrientation(LinearLayout.VERTICAL);
        form.addView(popup);
        form.addView(email);
        // Both views go into one layout set as the activity's content, so they can be found by id
        // through the activity.
        activity.setContentView(form);
        // The example relies on the input being CustomEditText's first child and the message text
        // its second.
        EditText input = (EditText) email.getChildAt(0);
        TextView message = (TextView) email.getChildAt(1);
        // Passes markup in the error text. border reports which drawable the input's background
        // was made from.
        email.setError("<b>Wrong</b> email");
        print("CustomEditText.setError: message", message.getText() + " shown=" + (message.getVisibility() == View.VISIBLE)
                + " border=" + border(input));
        // Types one character, then reads the message and the border again.
        input.append("a");
        print("  after typing: message shown", (message.getVisibility() == View.VISIBLE) + " border=" + border(input));

        // ErrorView with NotificationPopup
        ErrorView errors = new ErrorView(popup.getId(), activity);
        // A method reference implements FieldID, so the field is identified by its view id.
        FieldID emailField = email::getId;
        errors.setFieldError(emailField, "Already taken");
        print("ErrorView.setFieldError: the field shows", message.getText());
        errors.showPopup(NotificationPopupSeverity.WARNING, "Careful", "Check the <i>form</i>");
        // popupState reads the title, the message and the colours, so the WARNING and ERROR calls
        // can be compared.
        print("ErrorView.showPopup(WARNING)", popupState(popup));
        errors.showPopup(NotificationPopupSeverity.ERROR, "Failed", "Try again");
        print("ErrorView.showPopup(ERROR)", popupState(popup));
        // Moves the main looper's clock forward 250 ms so delayed posts due by then run. The next
        // print shows whether the short timeout has hidden the popup.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
        print("  250 ms later, shown", popup.getVisibility() == View.VISIBLE);

        // NotificationManagerImpl.showDialog(INFO)
        List<NotificationManager.DialogResponse> answers = new ArrayList<>();
        // The title and message are given as strings with both ids left INVALID. The answers
        // collect into the list.
        new NotificationManagerImpl(activity).showDialog(NotificationManager.DialogType.INFO, true,
                InvalidData.INVALID.getInt(), "Saved", InvalidData.INVALID.getInt(), "Your profile was saved",
                android.R.string.ok, InvalidData.INVALID.getInt()).subscribe(answers::add);
        // Robolectric keeps a reference to the most recently shown dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        print("NotificationManagerImpl.showDialog(INFO): showing", dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The alert dialog delivers button presses through the main looper, so idling runs them
        // before the answers are printed.
        idle();
        print("  after OK the dialog answered", answers);

        // Dates
        Date epoch = LongKt.asDate(0L);
        // Printed in the device's time zone, so the date and hour shown vary with it.
        print("0L.asDate()", epoch);
        // selectMonth counts from 1, so passing 3 reads back from readMonth as 2.
        Date picked = DateKt.selectMonth(DateKt.selectDay(epoch, 15), 3);
        print("selectDay(15).selectMonth(3) read back (readMonth is zero-based)", DateKt.readDayOfMonth(picked)
                + " / " + DateKt.readMonth(picked) + " / " + DateKt.readYear(picked));
        // A round trip: the date is formatted in the device's format and then parsed back with the
        // same context.
        String typed = DateKt.format(picked, activity);
        Date birthday = DateUtil.INSTANCE.fromString(typed, activity);
        print("DateUtil.fromString(\"" + typed + "\") in the device's date format", birthday);
        // Measured against today's date, so the number printed grows over time.
        print("DateUtil.getAge(that birthday)", DateUtil.INSTANCE.getAge(birthday));

        // String.parseHtml
        Spanned html = StringExtentionFunctionsKt.parseHtml("<b>Bold</b> text");
        print("\"<b>Bold</b> text\".parseHtml()", html + " bold spans=" + html.getSpans(0, html.length(), StyleSpan.class).length);

        // EditTextStyleCoupler from XML attributes
        AttributeSet style = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.hint, "Name")
                .addAttribute(android.R.attr.text, "Ana")
                .addAttribute(android.R.attr.textColor, "#FF0000")
                .addAttribute(android.R.attr.textSize, "20sp")
                .build();
        EditText name = new EditText(activity);
        // Copies the hint, text, colour and size onto a plain EditText. getTextSize is in pixels,
        // so 20sp prints scaled by the display density.
        EditTextStyleCoupler.INSTANCE.couple(activity, style, name);
        print("EditTextStyleCoupler.couple", "hint=" + name.getHint() + " text=" + name.getText()
                + " color=#" + Integer.toHexString(name.getCurrentTextColor()) + " size=" + name.getTextSize());

        // BasePresenter: the screen ends
        screen.pause().stop().destroy();
        // The activity was destroyed on the line above, so ON_DESTROY has reached the presenter.
        print("BasePresenter after ON_DESTROY: subscription disposed", ticks.isDisposed());
    }

    private static String border(EditText input) {
        // Robolectric's drawable shadow records the resource id the drawable was created from,
        // which tells the two border shapes apart.
        int id = shadowOf(input.getBackground()).getCreatedFromResId();
        // Any other id is printed as a raw number.
        return id == R.drawable.shape_text_view_border_error ? "error" : id == R.drawable.shape_text_view_border ? "normal" : "other(" + id + ")";
    }

    private static String popupState(NotificationPopup popup) {
        TextView title = popup.findViewById(R.id.textView_title);
        TextView text = popup.findViewById(R.id.textView_message);
        // The cast expects the container's background to be a plain colour.
        int background = ((ColorDrawable) popup.findViewById(R.id.constraintLayout_container).getBackground()).getColor();
        // Colours print as hex ARGB, for example ffff0000 for opaque red.
        return "shown=" + (popup.getVisibility() == View.VISIBLE) + " \"" + title.getText() + ": " + text.getText()
                + "\" background=#" + Integer.toHexString(background) + " text=#" + Integer.toHexString(title.getCurrentTextColor());
    }

    private static void idle() {
        // Runs everything already due on the main looper without moving its clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void print(String call, Object result) {
        // Results go to standard output because the example makes no assertions.
        System.out.println(call + ": " + result);
    }
}
