/*
 * Plain holder for three strings with a getter and setter each; it is not Parcelable.
 */
package com.talsavo.talsavo.models;

public class Drm {
    private String MHI_code;
    private String MHI_file;
    private String key_id;

    public String getMHI_code() {
        return MHI_code;
    }

    public void setMHI_code(String MHI_code) {
        this.MHI_code = MHI_code;
    }

    public String getMHI_file() {
        return MHI_file;
    }

    public void setMHI_file(String MHI_file) {
        this.MHI_file = MHI_file;
    }

    public String getKey_id() {
        return key_id;
    }

    public void setKey_id(String key_id) {
        this.key_id = key_id;
    }

    /**
     * Prints MHI_code and key_id only; MHI_file is left out of the text.
     */
    @Override
    public String toString() {
        return "Drm{" +
                "MHI_code='" + MHI_code + '\'' +
                ", key_id='" + key_id + '\'' +
                '}';
    }
}
