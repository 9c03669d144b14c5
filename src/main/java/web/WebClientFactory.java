package web;

/**
 * Creates web requests for URLs relative to a base URL.
 * <pre>
 * WebRequest request = WebClientFactory.getInstance().withBaseUrl("").createRequest(url);
 * String requestUrl = request.execute(parameters);
 * </pre>
 */
public class WebClientFactory {

    private static final WebClientFactory instance = new WebClientFactory("");

    private final String baseUrl;

    private WebClientFactory(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public static WebClientFactory getInstance() {
        return instance;
    }

    /**
     * Returns a factory whose requests start with the given base URL; "" takes the request URLs as
     * they are. The shared instance is not changed.
     */
    public WebClientFactory withBaseUrl(String baseUrl) {
        return new WebClientFactory(baseUrl);
    }

    /**
     * Creates a request for the base URL followed by url.
     */
    public WebRequest createRequest(String url) {
        return new WebRequest(baseUrl + url);
    }
}
