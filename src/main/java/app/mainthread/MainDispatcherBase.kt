package app.mainthread

import lg.a2_2
import lg.p0_2

/**
 * Base type of the main-thread dispatcher created in [MainHandler].
 */
public sealed class MainDispatcherBase : a2_2(), p0_2
