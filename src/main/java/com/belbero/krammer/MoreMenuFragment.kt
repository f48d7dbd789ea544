/*
 * Builds a menu screen with five tappable rows, each opening a detail fragment through
 * pushFragment after setting its title from a string resource. initScreen restyles the view of the
 * fragment found by getRootParent. It hides that view's toolbar and paints its tabs and the status
 * bar with the color from getColor. getColor needs the fragment to be attached, so initScreen can
 * only run while a context is available.
 */
package com.belbero.krammer

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.google.android.material.tabs.TabLayout

class MoreMenuFragment : RootFragment() {
    override fun getColor(): Int {
        val con = context
        // The context is null when the fragment is not attached, so the color resource cannot be
        // resolved and the call fails with an exception instead of returning a default.
        if (con != null) {
            return ContextCompat.getColor(con, R.color.shkLogo1)
        } else {
            throw NullPointerException()
        }
    }

    override fun initScreen() {
        val base: Fragment = getRootParent(this)
        // If the root parent has no view yet, the whole block is skipped and nothing is restyled.
        base.view?.run {
            //find toolbar
            val toolbar: RelativeLayout = findViewById(R.id.toolbar)
            toolbar.visibility = View.GONE

            val tabs: TabLayout = findViewById(R.id.tabs)
            tabs.setBackgroundColor(getColor())

            setStatusBarColor(getColor())
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {

        // Passing false leaves attaching the inflated view to the container to the fragment
        // machinery.
        val rootView: View = inflater.inflate(R.layout.fragment_more_menu, container, false)

        val partnerItem: View = rootView.findViewById(R.id.click_partner)
        partnerItem.setOnClickListener(View.OnClickListener {
            val frag = PartnerViewFragment()
            // The title is set before pushFragment so the new fragment already carries it when
            // shown.
            frag.title = resources.getString(R.string.more_section_1_title)
            pushFragment(frag)
        })

        val organisationItem: View = rootView.findViewById(R.id.click_organization)
        organisationItem.setOnClickListener(View.OnClickListener {
            val frag = OrganisationViewFragment()
            frag.title = resources.getString(R.string.more_section_2)
            pushFragment(frag)
        })

        val imprintItem: View = rootView.findViewById(R.id.click_imprint)
        imprintItem.setOnClickListener(View.OnClickListener {
            val frag = ImprintFragment()
            frag.title = resources.getString(R.string.more_section_3)
            pushFragment(frag)
        })

        val privacyItem: View = rootView.findViewById(R.id.click_privacy)
        privacyItem.setOnClickListener(View.OnClickListener {
            val frag = PrivacyFragment()
            frag.title = resources.getString(R.string.more_section_4)
            pushFragment(frag)
        })

        val categoriesItem: View = rootView.findViewById(R.id.click_categories)
        categoriesItem.setOnClickListener(View.OnClickListener {
            val frag = CategoryFragment()
            frag.title = resources.getString(R.string.more_section_5)
            pushFragment(frag)
        })
        return rootView
    }


}
