// Stand-in for ML Kit common (com.google.mlkit:common): not served. Only the exception type is
// used; barcode decoding is done with ZXing in the project's BarcodeScannerProcessor.
package com.google.mlkit.common;

public class MlKitException extends Exception
{
    public static final int INVALID_ARGUMENT = 3;

    private final int errorCode;

    public MlKitException(String message, int errorCode)
    {
        super(message);
        this.errorCode = errorCode;
    }

    public int getErrorCode()
    {
        return errorCode;
    }
}
