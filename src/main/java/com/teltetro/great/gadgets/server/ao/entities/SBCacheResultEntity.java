/*
 * Active Objects entity mapped to the SBCacheResults table, where each row holds a result key, its
 * encoded value as unlimited-length text, a creation date and a version number under an
 * auto-increment ID. The resultKey index covers getResultKey so rows can be found by key.
 */
package com.teltetro.great.gadgets.server.ao.entities;

import java.util.Date;

import net.java.ao.Entity;
import net.java.ao.schema.AutoIncrement;
import net.java.ao.schema.Index;
import net.java.ao.schema.Indexes;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;
import net.java.ao.schema.StringLength;
import net.java.ao.schema.Table;

@Table("SBCacheResults")
@Indexes({@Index(name = "resultKey", methodNames = {"getResultKey"})})
public interface SBCacheResultEntity extends Entity {
   @AutoIncrement
   @NotNull
   @PrimaryKey(value = "ID")
   int getID();

   @NotNull
   @StringLength(450)
   String getResultKey();
   void setResultKey(String resultKey);

   @NotNull
   @StringLength(StringLength.UNLIMITED)
   String getEncodedResultValue();
   void setEncodedResultValue(String encodedQueryResult);

   @NotNull
   Date getCreationDate();
   void setCreationDate(Date date);

   @NotNull
   Integer getResultVersion();
   void setResultVersion(Integer version);
}
