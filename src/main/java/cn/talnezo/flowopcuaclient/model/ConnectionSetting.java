package cn.talnezo.flowopcuaclient.model;

/**
 * OPC UA session settings of a flow request; connections are pooled by their connectionKey.
 */
public class ConnectionSetting {
    private String endPointUrl;
    private String securityMode;
    private String securityPolicy;
    private String providerUserName;
    private String providerPassword;

    public String getEndPointUrl() {
        return endPointUrl;
    }

    public void setEndPointUrl(String endPointUrl) {
        this.endPointUrl = endPointUrl;
    }

    public String getSecurityMode() {
        return securityMode;
    }

    public void setSecurityMode(String securityMode) {
        this.securityMode = securityMode;
    }

    public String getSecurityPolicy() {
        return securityPolicy;
    }

    public void setSecurityPolicy(String securityPolicy) {
        this.securityPolicy = securityPolicy;
    }

    public String getProviderUserName() {
        return providerUserName;
    }

    public void setProviderUserName(String providerUserName) {
        this.providerUserName = providerUserName;
    }

    public String getProviderPassword() {
        return providerPassword;
    }

    public void setProviderPassword(String providerPassword) {
        this.providerPassword = providerPassword;
    }

    /**
     * The same server with the same session settings gives the same key; the password is left out.
     */
    public String connectionKey() {
        // Null fields become the text "null", so a request with no user and one whose user is
        // named "null" share a key. A "|" inside a field can also make two different settings
        // collide, and two settings that differ only in password always share one.
        return endPointUrl + "|" + securityMode + "|" + securityPolicy + "|" + providerUserName;
    }
}
