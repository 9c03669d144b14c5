package web;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;

/**
 * A request for one URL, created by WebClientFactory. execute prepares the URL with the request
 * parameters; the caller then fetches that URL.
 */
public class WebRequest {

    private final String url;

    WebRequest(String url) {
        this.url = url;
    }

    /**
     * Returns the URL with the parameters appended as query string (after "?", or after "&amp;"
     * when the URL already has a query). Names and values (String.valueOf) are URL-encoded as UTF-8;
     * parameters with a null value are left out.
     */
    public String execute(Map<String, Object> params) {
        StringBuilder result = new StringBuilder(url);
        char separator = url.contains("?") ? '&' : '?';

        try {
            for (Map.Entry<String, Object> param : params.entrySet()) {
                if (param.getValue() == null) {
                    continue;
                }
                result.append(separator)
                        .append(URLEncoder.encode(param.getKey(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
                separator = '&';
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported
            throw new IllegalStateException(e);
        }

        return result.toString();
    }
}
