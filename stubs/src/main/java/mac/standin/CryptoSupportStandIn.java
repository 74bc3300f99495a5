/*
 * Stand-in for the maker's crypto service, which is not available here. A protected value is
 * "{" + Base64(IV + AES/CBC ciphertext) + "}" under the key of the configuration ("crypto.key",
 * Base64 of 16 bytes; a random key when none is set).
 */
package mac.standin;

import com.adobe.granite.crypto.CryptoException;
import com.adobe.granite.crypto.CryptoSupport;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.felix.scr.annotations.Activate;
import org.apache.felix.scr.annotations.Component;
import org.apache.felix.scr.annotations.Service;

@Component
@Service
public class CryptoSupportStandIn implements CryptoSupport {

    private SecretKeySpec key;

    @Activate
    protected void activate(Map<String, Object> properties) {
        byte[] raw = new byte[16];
        Object configured = properties.get("crypto.key");
        if (configured != null) {
            raw = Base64.getDecoder().decode(String.valueOf(configured));
        } else {
            // Without crypto.key, each activation draws a new random key, so text protected before
            // a restart no longer unprotects here; the real service keeps one persistent key.
            new SecureRandom().nextBytes(raw);
        }
        key = new SecretKeySpec(raw, "AES");
    }

    @Override
    public boolean isProtected(String text) {
        if (text == null || text.length() < 2 || !text.startsWith("{") || !text.endsWith("}")) {
            return false;
        }
        try {
            return Base64.getDecoder().decode(text.substring(1, text.length() - 1)).length > 16;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    @Override
    public String unprotect(String protectedText) throws CryptoException {
        try {
            byte[] data = Base64.getDecoder().decode(protectedText.substring(1, protectedText.length() - 1));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(Arrays.copyOf(data, 16)));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            throw new CryptoException("Unable to unprotect the value", e);
        }
    }
}
