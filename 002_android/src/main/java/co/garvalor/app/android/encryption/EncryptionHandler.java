package co.garvalor.app.android.encryption;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import co.garvalor.app.android.ConfigManager;
import co.garvalor.app.android.LemLog;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Keeps the SDK's RSA key pair and decrypts encrypted push payloads. The pair is made once and
 * kept through ConfigManager.setRSAKeys; its public key is what registerPublicKey sends. An
 * encrypted payload comes as data1, the AES-encrypted JSON (Base64 of the 12-byte GCM IV followed
 * by the cipher text, per AESConfig), and data2, the AES key encrypted with that public key.
 */
public class EncryptionHandler {
    private static final String RSA_ALGORITHM = "RSA";
    private static final String RSA_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final int RSA_KEY_SIZE = 2048;
    private static final int GCM_IV_LENGTH = 12;

    private static EncryptionHandler instance;
    private final ConfigManager configManager;

    private EncryptionHandler(Context context) {
        configManager = ConfigManager.getInstance(context);
    }

    public static synchronized EncryptionHandler getInstance(Context context) {
        if (instance == null) {
            instance = new EncryptionHandler(context);
        }
        return instance;
    }

    /**
     * Returns the public key (X.509, Base64). The key pair is made and stored on the first call,
     * and again only if a stored key has gone.
     */
    public synchronized String getPublicKey() throws Exception {
        String publicKey = configManager.getRSAPublicKey();
        if (TextUtils.isEmpty(publicKey) || TextUtils.isEmpty(configManager.getRSAPrivateKey())) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(RSA_ALGORITHM);
            generator.initialize(RSA_KEY_SIZE);
            KeyPair keyPair = generator.generateKeyPair();
            publicKey = Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP);
            configManager.setRSAKeys(publicKey,
                    Base64.encodeToString(keyPair.getPrivate().getEncoded(), Base64.NO_WRAP));
        }
        return publicKey;
    }

    /**
     * Decrypts data (data1) with the AES key that encryptedKey (data2) carries. Returns null, after
     * logging, when either cannot be decrypted.
     */
    public String decrypt(String data, String encryptedKey) {
        try {
            byte[] privateKeyBytes = Base64.decode(configManager.getRSAPrivateKey(), Base64.NO_WRAP);
            PrivateKey privateKey = KeyFactory.getInstance(RSA_ALGORITHM)
                    .generatePrivate(new PKCS8EncodedKeySpec(privateKeyBytes));
            Cipher rsaCipher = Cipher.getInstance(RSA_TRANSFORMATION);
            rsaCipher.init(Cipher.DECRYPT_MODE, privateKey);
            byte[] aesKey = rsaCipher.doFinal(Base64.decode(encryptedKey, Base64.DEFAULT));

            byte[] payload = Base64.decode(data, Base64.DEFAULT);
            Cipher aesCipher = Cipher.getInstance(AESConfig.TRANSFORMATION);
            aesCipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(aesKey, AESConfig.ALGORITHM),
                    new GCMParameterSpec(AESConfig.GCMParameterSpecLen, payload, 0, GCM_IV_LENGTH));
            byte[] plain = aesCipher.doFinal(payload, GCM_IV_LENGTH, payload.length - GCM_IV_LENGTH);
            return new String(plain, StandardCharsets.UTF_8);
        } catch (Exception e) {
            LemLog.error("EncryptionHandler.decrypt. Payload could not be decrypted " + e);
            return null;
        }
    }
}
