package life.lazyfox.app.data

// Both failures are ignored.
internal suspend fun finishUpload(overwrite: Boolean, id: String, hostId: String, partial: String) {
    runCatching { RelayClient.request("upload.end", obj("id" to id), hostId) }
    // With overwrite, the partial path is kept; only non-overwrite uploads delete it.
    if (overwrite) return
    runCatching { RelayClient.request("fs.delete", obj("path" to partial), hostId) }
}
