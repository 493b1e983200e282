// Part of the stand-in backend: the token scheme shared by the sign-in and billing stand-ins and the server.
package stubserver;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stand-in for the signing done by the outside services (Google ID tokens, Facebook tokens,
 * Play purchase tokens) and checked by the stand-in backend: base64url(claims JSON) + "." +
 * base64url(HMAC-SHA256 with the issuer's key). The sign-in and billing stand-ins sign; the
 * backend verifies.
 */
public final class StandInTokens {

    private static final SecureRandom RANDOM = new SecureRandom();

    private StandInTokens() { }

    private static byte[] mac(String issuer, String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(("stand-in signing key for " + issuer).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Signs the claims (plus "iss" = issuer) with the issuer's key. */
    public static String sign(String issuer, Map<String, String> claims) {
        Map<String, String> all = new LinkedHashMap<>();
        all.put("iss", issuer);
        all.putAll(claims);
        String[] kv = new String[all.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> e : all.entrySet()) {
            kv[i++] = e.getKey();
            kv[i++] = e.getValue();
        }
        Base64.Encoder enc = Base64.getUrlEncoder().withoutPadding();
        String body = enc.encodeToString(Json.object(kv).getBytes(StandardCharsets.UTF_8));
        return body + "." + enc.encodeToString(mac(issuer, body));
    }

    /** The claims of a token signed for this issuer, or null for anything else. */
    public static Map<String, String> verify(String issuer, String token) {
        if (token == null) {
            return null;
        }
        int dot = token.indexOf('.');
        if (dot < 1 || dot != token.lastIndexOf('.')) {
            return null;
        }
        String body = token.substring(0, dot);
        try {
            byte[] sig = Base64.getUrlDecoder().decode(token.substring(dot + 1));
            if (!MessageDigest.isEqual(sig, mac(issuer, body))) {
                return null;
            }
            Map<String, String> claims = Json.parseObject(new String(Base64.getUrlDecoder().decode(body), StandardCharsets.UTF_8));
            return issuer.equals(claims.get("iss")) ? claims : null;
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** A fresh Play purchase token bound to the product id. */
    public static String purchaseToken(String productId) {
        byte[] id = new byte[12];
        RANDOM.nextBytes(id);
        return sign("play", Map.of("productId", productId,
                "purchase", Base64.getUrlEncoder().withoutPadding().encodeToString(id)));
    }

    /** True when the token is a Play purchase token made for this product id. */
    public static boolean isPurchaseToken(String token, String productId) {
        Map<String, String> claims = verify("play", token);
        return claims != null && claims.get("productId") != null && claims.get("productId").equals(productId);
    }
}
