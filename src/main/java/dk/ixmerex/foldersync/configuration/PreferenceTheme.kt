package dk.ixmerex.foldersync.configuration

/** The colour scheme the user picked; stored by name. */
enum class PreferenceTheme {
    FolderSync,
    MaterialYou,
    Classic,
    Monochrome,
}
