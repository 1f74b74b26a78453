package com.teltetro.great.gadgets.common.services.impl;

/*
 * Cache value for a contact information query (contact email and name).
 */
class ContactInfoCacheEntry {

    private final String contactEmail;
    private final String contactName;
    
    public ContactInfoCacheEntry(String email, String name) {
        this.contactEmail = email;
        this.contactName = name;
    }
    
    public String getContactEmail() {
        return this.contactEmail;
    }
    
    public String getContactName() {
        return this.contactName;
    }
    
}
