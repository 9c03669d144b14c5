package de.seltatec.android.core.security;

import de.seltatec.android.core.utils.encryption.MD5Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;

/**
 * Signs web service URLs with the shared key of the configuration (LVBPhrase), so the server can
 * tell requests of the app from others.
 * <p>
 * The checksum is built like the newsletter checksum: the signed parameters as name followed by
 * value, one after the other, then "code" followed by the key; of this text the MD5 (lower-case
 * hex, see MD5Utils) is appended to the URL as parameter "checksum".
 * <ul>
 * <li>Without parameter names the URL's own query parameters are signed as they stand, in their
 * order (values URL-decoded), and the URL is otherwise left unchanged:
 * {@code .../login?user=jo&pw=secret} gets {@code &checksum=md5("userjopwsecretcode" + key)}.</li>
 * <li>With parameter names the values are the last path segments of the URL, one per name in
 * the same order (URL-decoded): names [username, password] and {@code .../login/jo/secret} give
 * {@code .../login/jo/secret?checksum=md5("usernamejopasswordsecretcode" + key)}.</li>
 * </ul>
 */
public class WebserviceAccessValidator {

    public static String createValidatedUrl(String url, String key, List<String> parameterNames) {
        int queryStart = url.indexOf('?');
        String path = queryStart < 0 ? url : url.substring(0, queryStart);
        StringBuilder signed = new StringBuilder();

        if (parameterNames == null) {
            if (queryStart >= 0) {
                for (String parameter : url.substring(queryStart + 1).split("&")) {
                    if (parameter.isEmpty()) {
                        continue;
                    }
                    int equals = parameter.indexOf('=');
                    String name = equals < 0 ? parameter : parameter.substring(0, equals);
                    String value = equals < 0 ? "" : parameter.substring(equals + 1);
                    signed.append(decode(name)).append(decode(value));
                }
            }
        } else {
            String[] segments = path.split("/");
            int first = segments.length - parameterNames.size();
            for (int i = 0; i < parameterNames.size(); i++) {
                signed.append(parameterNames.get(i)).append(decode(segments[first + i]));
            }
        }

        signed.append("code").append(key);

        return url + (queryStart < 0 ? "?" : "&") + "checksum=" + MD5Utils.md5(signed.toString());
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }
    }
}
