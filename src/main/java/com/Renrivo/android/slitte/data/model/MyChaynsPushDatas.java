/*
 * Wraps a list of MyChaynsPushData that starts empty. setDatas replaces the list with the one
 * passed in, without copying it.
 */
package com.Renrivo.android.slitte.data.model;

import java.util.ArrayList;
import java.util.List;

public class MyChaynsPushDatas {

    private List<MyChaynsPushData> datas = new ArrayList<>();

    public List<MyChaynsPushData> getDatas() {
        return datas;
    }

    public void setDatas(List<MyChaynsPushData> datas) {
        this.datas = datas;
    }
}
