package app.bridge

object FileExtensions {
    /** The extensions a mini-app may save files with. */
    val allowed = setOf(
        "pdf", "txt", "csv", "json", "xml", "png", "jpg", "jpeg", "gif", "webp",
        "doc", "docx", "xls", "xlsx", "ppt", "pptx", "zip"
    )
}
