/*
 * Holds the AES algorithm name, the GCM no-padding transformation and a 128 length for GCM
 * parameters.
 */
package co.garvalor.app.android.encryption;

public class AESConfig {

    public static String ALGORITHM = "AES";
    /**
     * transformation consists of "Algorithm/Mode/padding"
     */
    public static String TRANSFORMATION = "AES/GCM/NoPadding";

    public static int GCMParameterSpecLen = 128;
}
