/*
 * Copies the content behind a Uri into a new, randomly named .jpg in the app's plant_images folder
 * and returns that file's Uri string, or null if the copy fails.
 */
package com.example.androidemptyproject.util

import android.content.Context
import android.net.Uri
import java.io.File
import java.util.UUID

object PlantImageStorage {

    fun persistImage(context: Context, source: Uri): String? = runCatching {
        val dir = File(context.filesDir, "plant_images").apply { mkdirs() }
        val target = File(dir, "${UUID.randomUUID()}.jpg")
        context.contentResolver.openInputStream(source)?.use { input ->
            target.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        Uri.fromFile(target).toString()
    }.getOrNull()
}
