/*
 * Mutable name/value pair of strings describing one app setting, with no logic beyond its getters
 * and setters.
 */
package com.garlalia.medical.patient.bean;

/**
 * 应用设置规则，如声音提醒开关（ruleName "sending_voice"，value "true"/"false"）
 */
public class Rule {
    private String ruleName;//规则名称
    private String value;//规则值

    public String getRuleName() {
        return ruleName;
    }

    public void setRuleName(String ruleName) {
        this.ruleName = ruleName;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
