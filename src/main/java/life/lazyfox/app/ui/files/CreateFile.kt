package life.lazyfox.app.ui.files

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.result.contract.ActivityResultContract

/** ACTION_CREATE_DOCUMENT with an initial name (first) and MIME type (second).
 *  Result: the new document's Uri, or null if the picker was cancelled. */
private class CreateFile : ActivityResultContract<Pair<String, String>, Uri?>() {
    /**
     * CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
     */
    override fun createIntent(context: Context, input: Pair<String, String>) =
        Intent(Intent.ACTION_CREATE_DOCUMENT)
            .addCategory(Intent.CATEGORY_OPENABLE)
            .setType(input.second)
            .putExtra(Intent.EXTRA_TITLE, input.first)

    /**
     * A cancelled picker returns RESULT_CANCELED, which maps to null.
     */
    override fun parseResult(resultCode: Int, intent: Intent?): Uri? =
        if (resultCode == android.app.Activity.RESULT_OK) intent?.data else null
}
