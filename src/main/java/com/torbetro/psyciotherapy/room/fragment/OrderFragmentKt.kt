@file:JvmName("OrderFragmentKt")

package com.torbetro.psyciotherapy.room.fragment

/**
 * Private to this file, so OrderFragment spells "param1" directly.
 */
private const val ARG_PARAM1 = "param1"
