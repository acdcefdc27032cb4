package inhale.rip.snowtime.viewmodel

/**
 * Log tag for this file's messages.
 */
private const val TAG = "MainViewModel"
