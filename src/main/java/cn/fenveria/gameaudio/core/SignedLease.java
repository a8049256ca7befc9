/*
 * Checks an RSA signature with SHA-256 over a URL-safe Base64 payload against a PEM public key. It
 * returns the decoded payload as UTF-8 text. It throws SecurityException when a size limit is
 * exceeded or the signature does not verify.
 */
package cn.fenveria.gameaudio.core;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

public final class SignedLease {
    public static String verify(String payload, String signature, String publicKeyPem) throws Exception {
        // The size limits apply to the encoded strings and are checked before any decoding.
        if (payload == null || payload.length() > 12_000 || signature == null || signature.length() > 1_024) throw new SecurityException("Invalid lease size");
        // Removing the PEM markers and all whitespace leaves the standard Base64 body of the X.509
        // key.
        String body = publicKeyPem.replace("-----BEGIN PUBLIC KEY-----", "").replace("-----END PUBLIC KEY-----", "").replaceAll("\\s", "");
        PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(body)));
        byte[] data = Base64.getUrlDecoder().decode(payload); Signature verifier = Signature.getInstance("SHA256withRSA");
        verifier.initVerify(key); verifier.update(data);
        // The signature is checked over the decoded payload bytes, not over the Base64 text.
        if (!verifier.verify(Base64.getUrlDecoder().decode(signature))) throw new SecurityException("Server signature rejected");
        return new String(data, StandardCharsets.UTF_8);
    }
}
