/*
 * Receives shared content, turns the intent into a list of URIs and runs ShareCheckCoroutine in
 * its own lifecycle scope; an intent with no URI finishes the activity at once.
 */
package com.valtenex.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleCoroutineScope
import app.sync.ShareCheckCoroutine
import kotlinx.coroutines.launch

/**
 * Share target for SEND and SEND_MULTIPLE: collects the shared URIs and runs the share checks,
 * whose dialog and toasts finish it. Its coroutines end with it.
 */
class ShareActivity : Activity(), LifecycleOwner {
    private val scope = LifecycleCoroutineScope()

    override fun getLifecycleScope(): LifecycleCoroutineScope = scope

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val uris = sharedUris(intent)
        if (uris.isEmpty()) {
            finish()
            return
        }
        scope.launch { ShareCheckCoroutine(this@ShareActivity, uris)() }
    }

    override fun onDestroy() {
        // Cancelled before super.onDestroy, so running checks stop before the activity is torn
        // down.
        scope.cancel()
        super.onDestroy()
    }

    @Suppress("DEPRECATION")
    private fun sharedUris(intent: Intent): List<Uri> {
        // Any other action returns an empty list straight away, so its clip data is never read.
        val uris = when (intent.action) {
            // listOfNotNull turns a missing single stream into an empty list, which sends the
            // lookup on to the clip data.
            Intent.ACTION_SEND -> listOfNotNull(intent.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
            Intent.ACTION_SEND_MULTIPLE ->
                intent.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty().filterNotNull()
            else -> return emptyList()
        }
        if (uris.isNotEmpty()) return uris
        // Some senders put the items in the clip data only.
        val clip = intent.clipData ?: return emptyList()
        return (0 until clip.itemCount).mapNotNull { clip.getItemAt(it).uri }
    }
}
