package dk.ixmerex.android.providers.enums

/** The kind of storage an account reaches: this machine's file system, or the Dropbox-type cloud service. */
enum class CloudClientType {
    LocalStorage,
    Dropbox,
}
