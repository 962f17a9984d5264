/*
 * Maps the numeric click action code of a rich push message to a type and back.
 */
package com.obretor.b;

/**
 * What a rich push message opens, by the code it carries.
 */
public enum ClickActionType {
    RICHPUSH_INFOMATION(1),
    RICHPUSH_INFOMATION_CUSTOM_ARTICLE(2),
    RICHPUSH_POPUP(3),
    RICHPUSH_LANDINGPAGE(4),
    RICHPUSH_URL(5);

    private final int code;

    ClickActionType(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /**
     * Null for a code that names no type.
     */
    public static ClickActionType fromCode(int code) {
        // A linear search over values(): 4 gives RICHPUSH_LANDINGPAGE, while 0 or 6 fall through
        // to null.
        for (ClickActionType type : values()) {
            if (type.code == code)
                return type;
        }
        return null;
    }
}
