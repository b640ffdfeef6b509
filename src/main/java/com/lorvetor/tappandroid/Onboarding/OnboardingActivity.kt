/*
 * Runs a four-page swipeable introduction. A ViewPager is fed by an inner FragmentPagerAdapter
 * that builds one PlaceholderFragment per page. Each fragment reads its page index from its
 * arguments Bundle and uses it to look up a caption and an image. Selecting a page sets the
 * opacity of the four indicator views and the button label. The button moves forward one page, or
 * on the last page (index 3) opens SetUpProfileActivity and finishes this activity. The count of
 * 4, the literal 3 and the sizes of the two arrays must stay in step.
 */
package com.lorvetor.tappandroid.Onboarding

import android.content.Intent
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v4.app.FragmentPagerAdapter
import android.support.v4.view.ViewPager
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.lorvetor.tappandroid.R
import kotlinx.android.synthetic.main.activity_onboarding.*
import kotlinx.android.synthetic.main.fragment_onboarding.view.*

class OnboardingActivity : AppCompatActivity() {

    // Null until onCreate assigns it.
    private var sectionsPagerAdapter: SectionsPagerAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_onboarding)

        sectionsPagerAdapter = SectionsPagerAdapter(supportFragmentManager)

        val mViewPager: ViewPager = findViewById(R.id.container)
        mViewPager.adapter = sectionsPagerAdapter

        // Only onPageSelected acts; the other two callbacks are required by the interface and left
        // empty.
        val mPageChangeListener = object: ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(
                position: Int,
                positionOffset: Float,
                positionOffsetPixels: Int
            ) {

            }

            override fun onPageSelected(position: Int) {
                updateIndicators(position)
                // 3 is the last index of the four pages from getCount, so the label changes to
                // START! only there.
                if (position == 3)
                    nextButton.text = "START!"
                else
                    nextButton.text = "NEXT"
            }
        }

        // container is the same ViewPager as mViewPager, reached through the synthetic view
        // binding.
        container.addOnPageChangeListener(mPageChangeListener)

        // onPageSelected is not fired for the page shown at start, so the first indicator is set
        // by hand here.
        updateIndicators(0)

    }

    // The matching indicator gets full opacity and the other three get 0.32; a position outside
    // 0..3 dims all four.
    fun updateIndicators(position: Int){
        page1IndicatorView.alpha = if (position == 0) 1.0f else 0.32f
        page2IndicatorView.alpha = if (position == 1) 1.0f else 0.32f
        page3IndicatorView.alpha = if (position == 2) 1.0f else 0.32f
        page4IndicatorView.alpha = if (position == 3) 1.0f else 0.32f
    }

    // Before the last page it animates one page forward. On index 3 it opens profile setup and
    // calls finish, which takes onboarding off the back stack.
    fun nextButtonClick(view: View){
        if (container.currentItem < 3)
            container.setCurrentItem(container.currentItem+1, true)
        else{
            //start account setup activity
            startActivity(Intent(this, SetUpProfileActivity::class.java).apply {
                putExtra("test", "value")
            })
            finish()

        }
    }

    inner class SectionsPagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            // getItem is called to instantiate the fragment for the given page.
            // Return a PlaceholderFragment (defined as a nested class below).
            return PlaceholderFragment.newInstance(position)
        }

        override fun getCount(): Int {
            // Show 4 total pages.
            return 4
        }

    }


    /**
     * A placeholder fragment containing a simple view.
     */
    class PlaceholderFragment : Fragment() {

        /**
         * Indexed by section number, so it needs one entry per page, in page order.
         */
        val captions = arrayOf("Select what information you want to share",
                                            "Simply choose between your personal " +
                                                    "and professional profiles",
                                            "Enter 'Tapp' Mode",
                    "And tap phones! Now you have your new friend's contact information " +
                                            "and are connected on selected social media platforms!")

        /**
         * Runs parallel to captions: entry i is the background image for page i.
         */
        val imageResources = arrayOf(R.drawable.mockup_1,
                                                    R.drawable.cards,
                                                    R.drawable.page3background,
                                                    R.drawable.mockup_2)

        override fun onCreateView(
                inflater: LayoutInflater, container: ViewGroup?,
                savedInstanceState: Bundle?
        ): View? {
            val rootView = inflater.inflate(R.layout.fragment_onboarding, container, false)
            // Missing arguments fall back to page 0. A number outside 0..3 would throw at the
            // array lookups below.
            val section_number = arguments?.getInt(ARG_SECTION_NUMBER) ?: 0
            rootView.section_label.text = captions[section_number]

            val imageRes = resources.getDrawable(imageResources[section_number])
            val bgImageView = rootView.findViewById<ImageView>(R.id.bgImageView)
            bgImageView.setImageDrawable(imageRes)

            // Pages 0 and 3 use FIT_CENTER so the whole image stays visible. The other pages use
            // CENTER_CROP, which fills the view and trims the edges.
            if (section_number == 0 || section_number == 3){
                rootView.findViewById<ImageView>(R.id.bgImageView).scaleType = ImageView.ScaleType.FIT_CENTER
            }else{

                rootView.findViewById<ImageView>(R.id.bgImageView).scaleType = ImageView.ScaleType.CENTER_CROP
            }

            return rootView
        }


        companion object {
            /**
             * The fragment argument representing the section number for a fragment.
             */
            private const val ARG_SECTION_NUMBER = "section_number"

            /**
             * Returns a new instance of this fragment for the given section
             * number.
             */
            fun newInstance(sectionNumber: Int): PlaceholderFragment {
                // The index goes in the arguments Bundle rather than a constructor, so a fragment
                // the framework recreates keeps its page.
                return PlaceholderFragment().apply {
                    arguments = Bundle().apply {
                        putInt(ARG_SECTION_NUMBER, sectionNumber)
                    }
                }
            }
        }
    }
}
