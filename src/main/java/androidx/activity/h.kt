package androidx.activity

// The lifecycle observer that ties a back-press dispatcher to its activity.
class h(val a: F_2, val b: f.h)
