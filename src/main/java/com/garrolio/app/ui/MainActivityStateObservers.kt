/*
 * Starts seventeen sibling coroutines in the receiver scope, one for each observeStateN function.
 * All of them get the same MainActivity, run at the same time, and are cancelled together with
 * that scope.
 */
package com.garrolio.app.ui

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Each launch returns at once, so a long-running observer never holds up the ones started after
 * it.
 */
internal fun CoroutineScope.launchStateObservers(activity: MainActivity) {
    launch { observeState1(activity) }
    launch { observeState2(activity) }
    launch { observeState3(activity) }
    launch { observeState4(activity) }
    launch { observeState5(activity) }
    launch { observeState6(activity) }
    launch { observeState7(activity) }
    launch { observeState8(activity) }
    launch { observeState9(activity) }
    launch { observeState10(activity) }
    launch { observeState11(activity) }
    launch { observeState12(activity) }
    launch { observeState13(activity) }
    launch { observeState14(activity) }
    launch { observeState15(activity) }
    launch { observeState16(activity) }
    launch { observeState17(activity) }
}
