/*
 * Converts between barcode format names and ZXing BarcodeFormat values through two hand-written
 * comparison chains that list the same 17 formats in the same order. The strings equal the enum
 * constant names, so formatName(parseBarcodeFormat(s)) returns s for each of those 17 names.
 * Outside that set the two methods are not inverses: parsing falls back to QR_CODE, while
 * formatting yields "no barcode" or "unknown", and both of those strings parse back to QR_CODE.
 */
package com.galsazo.anxinsao.history;

import com.google.zxing.BarcodeFormat;

/**
 * Parses and formats the supported barcodes
 */
public class BarcodeFormats {
    /**
     * Parse the indicated string and return the respective property of BarcodeFormat
     * @param format the name of the barcode format
     * @return the matching barcode format or BarcodeFormat.QR_CODE if no match or format is null
     */
    public static BarcodeFormat parseBarcodeFormat(String format){
        // Matching uses String.equals, so it is exact and case-sensitive: "ean_8" or " EAN_8"
        // falls through to QR_CODE just like an unrecognised name. The method never returns null
        // and never throws, unlike BarcodeFormat.valueOf, which throws IllegalArgumentException
        // for an unknown name. The null test must come first because every later step calls
        // format.equals. A new format needs a branch here and a matching branch in formatName,
        // keeping the two lists aligned.
        return format == null ? BarcodeFormat.QR_CODE   :
                format.equals("QR_CODE") ?              BarcodeFormat.QR_CODE:
                        format.equals("EAN_8") ?        BarcodeFormat.EAN_8:
                                format.equals("EAN_13") ?       BarcodeFormat.EAN_13:
                                        format.equals("AZTEC") ?        BarcodeFormat.AZTEC:
                                                format.equals("CODABAR") ?      BarcodeFormat.CODABAR:
                                                        format.equals("CODE_39") ?      BarcodeFormat.CODE_39:
                                                                format.equals("CODE_93") ?      BarcodeFormat.CODE_93:
                                                                        format.equals("CODE_128") ?     BarcodeFormat.CODE_128:
                                                                                format.equals("DATA_MATRIX") ?  BarcodeFormat.DATA_MATRIX:
                                                                                        format.equals("ITF") ?          BarcodeFormat.ITF:
                                                                                                format.equals("MAXICODE") ?     BarcodeFormat.MAXICODE:
                                                                                                        format.equals("PDF_417") ?      BarcodeFormat.PDF_417:
                                                                                                                format.equals("RSS_14") ?       BarcodeFormat.RSS_14:
                                                                                                                        format.equals("RSS_EXPANDED") ? BarcodeFormat.RSS_EXPANDED:
                                                                                                                                format.equals("UPC_A") ?        BarcodeFormat.UPC_A:
                                                                                                                                        format.equals("UPC_E") ?        BarcodeFormat.UPC_E:
                                                                                                                                                format.equals("UPC_EAN_EXTENSION") ?    BarcodeFormat.UPC_EAN_EXTENSION:   BarcodeFormat.QR_CODE;

    }

    /**
     * Returns the name of the barcode format, "no barcode" if null is passed, or "unknown" if no match
     * @param format the barcode format to be formated
     * @return the name of the format
     */
    public static String formatName(BarcodeFormat format){
        // Null is tested first so equals is never called on null, and "unknown" is reached only
        // for a BarcodeFormat constant missing from this chain. The fallbacks do not round-trip:
        // formatName(null) gives "no barcode", and parseBarcodeFormat("no barcode") gives QR_CODE,
        // so a stored "no barcode" comes back as a QR code entry.
        return format == null ?                     "no barcode" :
                format.equals(BarcodeFormat.QR_CODE)?               "QR_CODE":
                        format.equals(BarcodeFormat.EAN_8)?                 "EAN_8":
                                format.equals(BarcodeFormat.EAN_13)?                "EAN_13":
                                        format.equals(BarcodeFormat.AZTEC)?                 "AZTEC":
                                                format.equals(BarcodeFormat.CODABAR)?               "CODABAR":
                                                        format.equals(BarcodeFormat.CODE_39)?               "CODE_39":
                                                                format.equals(BarcodeFormat.CODE_93)?               "CODE_93":
                                                                        format.equals(BarcodeFormat.CODE_128)?              "CODE_128":
                                                                                format.equals(BarcodeFormat.DATA_MATRIX)?           "DATA_MATRIX":
                                                                                        format.equals(BarcodeFormat.ITF)?                   "ITF":
                                                                                                format.equals(BarcodeFormat.MAXICODE)?              "MAXICODE":
                                                                                                        format.equals(BarcodeFormat.PDF_417)?               "PDF_417":
                                                                                                                format.equals(BarcodeFormat.RSS_14)?                "RSS_14":
                                                                                                                        format.equals(BarcodeFormat.RSS_EXPANDED)?          "RSS_EXPANDED":
                                                                                                                                format.equals(BarcodeFormat.UPC_A)?                 "UPC_A":
                                                                                                                                        format.equals(BarcodeFormat.UPC_E)?                 "UPC_E":
                                                                                                                                                format.equals(BarcodeFormat.UPC_EAN_EXTENSION)?     "UPC_EAN_EXTENSION": "unknown";
    }
}
