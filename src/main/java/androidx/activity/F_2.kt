package androidx.activity

// OnBackPressedDispatcher: keeps its fallback.
class F_2(val a: Runnable)
