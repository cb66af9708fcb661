/*
 * Checked exception that BleTransceiver throws when a gatt step does not succeed; it carries only
 * a message picked from a fixed set of codes.
 */
package com.util.io.device.transceiver.ble;

class BleGattException extends Exception {

    /**
     * Constructor
     * @param errorCode
     */
    BleGattException(int errorCode) {
        // Only the message is kept and the code is not stored, so callers can tell failures apart
        // only by the message text.
        super(getErrorMessage(errorCode));
    }

    /**
     * @param errorCode
     * @return the message for the error code
     */
    private static String getErrorMessage(int errorCode) {
        String errorMessage;
        // Codes 1 to 4 cover a null gatt and failed service, characteristic or descriptor lookups;
        // 16 to 18 cover rejected write and notification calls; 32 covers a rejected read.
        switch (errorCode) {
            case 1:
                errorMessage = "Failed because gatt is null.";
                break;
            case 2:
                errorMessage = "Failed at gatt.getService.";
                break;
            case 3:
                errorMessage = "Failed at gatt.getCharacteristic.";
                break;
            case 4:
                errorMessage = "Failed at gatt.getDescriptor.";
                break;
            case 32:
                errorMessage = "Failed at gatt.readCharacteristic.";
                break;
            case 16:
                errorMessage = "Failed at gatt.writeCharacteristic.";
                break;
            case 17:
                errorMessage = "Failed at gatt.writeDescriptor.";
                break;
            case 18:
                errorMessage = "Failed at gatt.setCharacteristicNotification.";
                break;
            // Any other code still builds an exception, with a fixed message saying that the code
            // does not exist.
            default:
                errorMessage = "Wrong error code is assigned. Error code is not existed.";
                break;
        }
        return errorMessage;
    }
}
