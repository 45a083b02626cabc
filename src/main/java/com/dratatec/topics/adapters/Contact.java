/*
 * Holds one phone-book contact's name, phone and sortKey with no checks. Contact2Adapter shows the
 * name and phone, and AssortList sorts and groups contacts by the name.
 */
package com.dratatec.topics.adapters;

/**
 * A contact of the phone book: name, phone number and sort key.
 */
public class Contact {
    private String name;
    private String phone;
    private String sortKey;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getSortKey() {
        return sortKey;
    }

    public void setSortKey(String sortKey) {
        this.sortKey = sortKey;
    }
}
