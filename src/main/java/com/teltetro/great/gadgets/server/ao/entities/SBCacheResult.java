/*
 * Active Objects implements these getter and setter pairs at runtime, mapping each cached-result
 * row to a key, a stream value, a creation date and a version number.
 */
package com.teltetro.great.gadgets.server.ao.entities;

import java.io.InputStream;
import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;

/**
 * Represents a cached result stored in the database.
 */
public interface SBCacheResult extends Entity {

    @NotNull
    @AutoIncrement
    @PrimaryKey("ID")
    public int getID();

    /**
     * Unlimited length allows keys of any size, and NotNull requires a key on every row.
     */
    @NotNull
    @StringLength(StringLength.UNLIMITED)
    public String getResultKey();
    public void setResultKey(String value);

    /**
     * The value is read and written as a stream.
     */
    @NotNull
    public InputStream getResultValue();
    public void setResultValue(InputStream value);

    @NotNull
    public Date getCreationDate();
    public void setCreationDate(Date value);

    @NotNull
    public Integer getResultVersion();
    public void setResultVersion(Integer value);

}
