/*
 * Checked exception for BleConnection's GATT steps: the constructor turns a numeric code into a
 * fixed message naming the step that failed.
 */
package com.dradador.transport;

class GattException extends Exception {
    GattException(int errorCode) {
        super(describeError(errorCode));
    }

    /**
     * Code 1 is a missing client, 2–4 are lookups that found nothing, 16–18 are calls that
     * returned false, and 32 names readCharacteristic.
     */
    private static String describeError(int errorCode){
        String errorMessage = "";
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
            case 16:
                errorMessage = "Failed at gatt.writeCharacteristic.";
                break;
            case 17:
                errorMessage = "Failed at gatt.writeDescriptor.";
                break;
            case 18:
                errorMessage = "Failed at gatt.setCharacteristicNotification.";
                break;
            case 32:
                errorMessage = "Failed at gatt.readCharacteristic.";
                break;
            // An unknown code still builds an exception, with this generic message.
            default:
                errorMessage = "Wrong error code is assigned. Error code is not existed.";
                break;
        }

        return errorMessage;
    }
}
