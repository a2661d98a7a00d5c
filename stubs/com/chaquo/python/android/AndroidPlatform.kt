// Stand-in for Chaquopy's AndroidPlatform (see stubs/com/chaquo/python/Python.kt).
package com.chaquo.python.android

import android.content.Context
import com.chaquo.python.Python

class AndroidPlatform(context: Context) : Python.Platform()
