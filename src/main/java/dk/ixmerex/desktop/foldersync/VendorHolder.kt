/*
 * Fixes the vendor to Vendor.Desktop for this desktop application.
 */
package dk.ixmerex.desktop.foldersync

import dk.ixmerex.foldersync.appstore.Vendor

object VendorHolder {
    val vendor: Vendor = Vendor.Desktop
}
