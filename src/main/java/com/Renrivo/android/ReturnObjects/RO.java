package com.Renrivo.android.ReturnObjects;

/**
 * The result of a call: whether it worked, and what it returned.
 */
public class RO {
    /**
     * ok is public and may be changed later; the object is fixed at construction.
     */
    public boolean ok;
    private final Object m_object;

    public RO(boolean ok, Object object) {
        this.ok = ok;
        m_object = object;
    }

    public Object getObject() {
        return m_object;
    }
}
