package com.lanroto.qave.intrface;

import com.lanroto.qave.data.PointsList;

/**
 * Интерфейс взаимодействия между съемкой и ее вкладками
 */
public interface SurveyI {

    /**
     * Дополнительные шаги от фрагмента для активности
     */
    void afterFragmentAttached();

    /**
     * Active and selected points are tracked separately by uid, each with its own setter.
     */
    long getActivePointUid();

    long getSelectedPointUid();
    void setActivePointUid(long activePointUid);
    void setSelectedPointUid(long selectedPointUid);
    PointsList getPointsList();
    double getTotalCenterlineLength();
}
