package life.lazyfox.app.data

import kotlinx.serialization.Serializable

/** 文件系统 stat 元数据. */
@Serializable
data class FsStat(
    val path: String = "",
    val dir: Boolean = false,
    val size: Long = 0,
    val mtime: Long = 0,
    val mode: String = "",
    val mime: String = "",
)
