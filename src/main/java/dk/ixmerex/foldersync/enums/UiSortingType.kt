package dk.ixmerex.foldersync.enums

/** Order of accounts and folder pairs in lists: the user's own order (`sortIndex`) or by name. */
enum class UiSortingType {
    User,
    AlphabeticalAsc,
    AlphabeticalDesc,
}
