/*
 * Holds one parsed flow request: the connection settings inherited from ConnectionSetting, plus an
 * idle time in seconds, a default namespace index and the list of tags to write.
 */
package cn.talnezo.flowopcuaclient.model;

import java.util.List;

public class OpcuaClientConfig extends ConnectionSetting {
    private Integer idle;
    private Integer defaultNS;
    private List<TagTuple> tags;

    public Integer getIdle() {
        return idle;
    }

    public void setIdle(Integer idle) {
        this.idle = idle;
    }

    public Integer getDefaultNS() {
        return defaultNS;
    }

    public void setDefaultNS(Integer defaultNS) {
        this.defaultNS = defaultNS;
    }

    public List<TagTuple> getTags() {
        return tags;
    }

    public void setTags(List<TagTuple> tags) {
        this.tags = tags;
    }

    @Override
    public String toString() {
        // Only the three fields declared here are printed, so the inherited connection settings
        // never appear in this text.
        return "{ idle='" + getIdle() + '\'' +
                ", defaultNS='" + getDefaultNS() + '\'' +
                ", tags='" + getTags() + '\'' +
                '}';
    }
}
