/*
 * Pages a fixed array of BaseFM fragments by position. getCount always reports two, so only
 * fragments[0] and fragments[1] are ever requested as pages.
 */
package com.misavan.hapseemate.ui.adapter

import com.misavan.hapseemate.ui.other.BaseFM
import com.misavan.hapseemate.ui.other.fragmentation.fragment.Fragment
import com.misavan.hapseemate.ui.other.fragmentation.fragment.FragmentManager
import com.misavan.hapseemate.ui.other.fragmentation.fragment.FragmentPagerAdapter

class FragmentArrayAdapter(manager: FragmentManager, private val fragments: Array<BaseFM>) : FragmentPagerAdapter(manager, 1) {

    override fun getItem(position: Int): Fragment = fragments[position]

    override fun getCount(): Int = 2

}
