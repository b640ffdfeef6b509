/*
 * Walks the onboarding pager from its first page to its last, checks what each page shows, then
 * checks what the final button does. For each page, the expected caption, drawable resource and
 * active dot come from three parallel arrays indexed by page number, so changing the page order
 * means reordering all three arrays together.
 */
package com.lorvetor.tappandroid.Onboarding;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import com.lorvetor.tappandroid.AppTest;
import com.lorvetor.tappandroid.Backend;
import com.lorvetor.tappandroid.R;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class OnboardingActivityTest extends AppTest {

    @Test
    public void fourPagesWithCaptionsImagesAndDotsThenStartOpensProfileSetUp() throws Exception {
        Backend.signUp(Backend.newEmail());
        OnboardingActivity activity = Robolectric.buildActivity(OnboardingActivity.class).setup().get();
        ViewPager pager = activity.findViewById(R.id.container);
        Button next = activity.findViewById(R.id.nextButton);
        String[] captions = {"Select what information you want to share",
                "Simply choose between your personal and professional profiles",
                "Enter 'Tapp' Mode",
                "And tap phones! Now you have your new friend's contact information and are connected on selected social media platforms!"};
        int[] images = {R.drawable.mockup_1, R.drawable.cards, R.drawable.page3background, R.drawable.mockup_2};
        int[] dots = {R.id.page1IndicatorView, R.id.page2IndicatorView, R.id.page3IndicatorView, R.id.page4IndicatorView};
        for (int page = 0; page < 4; page++) {
            // Page 0 is checked as it opens, and each later page is reached by tapping NEXT once,
            // so the pager index must equal the loop counter.
            if (page > 0) Backend.click(activity, "NEXT");
            // One second of main-looper time lets the page change settle before the current item
            // and the dot alphas are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            assertEquals(page, pager.getCurrentItem());
            TextView caption = Backend.find(pager, captions[page]);
            // The background image is looked up beside the caption in the same page view, because
            // the pager holds several pages that all use the id bgImageView.
            ImageView image = ((View) caption.getParent()).findViewById(R.id.bgImageView);
            assertEquals(images[page], shadowOf(image.getDrawable()).getCreatedFromResId());
            for (int dot = 0; dot < 4; dot++) {
                // Only the current page's dot is fully opaque; for example, on page 2 the dots
                // read 0.32, 0.32, 1.0 and 0.32, each compared within 0.001.
                assertEquals(dot == page ? 1.0f : 0.32f, activity.findViewById(dots[dot]).getAlpha(), 0.001f);
            }
            assertEquals(page == 3 ? "START!" : "NEXT", next.getText().toString());
        }
        Backend.click(activity, "START!");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(SetUpProfileActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }
}
