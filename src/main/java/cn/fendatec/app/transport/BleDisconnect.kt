/*
 * Closes the BLE link of the given transport when invoked.
 */
package cn.fendatec.app.transport

class BleDisconnect(private val transport: WifiDirectTransport) {
    suspend operator fun invoke() {
        transport.bleTransport.disconnect()
    }
}
