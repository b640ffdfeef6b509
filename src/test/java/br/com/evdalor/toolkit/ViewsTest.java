/*
 * Drives the toolkit's views inside a Robolectric AppCompatActivity that openScreen builds fresh
 * before every test, so fragments, content views and dialogs never carry over between tests. Each
 * test builds the view under test and uses it the way the app would: an Rx Single, typed text, a
 * timed popup, a dialog click or XML attributes. It then checks what is visible: fragment count,
 * visibility, resource-backed borders, colors and emitted answers. Popup timing is checked by
 * advancing the main looper's clock, not by waiting in real time.
 */
package br.com.evdalor.toolkit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import br.com.evdalor.tookit.R;
import br.com.evdalor.toolkit.core.util.InvalidData;
import br.com.evdalor.toolkit.domain.EditTextStyleCoupler;
import br.com.evdalor.toolkit.domain.entity.NotificationPopupSeverity;
import br.com.evdalor.toolkit.presentation.view.CustomEditText;
import br.com.evdalor.toolkit.presentation.view.ErrorView;
import br.com.evdalor.toolkit.presentation.view.LoadingView;
import br.com.evdalor.toolkit.presentation.view.NotificationManagerImpl;
import br.com.evdalor.toolkit.presentation.view.NotificationPopup;
import br.com.evdalor.toolkit.presentation.view.contract.NotificationManager.DialogResponse;
import br.com.evdalor.toolkit.presentation.view.contract.NotificationManager.DialogType;
import com.lorvetor.tappandroid.AppTest;
import io.reactivex.subjects.SingleSubject;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** The toolkit's views: LoadingView, CustomEditText, ErrorView with NotificationPopup, NotificationManagerImpl, EditTextStyleCoupler. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest extends AppTest {

    private AppCompatActivity activity;

    @Before
    public void openScreen() {
        // setup() takes the activity through create, start and resume, so its support fragment
        // manager can commit fragments and setContentView has a live window.
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
    }

    /**
     * Returns the drawable resource id the shadow recorded when the background was inflated, so
     * the tests can tell the error border from the normal one by id rather than by pixels.
     */
    private static int borderOf(EditText input) {
        return shadowOf(input.getBackground()).getCreatedFromResId();
    }

    @Test
    public void loadingViewShowsItsDialogWhileTheSingleRuns() {
        // A SingleSubject stays pending until onSuccess, which holds the loading dialog open long
        // enough to inspect it.
        SingleSubject<String> task = SingleSubject.create();
        task.compose(new LoadingView(activity.getSupportFragmentManager()).<String>singleChain()).subscribe();

        // Subscribing through singleChain is what adds the dialog fragment; the count is exactly
        // one because the fresh activity starts with no fragments.
        assertEquals(1, activity.getSupportFragmentManager().getFragments().size());
        View spinner = ((LoadingView.LoadingDialogFragment) activity.getSupportFragmentManager().getFragments().get(0)).getView();
        assertTrue(((android.view.ViewGroup) spinner).getChildAt(0) instanceof ProgressBar);

        task.onSuccess("done");
        // Success removes the fragment again, bringing the count back to zero.
        assertEquals(0, activity.getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void customEditTextShowsAnErrorUntilThePersonTypes() {
        CustomEditText field = new CustomEditText(activity);
        activity.setContentView(field);
        EditText input = (EditText) field.getChildAt(0);
        TextView message = (TextView) field.getChildAt(1);
        // Captured before any error, so the color restored after typing can be compared with the
        // field's own starting color.
        int normalColor = input.getCurrentTextColor();

        // The error is given as HTML markup and the message view shows it with the tags removed,
        // so "<b>Wrong</b> email" reads as plain "Wrong email".
        field.setError("<b>Wrong</b> email");
        assertEquals("Wrong email", message.getText().toString());
        assertEquals(View.VISIBLE, message.getVisibility());
        assertEquals(R.drawable.shape_text_view_border_error, borderOf(input));
        assertEquals(ContextCompat.getColor(activity, android.R.color.holo_red_dark), input.getCurrentTextColor());
        // The same error is set again before typing; the next assertions still expect a single
        // keystroke to clear it.
        field.setError("<b>Wrong</b> email");

        // Any text change clears the error: the message goes GONE, taking no space, and the border
        // and text color return to their normal values.
        input.append("a");
        assertEquals(View.GONE, message.getVisibility());
        assertEquals(R.drawable.shape_text_view_border, borderOf(input));
        assertEquals(normalColor, input.getCurrentTextColor());
    }

    @Test
    public void errorViewReachesTheFieldAndShowsPopupsUntilTheirTimeout() {
        CustomEditText field = new CustomEditText(activity);
        field.setId(View.generateViewId());
        // The popup's timeout comes from the timeout attribute set to timeoutShort; the looper
        // steps below show it works out to 200 ms.
        AttributeSet shortTimeout = Robolectric.buildAttributeSet().addAttribute(R.attr.timeout, "timeoutShort").build();
        NotificationPopup popup = new NotificationPopup(activity, shortTimeout);
        popup.setId(View.generateViewId());
        LinearLayout form = new LinearLayout(activity);
        form.addView(popup);
        form.addView(field);
        // ErrorView receives only the popup's id and the activity, so both views are attached to
        // the content view before it is built.
        activity.setContentView(form);
        ErrorView errors = new ErrorView(popup.getId(), activity);
        TextView title = popup.findViewById(R.id.textView_title);
        View container = popup.findViewById(R.id.constraintLayout_container);

        // The field is passed as a supplier of its id; the message lands in the field's second
        // child, the same TextView CustomEditText uses for its own errors.
        errors.setFieldError(field::getId, "Already taken");
        assertEquals("Already taken", ((TextView) field.getChildAt(1)).getText().toString());

        errors.showPopup(NotificationPopupSeverity.WARNING, "Careful", "Check the form");
        assertEquals(View.VISIBLE, popup.getVisibility());
        assertEquals("Careful", title.getText().toString());
        // Each severity sets both the container's background color and the title's text color;
        // WARNING and ERROR are each checked against their expected pair.
        assertEquals(Color.parseColor("#FFC107"), ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(Color.parseColor("#212121"), title.getCurrentTextColor());

        // 150 ms in, the first popup is still up when the second is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
        errors.showPopup(NotificationPopupSeverity.ERROR, "Failed", "Try again");
        assertEquals(Color.parseColor("#D32F2F"), ((ColorDrawable) container.getBackground()).getColor());
        assertEquals(Color.WHITE, title.getCurrentTextColor());

        // Worked timing: 150 + 199 = 349 ms after the first popup it is still visible, so the
        // second showPopup restarted the countdown; one more millisecond reaches 200 ms after the
        // second call and hides it.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(199));
        assertEquals(View.VISIBLE, popup.getVisibility());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertEquals(View.GONE, popup.getVisibility());
    }

    @Test
    public void infoDialogAnswersAcceptThenDismiss() {
        List<DialogResponse> answers = new ArrayList<>();
        // INVALID is passed for the title and message resource ids, so the literal strings are
        // shown instead; it is also passed for the negative button, which then stays hidden.
        new NotificationManagerImpl(activity).showDialog(DialogType.INFO, true,
                InvalidData.INVALID.getInt(), "Saved", InvalidData.INVALID.getInt(), "Your profile was saved",
                android.R.string.ok, InvalidData.INVALID.getInt()).subscribe(answers::add);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Your profile was saved", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(View.GONE, dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getVisibility());

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs what the click posted, so the dismissal arrives after the
        // acceptance and both reach the list in that order.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(DialogResponse.ACCEPT, DialogResponse.DISMISS), answers);
    }

    @Test
    public void styleCouplerAppliesTheXmlAttributes() {
        // Robolectric parses these attribute values as inflation from XML would: a color string
        // and a pixel dimension.
        AttributeSet attributes = Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.hint, "Name")
                .addAttribute(android.R.attr.text, "Ana")
                .addAttribute(android.R.attr.textColor, "#FF0000")
                .addAttribute(android.R.attr.textSize, "20px")
                .build();
        EditText target = new EditText(activity);
        EditTextStyleCoupler.INSTANCE.couple(activity, attributes, target);

        assertEquals("Name", target.getHint().toString());
        assertEquals("Ana", target.getText().toString());
        assertEquals(Color.RED, target.getCurrentTextColor());
        // "20px" is an absolute size and getTextSize reports pixels, so it returns exactly 20 with
        // no density scaling.
        assertEquals(20f, target.getTextSize(), 0f);
    }
}
