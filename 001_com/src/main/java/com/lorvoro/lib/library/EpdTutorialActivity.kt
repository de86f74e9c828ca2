/*
 * Runs a four-page tutorial in a pager whose indicator image and previous, next and got-it buttons
 * change with the page. The next and previous buttons, left and right swipes and the device's page
 * keys all go through goToPage, which moves the pager without animation and then calls
 * showPageState to set the controls for that index. Dismiss and got-it both close the activity.
 * initViews must run after setContentView, and navigation needs the pager to have been found,
 * since goToPage dereferences it with !!.
 */
package com.lorvoro.lib.library

import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.bn.nook.util.NookUtils
import com.lorvoro.lib.epdcommon.EpdKeyUtils
import com.lorvoro.lib.library.view.SwipeViewPager
import com.lorvoro.lib.library.view.TutorialPageFragment

import com.lorvoro.app.lib.R.drawable as DrawableIds
import com.lorvoro.app.lib.R.layout as LayoutIds
import com.lorvoro.app.lib.R.id as ViewIds

import adapters.TutorialPagerAdapter

class EpdTutorialActivity : AppCompatActivity() {
    private var previousPageButton: LinearLayout? = null
    private var nextPageButton: LinearLayout? = null
    private var dismissButton: TextView? = null
    private var gotItButton: TextView? = null
    private var tutorialPager: SwipeViewPager? = null
    private var indicatorImage: ImageView? = null
    private var pagerAdapter: TutorialPagerAdapter? = null

    private fun showFirstPageState() {
        previousPageButton?.visibility = View.GONE
        nextPageButton?.visibility = View.VISIBLE
        gotItButton?.visibility = View.GONE

        indicatorImage?.setImageResource(DrawableIds.ic_page_indicator_1)
    }

    private fun showSecondPageState() {
        previousPageButton?.visibility = View.VISIBLE
        nextPageButton?.visibility = View.VISIBLE
        gotItButton?.visibility = View.GONE

        indicatorImage?.setImageResource(DrawableIds.ic_page_indicator_2)
    }

    private fun showThirdPageState() {
        previousPageButton?.visibility = View.VISIBLE
        nextPageButton?.visibility = View.VISIBLE
        gotItButton?.visibility = View.GONE

        indicatorImage?.setImageResource(DrawableIds.ic_page_indicator_3)
    }

    /**
     * Only the last page hides next and shows got-it, the only control besides dismiss that ends
     * the tutorial.
     */
    private fun showFourthPageState() {
        previousPageButton?.visibility = View.VISIBLE
        nextPageButton?.visibility = View.GONE
        gotItButton?.visibility = View.VISIBLE

        indicatorImage?.setImageResource(DrawableIds.ic_page_indicator_4)
    }

    /**
     * Steps one from the pager's current item with no bounds check, so from page 0 the previous
     * step asks for -1 and from page 3 the next step asks for 4.
     */
    private fun goToNextPage() {
        goToPage(tutorialPager!!.currentItem + 1)
    }

    private fun goToPreviousPage() {
        goToPage(tutorialPager!!.currentItem - 1)
    }

    /**
     * Maps an index to its control state; numbers outside 0..3 match no branch, so the buttons and
     * indicator keep their previous state, as happens when stepping past either end.
     */
    private fun showPageState(itemNumber: Int) {
        if (itemNumber == PAGE_FIRST) {
            showFirstPageState()
        } else if (itemNumber == PAGE_SECOND) {
            showSecondPageState()
        } else if (itemNumber == PAGE_THIRD) {
            showThirdPageState()
        } else if (itemNumber == PAGE_FOURTH) {
            showFourthPageState()
        }
}

    private fun goToPage(itemNumber: Int) {
        // false turns off the scroll animation, and showPageState below gets the requested index
        // rather than the pager's resulting currentItem.
        tutorialPager!!.setCurrentItem(itemNumber, false)
        System.out.println("tutorialPager!!.currentItem = $itemNumber")

        showPageState(itemNumber)
    }

    private fun initViews() {

        // dismiss the activity if tap dismiss/got it button
        dismissButton = findViewById(ViewIds.button_dismiss) as TextView?
        dismissButton?.let { dismissButton: TextView ->
            dismissButton.setOnClickListener {
                finish()
            }
        }

        gotItButton = findViewById(ViewIds.button_got_it) as TextView?
        gotItButton?.let { gotItButton: TextView ->
            gotItButton.setOnClickListener {
                finish()
            }
        }

        previousPageButton = findViewById(ViewIds.previous_page_button) as LinearLayout?
        previousPageButton?.let { previousPageButton: LinearLayout ->
            previousPageButton.setOnClickListener {
                goToPreviousPage()
            }
        }

        nextPageButton = findViewById(ViewIds.next_page_button) as LinearLayout?
        nextPageButton?.let { nextPageButton: LinearLayout ->
            nextPageButton.setOnClickListener {
                goToNextPage()
            }
        }

        // The indicator must be found before the showPageState call below sets its first image;
        // that call touches only the buttons and indicator, so it works before the pager exists.
        indicatorImage = findViewById(ViewIds.tutorial_indicator) as ImageView?

        // Initially, set the first page state
        showPageState(PAGE_FIRST)

        // create and set the adapter
        pagerAdapter = TutorialPagerAdapter(getSupportFragmentManager())
        tutorialPager = findViewById(ViewIds.tutorial_pager) as SwipeViewPager?
        tutorialPager?.let { tutorialPager: SwipeViewPager ->
            tutorialPager.adapter = pagerAdapter
        }

        // Swiping left goes forward and right goes back, matching the next and previous buttons;
        // up and down only log.
        tutorialPager?.setOnSwipeListener(
            object : com.lorvoro.lib.library.view.SwipeViewPager.OnSwipeListener {
                override fun onSwipeUp() {
                    System.out.println("onSwipeUp")
                }
                override fun onSwipeLeft() {
                    System.out.println("onSwipeLeft")
                    goToNextPage()
                }
                override fun onSwipeDown() {
                    System.out.println("onSwipeDown")
                }
                override fun onSwipeRight() {
                    System.out.println("onSwipeRight")
                    goToPreviousPage()
                }
            })

        // The four fragments are then added in index order 0 to 3 with empty titles, after the
        // adapter is attached; their positions must match the page constants for showPageState to
        // pick the right controls.
        indicatorImage = findViewById(ViewIds.tutorial_indicator) as ImageView?

        pagerAdapter?.addPage(TutorialPageFragment.newInstance(PAGE_FIRST), "")

        pagerAdapter?.addPage(TutorialPageFragment.newInstance(PAGE_SECOND), "")

        pagerAdapter?.addPage(TutorialPageFragment.newInstance(PAGE_THIRD), "")

        pagerAdapter?.addPage(TutorialPageFragment.newInstance(PAGE_FOURTH), "")
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        NookUtils.configureActivity(this, 5)
        setContentView(LayoutIds.activity_epd_tutorial)

        initViews()
    }

    /**
     * Page keys navigate, but every key, those two included, is still passed to the default
     * handler, whose result is returned.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (EpdKeyUtils.isNextPageKey(keyCode)) { // next
            goToNextPage()
        } else if (EpdKeyUtils.isPreviousPageKey(keyCode)) { // previous
            goToPreviousPage()
        }

        return super.onKeyDown(keyCode, event)
    }

    /**
     * Pager positions of the four pages, compared against by showPageState and used to create the
     * fragments.
     */
    companion object {
        private val PAGE_FIRST = 0
        private val PAGE_SECOND = 1
        private val PAGE_THIRD = 2
        private val PAGE_FOURTH = 3
    }
}
