/*
 * Without an apdu key the lateinit stays unset, and reading it throws.
 */
package com.melvalio.smartcard

import app.tauri.annotation.InvokeArg

@InvokeArg
class TransmitArgs {
    lateinit var apdu: String // Command APDU as a hex string
}
