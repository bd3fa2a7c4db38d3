@file:JvmName("MeFragmentKt")

package com.torbetro.psyciotherapy.room.fragment

/**
 * Private to this file, so MeFragment cannot use it and spells "param1" directly.
 */
private const val ARG_PARAM1 = "param1"
