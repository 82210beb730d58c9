package dk.ixmerex.android.providers.service

/** The same provider under the name the analytics code imports (DESIGN.md §3). */
typealias AppContextProvider = dk.ixmerex.android.providers.client.AppContextProvider
