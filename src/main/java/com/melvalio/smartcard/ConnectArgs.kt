/*
 * reader stays null when the connect call's JSON has no such key.
 */
package com.melvalio.smartcard

import app.tauri.annotation.InvokeArg

@InvokeArg
class ConnectArgs {
    var reader: String? = null // Reader name, or a device path
}
