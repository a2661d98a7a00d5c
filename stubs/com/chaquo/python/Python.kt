// Stand-in for the Chaquopy runtime (com.chaquo.python), which needs Android's native Python and
// does not run on the JVM. It runs the project's own modules from src/main/python in Debian's
// python3 (where Debian's yt-dlp is installed); only the members the app calls are here.
package com.chaquo.python

import org.json.JSONArray
import java.io.File

class Python private constructor() {
    fun getModule(name: String): PyObject = PyObject(name, null)

    companion object {
        private var instance: Python? = null

        @JvmStatic
        @Synchronized
        fun isStarted(): Boolean = instance != null

        @JvmStatic
        @Synchronized
        fun start(platform: Python.Platform) {
            check(instance == null) { "Python already started" }
            instance = Python()
        }

        @JvmStatic
        @Synchronized
        fun getInstance(): Python = instance ?: throw IllegalStateException("Python is not started")
    }

    open class Platform
}

/** A module, or the str() of a call's result. */
class PyObject internal constructor(private val module: String, private val text: String?) {
    fun callAttr(name: String, vararg args: Any?): PyObject {
        val script = "import json, sys, importlib\n" +
            "result = getattr(importlib.import_module(sys.argv[1]), sys.argv[2])(*json.loads(sys.argv[3]))\n" +
            "sys.stdout.write(str(result))\n"
        val process = ProcessBuilder(
            System.getProperty("chaquopy.python", "/usr/bin/python3"), "-c", script,
            module, name, JSONArray(args.toList()).toString(),
        ).apply {
            environment()["PYTHONPATH"] = File(System.getProperty("chaquopy.path", "src/main/python")).absolutePath
        }.start()
        val output = process.inputStream.bufferedReader().readText()
        val errors = process.errorStream.bufferedReader().readText()
        if (process.waitFor() != 0) throw PyException(errors.lines().lastOrNull { it.isNotBlank() } ?: "python failed")
        return PyObject(module, output)
    }

    override fun toString(): String = text ?: "<module '$module'>"
}

class PyException(message: String) : RuntimeException(message)
