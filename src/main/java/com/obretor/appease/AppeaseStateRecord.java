/*
 * JSON model for the merged content of one state file: a window timestamp, a state type, and
 * entries keyed by an AppeaseStateKey built from appId, key, channel and code.
 * AppeaseState.readStateFile builds one single-entry record per stored record and folds them into
 * an accumulator with merge, then serializes the result with toJson; fromJson rebuilds the same
 * shape. The accumulator takes the timestamp and state of the first non-empty record, and later
 * records only add entries or increment value counts.
 */
package com.obretor.appease;

import com.obretor.log.Logger;
import com.obretor.push.packet.JsonModel;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class AppeaseStateRecord extends JsonModel {

    protected long timestamp = 0;
    protected int state = 0;
    protected Map<AppeaseStateKey,AppeaseStateEntry> entries;

    public final long getTimestamp() {
        return this.timestamp;
    }

    @Override
    protected final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.putOpt("", this.timestamp);
            json.putOpt("", this.state);
            // The entries array is written only when there is at least one entry, so a record
            // without entries serializes to just timestamp and state.
            if (this.entries != null && !this.entries.isEmpty()) {
                JSONArray array = new JSONArray();
                for (Map.Entry<AppeaseStateKey,AppeaseStateEntry> entry : this.entries.entrySet()) {
                    AppeaseStateEntry stateEntry = entry.getValue();
                    array.put(stateEntry.toJson());
                }
                json.putOpt("", array);
            }
        } catch (Exception e) {
            Logger.error(e);
        }

        return json;
    }

    @Override
    protected final void fromJson(JSONObject json) {
        if (json == null) {
            return;
        }

        try {
            if (json.has("")) {
                this.timestamp = json.optLong("");
            }

            if (json.has("")) {
                this.state = json.optInt("");
            }

            if (json.has("")) {
                // A fresh map replaces any existing entries, and an entry built with the same
                // appId, key, channel and code as an earlier one is put under an equal key.
                this.entries = new HashMap<AppeaseStateKey,AppeaseStateEntry>();
                JSONArray array = json.getJSONArray("");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entryJson = array.getJSONObject(i);
                    AppeaseStateEntry stateEntry = new AppeaseStateEntry();
                    stateEntry.fromJson(entryJson);
                    AppeaseStateKey key=new AppeaseStateKey(stateEntry.appId,stateEntry.key,stateEntry.channel,stateEntry.code);
                    this.entries.put(key,stateEntry);
                }
            }
        } catch (Exception e) {
            // A malformed array element stops parsing midway, keeping the entries parsed so far.
            Logger.error(e);
        }
    }

    public final boolean isEmpty() {
        // Any one of these conditions makes the record empty, so merge ignores records with state
        // 0 even if they carry entries.
        return this.timestamp == 0 || this.state == 0 || this.entries == null || this.entries.isEmpty();
    }

    public final void merge(AppeaseStateRecord data) {
        if (data == null || data.isEmpty()) {
            return;
        }

        if (this.isEmpty()) {
            this.timestamp = data.timestamp;
            this.state = data.state;
            // The incoming map object itself is kept, so later merges change it in place.
            this.entries = data.entries;
        } else {
            // only the first entry of the incoming record is merged
            Iterator<Map.Entry<AppeaseStateKey,AppeaseStateEntry>> iterator=data.entries.entrySet().iterator();
            Map.Entry<AppeaseStateKey,AppeaseStateEntry> entry=null;
            if (iterator.hasNext()){
                entry = iterator.next();
            }

            // For a known key, the count under the incoming entry's getValueKey() is incremented,
            // e.g. counts {5=1} become {5=2} when the incoming value key is 5. An unknown key adds
            // the incoming entry as it is.
            if (this.entries.containsKey(entry.getKey())) {
                AppeaseStateEntry origin = this.entries.get(entry.getKey());
                AppeaseStateEntry value = entry.getValue();
                if (origin.counts.containsKey(value.getValueKey())) {
                    String key = value.getValueKey();
                    int count = origin.counts.get(key);
                    origin.counts.put(key, count + 1);
                } else {
                    origin.counts.put(value.getValueKey(), 1);
                }
                this.entries.put(entry.getKey(), origin);
            } else {
                entries.put(entry.getKey(),entry.getValue());
            }
        }
    }
}
