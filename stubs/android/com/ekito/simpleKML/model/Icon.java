/*
 * Replacement for simpleKML's Icon (no artifact of that library is served): only <href>.
 */
package com.ekito.simpleKML.model;

public class Icon {
    private String href;

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
