/*
 * Aliases the AndroidX Fragment, FragmentManager and FragmentPagerAdapter types under this
 * package's names.
 */
package com.misavan.hapseemate.ui.other.fragmentation.fragment

typealias Fragment = androidx.fragment.app.Fragment
typealias FragmentManager = androidx.fragment.app.FragmentManager
typealias FragmentPagerAdapter = androidx.fragment.app.FragmentPagerAdapter
