package dk.ixmerex.foldersync.enums

/**
 * What a folder pair filter (v1 sync rule or v2 filter) tests. Name and folder types compare the filter's
 * `stringValue` case-insensitively (a wildcard `*` matches any run of characters); size types compare `longValue`
 * in bytes; age types compare the file's modification age with `longValue` in seconds.
 */
enum class SyncFilterType {
    FileNameEquals,
    FileNameContains,
    FileExtension,
    FolderNameEquals,
    FolderNameContains,
    FilePathContains,
    FileSizeLargerThan,
    FileSizeSmallerThan,
    FileOlderThan,
    FileNewerThan,
}
