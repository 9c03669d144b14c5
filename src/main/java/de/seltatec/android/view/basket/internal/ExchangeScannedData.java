package de.seltatec.android.view.basket.internal;

/**
 * Receives the text of each code the scanner decodes.
 */
public interface ExchangeScannedData {

    void onScannedData(String value);
}
