package androidx.activity

import java.util.concurrent.Executor
import kotlin.jvm.functions.Function0

// FullyDrawnReporter: keeps the executor and the callback that reports the activity fully drawn.
class v_2(val a: Executor, val b: Function0<Any?>)
