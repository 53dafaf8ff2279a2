@file:OptIn(InternalCoroutinesApi::class)

package app.mainthread

import kotlinx.coroutines.Delay
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.MainCoroutineDispatcher

/**
 * Base type of the main-thread dispatcher created in [MainHandler].
 */
public sealed class MainDispatcherBase : MainCoroutineDispatcher(), Delay
