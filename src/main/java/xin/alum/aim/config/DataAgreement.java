/*
 * Lists the data protocols the server supports, each paired with a name and a numeric code.
 */
package xin.alum.aim.config;

/**
 * @Description Server端数据支持协议
 */
public enum DataAgreement {

    Text("Text", 0),
    Json("Json", 1),
    Binary("Binary", 2),
    ProtoBuf("ProtoBuf", 3),
    Tlv("Tlv", 4);

    private String name;
    private int value;
    DataAgreement(String name, int value){
        this.name = name;
        this.value = value;
    }

    public int getValue() { return value;}

    /**
     * Scans every constant for a matching code; an unknown number such as 9 returns null instead
     * of throwing.
     */
    public static DataAgreement valueOf(int value) {
        for (DataAgreement c : values()) {
            if (c.value == value) {
                return c;
            }
        }
        return null;
    }
}
