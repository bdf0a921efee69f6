package androidx.lifecycle

// The view model that holds an owner's saved-state handles.
class SavedStateHandlesVM
