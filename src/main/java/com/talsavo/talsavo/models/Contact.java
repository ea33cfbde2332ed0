/*
 * Holds a phone contact's display name, phone number and photo id as plain fields behind getters
 * and setters with no checks; an unset photo id stays 0.
 */
package com.talsavo.talsavo.models;

/**
 * A phone contact offered for team invitations.
 */
public class Contact {
    private String name;
    private String phoneNumber;
    private long photoId;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhoneNumber() {
        return phoneNumber;
    }

    public void setPhoneNumber(String phoneNumber) {
        this.phoneNumber = phoneNumber;
    }

    public long getPhotoId() {
        return photoId;
    }

    public void setPhotoId(long photoId) {
        this.photoId = photoId;
    }
}
