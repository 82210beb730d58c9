package dk.ixmerex.foldersync.enums

/** How the file manager lays out its entries. */
enum class UiListMode {
    List,
    Grid,
}
