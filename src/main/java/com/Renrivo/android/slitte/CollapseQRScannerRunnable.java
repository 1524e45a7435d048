/*
 * Runnable that, when run, collapses the QR scanner sliding panel of the SlitteActivity it was
 * given at construction.
 */
package com.Renrivo.android.slitte;

import com.Renrivo.android.slitte.qrscanner.SlidePanel.SlidingUpPanelLayout;

class CollapseQRScannerRunnable implements Runnable {
    final SlitteActivity activity;
    CollapseQRScannerRunnable(SlitteActivity activity) {
        this.activity = activity;
    }
    @Override
    public void run() {
        activity.slidingQRScannerLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
    }
}
