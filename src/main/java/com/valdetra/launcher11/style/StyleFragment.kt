package com.valdetra.launcher11.style

import syu.base.BaseFragment

/** A content page of the expanded media view (MusicContent, RadioContent, BtMusicContent, OnlineContent). */
open class StyleFragment(layoutId: Int) : BaseFragment(layoutId)
