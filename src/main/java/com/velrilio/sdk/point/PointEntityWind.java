/*
 * Collects report fields as strings under fixed keys, one setter per key, and prints them in the
 * map's own form, such as {category=lose, placement_id=…}, which is the text ReportHelper logs and
 * the tests search.
 */
package com.velrilio.sdk.point;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 打点实体: the fields set, in the order they were set.
 */
public class PointEntityWind {
    /**
     * Insertion order decides print order; setting a key twice replaces its value but keeps its
     * first position, and a key never set is absent rather than empty.
     */
    private final Map<String, String> fields = new LinkedHashMap<>();

    public void setCategory(String category) {
        fields.put("category", category);
    }

    public void setSub_category(String sub_category) {
        fields.put("sub_category", sub_category);
    }

    public void setPlacement_id(String placement_id) {
        fields.put("placement_id", placement_id);
    }

    public void setLoad_id(String load_id) {
        fields.put("load_id", load_id);
    }

    public void setChannel_id(String channel_id) {
        fields.put("channel_id", channel_id);
    }

    public void setName(String name) {
        fields.put("name", name);
    }

    public void setError_code(String error_code) {
        fields.put("error_code", error_code);
    }

    public void setMsg(String msg) {
        fields.put("msg", msg);
    }

    public void setAb_test(String ab_test) {
        fields.put("ab_test", ab_test);
    }

    public void setGroup_id(String group_id) {
        fields.put("group_id", group_id);
    }

    public void setIs_success(String is_success) {
        fields.put("is_success", is_success);
    }

    public void setIs_out_sdk(String is_out_sdk) {
        fields.put("is_out_sdk", is_out_sdk);
    }

    public void setHb_response(String hb_response) {
        fields.put("hb_response", hb_response);
    }

    public void setHb_id(String hb_id) {
        fields.put("hb_id", hb_id);
    }

    @Override
    public String toString() {
        // Entries print as key=value joined by ", " inside braces, and a null value prints as
        // null.
        return fields.toString();
    }
}
