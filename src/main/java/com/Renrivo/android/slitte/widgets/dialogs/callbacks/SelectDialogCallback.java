package com.Renrivo.android.slitte.widgets.dialogs.callbacks;

import com.Renrivo.android.slitte.widgets.dialogs.models.ChaynsSelectDialogListItem;

import java.util.List;

/**
 * The result of a select dialog: the button that closed it and the entries selected then.
 */
public class SelectDialogCallback {

    private final int m_buttonType;
    private final List<ChaynsSelectDialogListItem> m_selection;

    /**
     * The list is stored as passed in, and getSelection returns that same list.
     */
    public SelectDialogCallback(int buttonType, List<ChaynsSelectDialogListItem> selection) {
        m_buttonType = buttonType;
        m_selection = selection;
    }

    public int getButtonType() {
        return m_buttonType;
    }

    public List<ChaynsSelectDialogListItem> getSelection() {
        return m_selection;
    }
}
