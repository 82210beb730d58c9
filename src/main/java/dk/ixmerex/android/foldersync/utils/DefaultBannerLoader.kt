package dk.ixmerex.android.foldersync.utils

/** The banner loader the list screens take; this build shows no ads, so there is nothing to load. */
class DefaultBannerLoader
