/*
 * Maps integer language codes 0 to 8 to short language tags shown in source labels; the constants
 * name each code and getIdioma turns a code into its tag.
 */
package com.dalmevan.manga_reader.masters;

public class CoreIdiomas {
    public static final Integer INGLES = 0;
    public static final Integer ESPANOL = 1;
    public static final Integer PORTUGUES = 2;
    public static final Integer FRANCES = 3;
    public static final Integer ITALIANO = 4;
    public static final Integer RUSO = 5;
    public static final Integer CHINO = 6;
    public static final Integer ALEMAN = 7;
    public static final Integer RAW = 8;

    /**
     * Any code outside 0 to 8 yields an empty string, so for example -1 or 9 gives "" rather than
     * throwing.
     */
    public static String getIdioma(int codIdioma) {
        String result;

        switch (codIdioma) {
            case 0:
                result = "EN";
                break;
            case 1:
                result = "ES";
                break;
            case 2:
                result = "PT";
                break;
            case 3:
                result = "FR";
                break;
            case 4:
                result = "IT";
                break;
            case 5:
                result = "RU";
                break;
            case 6:
                result = "CN";
                break;
            case 7:
                result = "DE";
                break;
            case 8:
                result = "RAW";
                break;
            default:
                result = "";
        }

        return result;
    }
}
