/*
 * Describes one server environment: the host, port and path format for requests and for the push
 * connection. Two fixed presets are kept as shared instances, and Config.Kaleido chooses between
 * them. A custom instance can also be built from JSON by Gson and is then checked with
 * validateFields before use.
 */
package com.naver.kaleido;

class EnvironmentInformation {
    /**
     * The getters return this same instance on every call, and the setters are public, so changing
     * it changes it for every caller.
     */
    private static final EnvironmentInformation REAL_ENV = new EnvironmentInformation(
            "gateway.example",
            443,
            "/{0}/{1}/v{2}/workspaces/{3}/requests/{4}",
            "push.example",
            443,
            "/v{0}/workspaces/{1}/connection");

    private static final EnvironmentInformation DEV_ENV = new EnvironmentInformation(
            "dev-gateway.example",
            443,
            "/{0}/{1}/v{2}/workspaces/{3}/requests/{4}",
            "dev-push.example",
            443,
            "/v{0}/workspaces/{1}/connection");

    /**
     * Field initializers run before this body, so these arguments replace the defaults declared
     * below.
     */
    private EnvironmentInformation(String requestHost, Integer requestPort, String requestAddressFormat,
                                   String pushHost, Integer pushPort, String pushAddressFormat) {
        this.RequestHost = requestHost;
        this.RequestPort = requestPort;
        this.RequestAddressFormat = requestAddressFormat;

        this.PushHost = pushHost;
        this.PushPort = pushPort;
        this.PushAddressFormat = pushAddressFormat;
    }

    public static EnvironmentInformation getRealEnvInfo() {
        return REAL_ENV;
    }

    public static EnvironmentInformation getDevEnvInfo() {
        return DEV_ENV;
    }

    /**
     * The class has no no-argument constructor, so Gson creates instances without running these
     * initializers. Keys left out of the JSON then stay null, which validateFields reports.
     */
    private String RequestHost = "dev-gateway.example";
    private Integer RequestPort = 443;
    private String RequestAddressFormat = "/{0}/{1}/v{2}/workspaces/{3}/requests/{4}";
    private String PushHost = "dev-push.example";
    private Integer PushPort = 443;
    private String PushAddressFormat = "/v{0}/workspaces/{1}/connection";

    public String getRequestHost() {
        return RequestHost;
    }

    public void setRequestHost(String requestHost) {
        RequestHost = requestHost;
    }

    public Integer getRequestPort() {
        return RequestPort;
    }

    public void setRequestPort(Integer requestPort) {
        RequestPort = requestPort;
    }

    public String getRequestAddressFormat() {
        return RequestAddressFormat;
    }

    public void setRequestAddressFormat(String requestAddressFormat) {
        RequestAddressFormat = requestAddressFormat;
    }

    public String getPushHost() {
        return PushHost;
    }

    public void setPushHost(String pushHost) {
        PushHost = pushHost;
    }

    public Integer getPushPort() {
        return PushPort;
    }

    public void setPushPort(Integer pushPort) {
        PushPort = pushPort;
    }

    public String getPushAddressFormat() {
        return PushAddressFormat;
    }

    public void setPushAddressFormat(String pushAddressFormat) {
        PushAddressFormat = pushAddressFormat;
    }

    /**
     * Checks the fields in declaration order and throws on the first null one. Empty strings and
     * any port value pass.
     */
    public void validateFields() {
        if (RequestHost == null)
            throw new KaleidoRuntimeException("RequestHost is not set. Please check 'RequestHost' in 'BuildEnv'");
        if (RequestPort == null)
            throw new KaleidoRuntimeException("RequestPort is not set. Please check 'RequestPort' in 'BuildEnv'");
        if (RequestAddressFormat == null)
            throw new KaleidoRuntimeException("RequestAddressFormat is not set. Please check 'RequestAddressFormat' in 'BuildEnv'");
        if (PushHost == null)
            throw new KaleidoRuntimeException("PushHost is not set. Please check 'PushHost' in 'BuildEnv'");
        if (PushPort == null)
            throw new KaleidoRuntimeException("PushPort is not set. Please check 'PushPort' in 'BuildEnv'");
        if (PushAddressFormat == null)
            throw new KaleidoRuntimeException("PushAddressFormat is not set. Please check 'PushAddressFormat' in 'BuildEnv'");
    }
}
