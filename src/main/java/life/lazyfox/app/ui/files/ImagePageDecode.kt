/*
 * Decodes an image file for a page by delegating directly to decodeImage, passing its nullable
 * Drawable through.
 */
package life.lazyfox.app.ui.files

import android.graphics.drawable.Drawable

import java.io.File

suspend fun decodeImagePage(file: File): Drawable? = decodeImage(file)
