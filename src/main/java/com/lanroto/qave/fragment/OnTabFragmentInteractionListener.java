/*
 * Callbacks a tab fragment uses to share the active and selected point uids, the points list and
 * the total centreline length with its host.
 */
package com.lanroto.qave.fragment;

import com.lanroto.qave.data.PointsList;

public interface OnTabFragmentInteractionListener {
    long getActivePointUid();
    long getSelectedPointUid();
    void setActivePointUid(long activePointUid);
    void setSelectedPointUid(long uid);
    double getTotalCenterlineLength();
    void afterFragmentAttached();
    PointsList getPointsList();
}
