package dk.ixmerex.android.foldersync.compose.util

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import kotlinx.coroutines.flow.StateFlow

/** Collects a view model's state in composition; the one spelling the shared screens use on every platform. */
@Composable
fun <T> StateFlow<T>.kmpCollectAsState(): State<T> = collectAsState()
