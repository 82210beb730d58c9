package dk.ixmerex.foldersync.appstore

/**
 * The channel a build is distributed through. LicenseKeyManager checks licence keys only for
 * [Direct]; any other vendor, such as [Desktop] (the one VendorHolder names), counts as a store build.
 */
enum class Vendor {
    Desktop,
    Direct,
}
