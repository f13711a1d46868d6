/*
 * Stand-in for the Gravatar library (fr.tkeunebr:gravatar), which no registry serves here. Only the calls
 * that Account/ShowUserFR makes: the avatar address of an e-mail address, the MD5 of the trimmed,
 * lower-case address under the Gravatar avatar path.
 */
package fr.tkeunebr.gravatar;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class Gravatar {

    private final boolean ssl;

    private Gravatar(boolean ssl) {
        this.ssl = ssl;
    }

    public UrlBuilder with(String email) {
        return new UrlBuilder(email);
    }

    public class UrlBuilder {
        private final String email;

        UrlBuilder(String email) {
            this.email = email;
        }

        public String build() {
            String host = ssl ? "https://secure.gravatar.com/avatar/" : "http://www.gravatar.com/avatar/";
            return host + md5(email == null ? "" : email.trim().toLowerCase(Locale.ROOT));
        }
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static class Builder {
        private boolean ssl;

        public Builder ssl() {
            ssl = true;
            return this;
        }

        public Gravatar build() {
            return new Gravatar(ssl);
        }
    }
}
