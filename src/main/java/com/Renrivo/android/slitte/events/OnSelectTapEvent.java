package com.Renrivo.android.slitte.events;

/**
 * Asks the main activity to select a tapp, found by id, position, name or shown text.
 */
public class OnSelectTapEvent {

    public enum TapEventType {
        POSITION, TEXT, NAME, TAPPID, FIRSTTAPP, UNKNOWN
    }

    private final TapEventType m_type;
    private final String m_params;
    private int m_tappID;
    private int m_position;
    private String m_name;
    private String m_text;
    private boolean m_onlyNormalTapp;
    private boolean m_menuForceClose;

    /**
     * @param value the tapp id, or the position for {@link TapEventType#POSITION}
     */
    public OnSelectTapEvent(int value, String params, TapEventType type, boolean onlyNormalTapp) {
        m_type = type;
        m_params = params;
        // The same value goes into both id and position; the type decides which getter the
        // receiver reads.
        m_tappID = value;
        m_position = value;
        m_onlyNormalTapp = onlyNormalTapp;
    }

    /**
     * @param menuForceClose close the menu after the selection (a tapp clicked in the menu)
     */
    public OnSelectTapEvent(boolean menuForceClose, int value, String params, TapEventType type, boolean onlyNormalTapp) {
        this(value, params, type, onlyNormalTapp);
        // Only this constructor sets the flag; the others leave it false.
        m_menuForceClose = menuForceClose;
    }

    /**
     * @param value the tapp's name, or its shown text for {@link TapEventType#TEXT}
     */
    public OnSelectTapEvent(String value, String params, TapEventType type) {
        m_type = type;
        m_params = params;
        // Name and text both hold the value; id and position stay 0.
        m_name = value;
        m_text = value;
    }

    /**
     * A value of unknown kind: tried as tapp id, name, shown text and position.
     */
    public OnSelectTapEvent(String value, String params) {
        this(value, params, TapEventType.UNKNOWN);
        // At most 9 digits, so parseInt cannot overflow an int. "12" sets id and position to 12,
        // while "abc" or a 10-digit value leaves both at 0.
        if (value != null && value.matches("-?\\d{1,9}")) {
            m_tappID = Integer.parseInt(value);
            m_position = m_tappID;
        }
    }

    public TapEventType getType() {
        return m_type;
    }

    public String getParams() {
        return m_params;
    }

    public int getTappID() {
        return m_tappID;
    }

    public int getPosition() {
        return m_position;
    }

    public String getName() {
        return m_name;
    }

    public String getText() {
        return m_text;
    }

    public boolean isOnlyNormalTapp() {
        return m_onlyNormalTapp;
    }

    public boolean isMenuForceClose() {
        return m_menuForceClose;
    }

    public boolean isNoDefaultSelect() {
        return false;
    }

    public boolean isUiChoosen() {
        return false;
    }
}
