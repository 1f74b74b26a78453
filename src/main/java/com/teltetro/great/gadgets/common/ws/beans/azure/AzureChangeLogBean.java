/*
 * Turns one revision's changed fields into a changelog entry. setItems builds an ordered item map
 * keyed by both original and renamed field names, and picks the created timestamp. ToJsonObject
 * then emits a JSON object with created and an items array built from that map. Items exist only
 * once setItems has run; before that, ToJsonObject writes an empty items array.
 */
package com.teltetro.great.gadgets.common.ws.beans.azure;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.teltetro.great.gadgets.common.util.AzureUtil;
import com.teltetro.great.gadgets.common.util.Util;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AzureChangeLogBean {

    @JsonAlias(value = "revisedDate")
    public String created;

    @JsonAlias(value = "fields")
    public Map<String, AzureChangeLogItemBean> items;

    public void setItems(Map<String, AzureChangeLogItemBean> fields) {
        items = new LinkedHashMap<>();
        
        if (fields == null) {
            return;
        }
        
        // When the board column changed but the state did not, a placeholder state change is put
        // into the passed map, so a System.State item always accompanies a board column item. The
        // caller's map is modified.
        boolean isContainingBoardColumn = fields.containsKey("System.BoardColumn");
        boolean isContainingState = fields.containsKey("System.State");

        if (isContainingBoardColumn && !isContainingState) {
            AzureChangeLogItemBean placeholderStateChange = new AzureChangeLogItemBean();
            placeholderStateChange.from = "unknownState<currentState>";
            placeholderStateChange.to = "unknownState<currentState>";
            fields.put("System.State", placeholderStateChange);
        }
        
        // Each field is stored under its original key and, when AzureUtil.renameField returns a
        // non-null name, under that name too, with both keys pointing at the same item.
        // LinkedHashMap keeps insertion order, and a renamed name equal to the key yields one
        // entry.
        fields.forEach((k,v)->{
            String renamedField = AzureUtil.renameField(k);
            
            if (renamedField != null) {
                items.put(renamedField, v);
            }
            
            items.put(k, v);
        });

        // The authorized date takes precedence over the created date as the entry's timestamp. If
        // neither field is present, created keeps its previous value.
        if (fields.containsKey("System.AuthorizedDate")) {
            this.created = Util.safelyObjectToString(fields.get("System.AuthorizedDate").to);
        } else if (fields.containsKey("System.CreatedDate")) {
            this.created = Util.safelyObjectToString(fields.get("System.CreatedDate").to);
        }
    }

    public Map<String, AzureChangeLogItemBean> getItems() {
        return this.items;
    }
    
    /**
     * Each map entry becomes the item's own JSON with field and fieldId set to the map key, so a
     * field stored under two names appears twice in the array.
     */
    public JSONObject ToJsonObject() {
        JSONObject obj = new JSONObject();
        obj.put("created", this.created);
        JSONArray arr = new JSONArray();
        
        if (items != null) {
            for (Map.Entry<String, AzureChangeLogItemBean> entry : items.entrySet()) {
                String key = entry.getKey();
                AzureChangeLogItemBean val = entry.getValue();
                JSONObject item = val.ToJsonObject();
                
                // For the status key, from and to are replaced by their integer form when
                // Util.convertStringToInt yields a value that safelyObjectToString turns into
                // non-null text. Otherwise the text written by the item's own ToJsonObject stays.
                if ("status".equals(key)) {
                    String value = String.valueOf(val.to);
                    String asInt = null;
                    if (value != null) {
                        asInt = Util.safelyObjectToString(Util.convertStringToInt(value));
                    }
                    if (asInt != null) {
                        item.put("to", asInt);
                    }
                    
                    value = String.valueOf(val.from);
                    asInt = null;
                    if (value != null) {
                        asInt = Util.safelyObjectToString(Util.convertStringToInt(value));
                    }
                    if (asInt != null) {
                        item.put("from", asInt);
                    }
                }
                
                item.put("field", key);
                item.put("fieldId", key);
                arr.put(item);
            }
        }
        
        obj.put("items", arr);
        return obj;
    }
}
