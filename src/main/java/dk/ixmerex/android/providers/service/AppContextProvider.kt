package dk.ixmerex.android.providers.service

/** The same provider under the name the analytics code imports. */
typealias AppContextProvider = dk.ixmerex.android.providers.client.AppContextProvider
