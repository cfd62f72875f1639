package cn.talnezo.flowopcuaclient.model;

/**
 * One tag to write: the node (namespace index and string identifier), the value's data type
 * (string, date, boolean or number) and the value as text.
 */
public class TagTuple {
    /**
     * Integer rather than int, so a tag whose JSON leaves the index out keeps null here. The test
     * requests send no index and give defaultNS instead.
     */
    private Integer namespaceIndex;
    private String identifier;
    private String dataType;
    private String valueString;

    public Integer getNamespaceIndex() {
        return namespaceIndex;
    }

    public void setNamespaceIndex(Integer namespaceIndex) {
        this.namespaceIndex = namespaceIndex;
    }

    public String getIdentifier() {
        return identifier;
    }

    public void setIdentifier(String identifier) {
        this.identifier = identifier;
    }

    public String getDataType() {
        return dataType;
    }

    public void setDataType(String dataType) {
        this.dataType = dataType;
    }

    public String getValueString() {
        return valueString;
    }

    public void setValueString(String valueString) {
        this.valueString = valueString;
    }

    @Override
    public String toString() {
        // Every value is quoted, a null one as 'null'. The text carries only what is needed to
        // find the tag in a log.
        return "{ namespaceIndex='" + getNamespaceIndex() + '\'' +
                ", identifier='" + getIdentifier() + '\'' +
                ", dataType='" + getDataType() + '\'' +
                ", valueString='" + getValueString() + '\'' +
                '}';
    }
}
